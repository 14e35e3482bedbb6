package com.ralnoro.finserv.common.appregistry;

/**
 * The registry of the running application.
 */
public final class AppRegistryFactory {
    static volatile AppRegistry registry;

    private AppRegistryFactory() {
    }

    /** Null until the application's context has started. */
    public static AppRegistry getAppRegistry() {
        return registry;
    }
}
