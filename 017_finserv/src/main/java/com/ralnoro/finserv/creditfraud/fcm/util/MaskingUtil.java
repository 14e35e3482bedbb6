package com.ralnoro.finserv.creditfraud.fcm.util;

import org.apache.commons.lang.StringUtils;

/**
 * Masks the values a user may not read in full.
 */
public final class MaskingUtil {

    private MaskingUtil() {
    }

    /** The value masked by the rule: "ID" stars all but the last four characters; other rules leave it. */
    public static String getMaskedString(String value, String rule) {
        if (value == null || !"ID".equals(rule) || value.length() <= 4) {
            return value;
        }
        return StringUtils.repeat("*", value.length() - 4) + value.substring(value.length() - 4);
    }
}
