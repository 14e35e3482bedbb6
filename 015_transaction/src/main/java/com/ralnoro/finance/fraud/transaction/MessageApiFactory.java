/*
 * Resolves API version strings to MessageAPI instances, caching each under both the caller's
 * spelling and a zero-padded normalized form so repeat lookups skip parsing. Subclasses only
 * supply loadMessageAPI for a normalized version. The process-wide default subclass is named by a
 * system property and instantiated on first use of getDefault.
 */
package com.ralnoro.finance.fraud.transaction;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MessageApiFactory {

    public static MessageApiFactory getDefault() {
        return Default.DEFAULT;
    }

    /**
     * Accepts three dot-separated groups of one or two digits with optional surrounding
     * whitespace; " 2.10.0 " normalizes to "02.10.00", while "100.1.1" or "2.10" throws
     * ConfigurationException.
     */
    private static final Pattern normalizePattern = Pattern.compile("\\s*(\\d{1,2})\\.(\\d{1,2})\\.(\\d{1,2})\\s*");

    private final ConcurrentHashMap<String, MessageAPI> cache = new ConcurrentHashMap<String, MessageAPI>();

    private static int intValue(String s) {
        return Integer.parseInt(s);
    }

    protected String normalize(String s) {
        Matcher m = normalizePattern.matcher(s);
        if (!m.matches()) throw new ConfigurationException("invalid API version: '"+s+"'");
        int v1 = intValue(m.group(1));
        int v2 = intValue(m.group(2));
        int v3 = intValue(m.group(3));
        return String.format("%02d.%02d.%02d", v1, v2, v3);
    }

    protected abstract MessageAPI loadMessageAPI(String s);

    public final MessageAPI getMessageAPI(String version) {
        MessageAPI rv = cache.get(version);
        if (rv != null) {
            return rv;
        } else {
            // Invalid versions are never cached, so each lookup of one throws again.
            String s = normalize(version);
            rv = cache.get(s);
            if (rv!=null) {
                cache.put(version, rv);
                return rv;
            }
            rv = loadMessageAPI(s);
            // Two threads may both load the same version; putIfAbsent keeps the first stored
            // instance and the others adopt it, so every caller gets the same MessageAPI.
            MessageAPI prev = cache.putIfAbsent(s, rv);
            if (prev!=null) rv = prev;
            cache.put(version, rv);
            return rv;
        }
    }

    /**
     * Holder class: the named factory is created on the first getDefault call; if that fails,
     * including a ClassCastException when the class is not a MessageApiFactory, class
     * initialisation fails and later calls throw NoClassDefFoundError.
     */
    private static final class Default {
        static final MessageApiFactory DEFAULT;
        static {
            try {
                Class<?> c = Class.forName(SystemProperty.API_FACTORY.value);
                // newInstance needs an accessible no-argument constructor.
                DEFAULT = (MessageApiFactory)c.newInstance();
            } catch (ClassNotFoundException e) {
                throw new ConfigurationException(e);
            } catch (InstantiationException e) {
                throw new ConfigurationException(e);
            } catch (IllegalAccessException e) {
                throw new ConfigurationException(e);
            }
        }
    }

    protected MessageApiFactory() {}
}
