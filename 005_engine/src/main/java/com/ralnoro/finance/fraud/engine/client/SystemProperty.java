package com.ralnoro.finance.fraud.engine.client;

/**
 * Settings of the engine's tools, each a system property with a default.
 */
public enum SystemProperty {
    /** How the tools print a time, as a SimpleDateFormat pattern. */
    MILLI_TIME_FORMAT("yyyy-MM-dd HH:mm:ss.SSS");

    public final String value;

    SystemProperty(final String defaultValue) {
        this.value = System.getProperty(SystemProperty.class.getName() + '.' + name(), defaultValue);
    }
}
