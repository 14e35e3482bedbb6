package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.util;

import com.ralnoro.finserv.creditfraud.common.util.DateUtil;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formatting of the values of the exported PDF tables.
 */
public final class ITextUtils {

    private ITextUtils() {
    }

    /** The date read with the parse pattern, written with the format pattern; a value that does not parse stays as it is. */
    public static String formatDate(String parse, String format, String value, Locale locale) {
        Date date = DateUtil.convertToDate(value, parse, locale);
        return date == null ? value : DateUtil.convertToString(date, format, TimeZone.getDefault(), locale);
    }
}
