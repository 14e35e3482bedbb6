/*
 * Reads and adjusts the Log4j 2 core logger context, e.g. to detect a fallback default
 * configuration or to change the root level.
 */
package com.ralnoro.finance.fraud.transaction.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.DefaultConfiguration;

public class Log4j {

  public static LoggerContext getContext() {
    return (LoggerContext) LogManager.getContext();
  }

  public static boolean isDefaultConfiguration() {
      return (getContext().getConfiguration() instanceof DefaultConfiguration);
  }

  public static void setRootLevel( final Level lvl ) {
    final LoggerContext ctx = getContext();
    final Configuration cfg = ctx.getConfiguration();
    // The empty name selects the root logger config, and updateLoggers pushes the new level to
    // loggers already created.
    cfg.getLoggerConfig("").setLevel(lvl);
    ctx.updateLoggers();
  }

  private Log4j() {}

}
