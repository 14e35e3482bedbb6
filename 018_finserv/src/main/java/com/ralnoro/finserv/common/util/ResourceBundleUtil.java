package com.ralnoro.finserv.common.util;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The texts of the product's messages (the bundle com.ralnoro.finserv.common.util.messages), in a
 * locale.
 */
public final class ResourceBundleUtil {
    private static final String BUNDLE = "com.ralnoro.finserv.common.util.messages";

    private ResourceBundleUtil() {
    }

    public static String getString(String key, Locale locale) {
        return ResourceBundle.getBundle(BUNDLE, locale).getString(key);
    }

    /** The text in the first of the locales (the default one when there is none). */
    public static String getString(String key, Enumeration<Locale> locales) {
        return getString(key, locales.hasMoreElements() ? locales.nextElement() : Locale.getDefault());
    }

    /** The text, with its arguments, in the first of the locales (the default one when there is none). */
    public static String getString(String key, String[] arguments, List<Locale> locales) {
        Locale locale = locales.isEmpty() ? Locale.getDefault() : locales.get(0);
        return new MessageFormat(getString(key, locale), locale).format(arguments);
    }
}
