package com.ralnoro.finserv.creditfraud.rules.service;

import org.apache.log4j.Logger;

/**
 * Stand-in for the SAS IOM server that rule testing runs on (not to be had): init starts it for
 * a web application's context, destroy stops it. It runs no rules; it only keeps whether it is
 * started, and for which context, as the one server of this program.
 */
public class RuleTestRaptorImpl {
    private static final Logger log = Logger.getLogger(RuleTestRaptorImpl.class);
    private static volatile String context;

    public RuleTestRaptorImpl(String server) {
    }

    public void init(String contextPath) {
        context = contextPath;
        log.info("rule test server (stand-in) started for " + contextPath);
    }

    public void destroy(boolean force) {
        log.info("rule test server (stand-in) stopped for " + context);
        context = null;
    }

    /** The context the server is started for; null when it is stopped. */
    public static String getContext() {
        return context;
    }
}
