package com.ralnoro.finserv.common.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts of a class: the bundle named after it (SystemInfo.properties beside SystemInfo).
 */
public final class ResourceFactory {

    private ResourceFactory() {
    }

    public static String getString(Class<?> owner, String key) {
        return ResourceBundle.getBundle(owner.getName()).getString(key);
    }

    /** The text with its arguments: {0}, {1} … */
    public static String getFormattedString(Class<?> owner, String key, Object[] arguments) {
        return MessageFormat.format(getString(owner, key), arguments);
    }
}
