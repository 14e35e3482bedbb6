/*
 * Converts between strings and typed values in fixed text formats. Dates, times and timestamps are
 * parsed and formatted in GMT through DateUtil, doubles use a decimal pattern, and the numeric
 * parsers trim before parsing. formatObject picks a format by the runtime type of a value.
 */
package com.ralnoro.finserv.creditfraud.common.util;

import java.math.BigDecimal;
import java.sql.Time;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

public class DataTypeConverter {

  public static final String DATE_FORMAT      = "yyyy-MM-dd";
  public static final String TIME_FORMAT      = "HH:mm:ss";
  public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
  /**
   * At least one and at most ten fraction digits, no grouping: 5 becomes "5.0", 3.14159 stays
   * "3.14159", and 0.5 becomes ".5" because the integer digit is optional.
   */
  public static final String DOUBLE_FORMAT    = "#.0#########";

  public static Date parseDate(String date) {
    // Strict parse; null, empty or unparsable text gives null, because DateUtil catches the parse
    // error.
    return DateUtil.convertToDate(date, DATE_FORMAT, DateUtil.GMT_TIMEZONE);
  }

  public static String formatDate(Date date) {
    // A null date yields a single space from DateUtil, not null.
    return DateUtil.convertToString(date, DATE_FORMAT, DateUtil.GMT_TIMEZONE, Locale.getDefault());
  }

  public static String formatTimestamp(Date date) {
    return DateUtil.convertToString(date, TIMESTAMP_FORMAT, DateUtil.GMT_TIMEZONE, Locale.getDefault());
  }

  public static Date parseTime(String time) {
    return DateUtil.convertToDate(time, TIME_FORMAT, DateUtil.GMT_TIMEZONE);
  }

  public static String formatTime(Date time) {
    return DateUtil.convertToString(time, TIME_FORMAT, DateUtil.GMT_TIMEZONE, Locale.getDefault());
  }

  public static String formatDouble(Double d) {
    if (d == null) return null;
    return formatDoubleValue(d);
  }

  /**
   * A new DecimalFormat is built on each call, so no formatter instance is shared between callers.
   */
  public static String formatDoubleValue(double d) {
    DecimalFormat formatter = new DecimalFormat(DOUBLE_FORMAT);
    return formatter.format(d);
  }

  /**
   * These parsers trim surrounding spaces first; null input throws NullPointerException and bad
   * digits throw NumberFormatException.
   */
  public static Short parseShort(String value) {
    return Short.valueOf(value.trim());
  }

  public static Integer parseInteger(String value) {
    return Integer.valueOf(value.trim());
  }

  public static Long parseLong(String value) {
    return Long.valueOf(value.trim());
  }

  public static Float parseFloat(String value) {
    return Float.valueOf(value.trim());
  }

  public static Double parseDouble(String value) {
    return Double.valueOf(value.trim());
  }

  /**
   * "1" maps to true; anything else goes through Boolean.valueOf, which is true only for "true" in
   * any case, so "0", "Y" or "yes" give false.
   */
  public static Boolean parseBoolean(String value) {
    String trimmedValue = value.trim();
    if ("1".equals(trimmedValue)) {
      return Boolean.TRUE;
    }
    return Boolean.valueOf(trimmedValue);
  }

  /**
   * The order of the checks matters: java.sql.Date and Time extend java.util.Date, so testing Date
   * first would give them the timestamp format. Null yields an empty string, and a BigDecimal is
   * formatted through its double value.
   */
  public static String formatObject(Object object) {
    if (object == null) return "";

    if (object instanceof java.sql.Date) {
      return formatDate((Date)object);
    } else if (object instanceof Time) {
      return formatTime((Date)object);
    } else if (object instanceof Date) {
      return formatTimestamp((Date)object);
    } else if (object instanceof Double) {
      return formatDouble((Double)object);
    } else if (object instanceof BigDecimal) {
      return formatDouble(((BigDecimal)object).doubleValue());
    }

    return object.toString();
  }

  public static String formatBoolYN(boolean b) {
    return (b) ? "Y" : "N";
  }

  /**
   * True only for "Y" or "y"; null gives false because equalsIgnoreCase(null) is false.
   */
  public static boolean parseBoolYN(String value) {
    return "Y".equalsIgnoreCase(value) ? Boolean.TRUE : Boolean.FALSE;
  }


  private DataTypeConverter() { }

}
