package com.ralnoro.finance.fraud.engine.client.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Base of the engine's command-line programs: a bean taken from a Spring XML file. The options
 * {@code --config=FILE} (a file, else a classpath resource) and {@code --bean=NAME} override the
 * program's defaults; the other arguments are left to {@link #parseArguments(List)}.
 */
public abstract class ConfiguredTool {

    protected final Logger logger;
    protected String beanName;
    protected String configLocation;
    private final String[] args;
    private GenericXmlApplicationContext context;

    protected ConfiguredTool(final String[] args, final String beanName, final String configLocation) {
        this.args = args;
        this.beanName = beanName;
        this.configLocation = configLocation;
        this.logger = constructLogger();
    }

    protected Logger constructLogger() {
        return Logger.getLogger(getClass());
    }

    /**
     * Takes the tool options out of args; subclasses take theirs from what is left.
     */
    protected void parseArguments(final List<String> args) {
        for (final Iterator<String> it = args.iterator(); it.hasNext();) {
            final String arg = it.next();
            if (arg.startsWith("--config=")) {
                configLocation = arg.substring("--config=".length());
                it.remove();
            } else if (arg.startsWith("--bean=")) {
                beanName = arg.substring("--bean=".length());
                it.remove();
            }
        }
    }

    public <T> T getBean(final String name, final Class<T> type) {
        synchronized (this) {
            if (context == null) {
                final String location = new File(configLocation).isFile() ? "file:" + configLocation : "classpath:" + configLocation;
                context = new GenericXmlApplicationContext(location);
            }
        }
        return context.getBean(name, type);
    }

    protected abstract void run0() throws Exception;

    /** Parses the arguments and runs the tool; a failure is logged. */
    public void run() {
        try {
            parseArguments(new ArrayList<String>(Arrays.asList(args)));
            run0();
        } catch (Throwable t) {
            logger.fatal(getClass().getSimpleName() + " failed", t);
        } finally {
            synchronized (this) {
                if (context != null) context.close();
            }
        }
    }
}
