/*
 * Formats, parses and shifts java.util.Date values with java.text and Calendar, taking a time zone
 * and locale as arguments or falling back to the JVM defaults. Parsers are strict and return null
 * on null, empty or unparsable text, printing the parse error instead of throwing. Formatters
 * return a single space for a null value. The remaining methods move an instant between zones,
 * copy date or time fields from one value onto another, or snap a value to the start or end of its
 * day in a given zone.
 */
package com.ralnoro.finserv.creditfraud.common.util;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Methods for dealing with dates & times.
 *
 */
public class DateUtil {

  /**
   * Hour without padding, minutes, AM/PM marker and zone name; applied with the default zone and
   * locale.
   */
  private static final String TIME_PATTERN = "h:mm a z";

  /** GMT time zone. */
  public static final TimeZone GMT_TIMEZONE = TimeZone.getTimeZone("GMT");


  private DateUtil() { }

  public static String convertToString(Date aDate) {
    return convertToString(aDate, TimeZone.getDefault(), Locale.getDefault());
  }

  /**
   * MEDIUM style prints only the date part, spelled as the locale dictates.
   */
  public static String convertToString(Date aDate, TimeZone tz, Locale locale) {
    String sDate = " ";
    if (aDate != null) {
      DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
      df.setTimeZone(tz);
      sDate = df.format(aDate);
    }
    return sDate;
  }

  public static String convertToString(Date aDate, String format) {
    return convertToString(aDate, format, TimeZone.getDefault(), Locale.getDefault());
  }

  /**
   * A new SimpleDateFormat is built per call with the given zone, so the same instant can print as
   * different calendar days in different zones.
   */
  public static String convertToString(Date aDate, String format, TimeZone tz, Locale locale) {
    String sDate = " ";
    if (aDate != null) {
      SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
      sdf.setTimeZone(tz);
      sDate = sdf.format(aDate);
    }
    return sDate;
  }

  /**
   * Overloads are chosen by static type: a Time held in a Date variable goes to
   * convertToString(Date) and gets the MEDIUM date style instead.
   */
  public static String convertToString(Time time) {
    String formatted = " ";
    if (time != null) {
      formatted = new SimpleDateFormat(TIME_PATTERN).format(time);
    }
    return formatted;
  }

  public static Date convertToDate(String sDate) {
    return convertToDate(sDate, TimeZone.getDefault(), Locale.getDefault());
  }

  /**
   * With leniency off, out-of-range fields such as month 13 are rejected rather than rolled over;
   * DateFormat.parse(String) may still accept trailing text after a valid date.
   */
  public static Date convertToDate(String sDate, TimeZone tz, Locale locale) {
    Date aDate = null;
    if (sDate != null && sDate.length() > 0) {
      try {
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        df.setTimeZone(tz);
        df.setLenient(false);
        aDate = df.parse(sDate);
      } catch(ParseException e) {
        e.printStackTrace();
      }
    }
    return aDate;
  }

  public static Date convertToDate(String sDate, String format, Locale locale) {
    return convertToDate(sDate, format, TimeZone.getDefault(), locale);
  }

  /**
   * No locale is passed, so month or day names in the format are read in the default locale;
   * DataTypeConverter's parsers go through this overload.
   */
  public static Date convertToDate(String sDate, String format, TimeZone tz) {
    Date aDate = null;
    if (sDate != null && sDate.length() > 0) {
      try {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(tz);
        sdf.setLenient(false);
        aDate = sdf.parse(sDate);
      } catch(ParseException e) {
        e.printStackTrace();
      }
    }
    return aDate;
  }

  public static Date convertToDate(String sDate, String format, TimeZone tz, Locale locale) {
    Date aDate = null;
    if (sDate != null && sDate.length() > 0) {
      try {
        SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
        sdf.setTimeZone(tz);
        sdf.setLenient(false);
        aDate = sdf.parse(sDate);
      } catch(ParseException e) {
        e.printStackTrace();
      }
    }
    return aDate;
  }

  /**
   * Subtracts the default zone's offset at that instant: with the default zone at +02:00 the
   * result is 7,200,000 ms earlier, and in GMT it is unchanged.
   */
  public static long convertToTimeInMillisUTC(long milliseconds) {
    return milliseconds - TimeZone.getDefault().getOffset(milliseconds);
  }

  public static long currentTimeInMillisUTC() {
    return convertToTimeInMillisUTC(System.currentTimeMillis());
  }

  /**
   * Moves the date to another timezone, keeping its wall-clock time.
   * The returned date is a different point in time.
   *
   * @param date The given date.
   * @param currentTimeZone TimeZone the date's wall-clock time is read in.
   * @param newTimeZone TimeZone to set date to.
   * @return A new Date object reflecting the given timezone.
   */
  public static Date convertTimeZoneOnly(Date date, TimeZone currentTimeZone, TimeZone newTimeZone) {
    // Worked example: a Date showing 12:00 in a +02:00 zone, moved to GMT, gives offset 7,200,000
    // - 0, so two hours are added and the result shows 12:00 in GMT. Both offsets are read at the
    // original instant.
    long millis = date.getTime();
    long newOffset = currentTimeZone.getOffset(millis) - newTimeZone.getOffset(millis);
    long newMillis = millis + newOffset;
    return new Date(newMillis);
  }

  /**
   * Moves the date from the default timezone to another timezone, keeping its wall-clock time.
   * The returned date is a different point in time.
   *
   * @param date The given date.
   * @param newTimeZone TimeZone to set date to.
   * @return A new Date object reflecting the given timezone.
   */
  public static Date convertTimeZoneOnly(Date date, TimeZone newTimeZone) {
    return convertTimeZoneOnly(date, TimeZone.getDefault(), newTimeZone);
  }

  public static Date setDateOnTimestamp(Date dateTime, Date date) {
    return setDateOnTimestamp(dateTime, date, TimeZone.getDefault());
  }

  /**
   * A null date returns dateTime unchanged, even when that is null. clear() makes a null dateTime
   * start from the epoch with all fields zero, so the result is the given day at midnight in tz;
   * otherwise dateTime's time of day is kept and only year, month and day are replaced.
   */
  public static Date setDateOnTimestamp(Date dateTime, Date date, TimeZone tz) {
    if (date == null) {
      return dateTime;
    }

    Calendar dateCal = Calendar.getInstance(tz);
    dateCal.setTime(date);
    Calendar dateTimeCal = Calendar.getInstance(tz);
    dateTimeCal.clear();
    if (dateTime != null) {
      dateTimeCal.setTime(dateTime);
    }

    dateTimeCal.set(Calendar.DAY_OF_MONTH, dateCal.get(Calendar.DAY_OF_MONTH));
    dateTimeCal.set(Calendar.YEAR,         dateCal.get(Calendar.YEAR));
    dateTimeCal.set(Calendar.MONTH,        dateCal.get(Calendar.MONTH));

    return dateTimeCal.getTime();
  }

  public static Date setTimeOnTimestamp(Date dateTime, Date time) {
    return setTimeOnTimestamp(dateTime, time, TimeZone.getDefault());
  }

  /**
   * A null dateTime gives the time of day on the epoch day in tz; otherwise the date part is kept
   * and hour, minute, second and millisecond come from time.
   */
  public static Date setTimeOnTimestamp(Date dateTime, Date time, TimeZone tz) {
    if (time == null) {
      return dateTime;
    }

    Calendar timeCal = Calendar.getInstance(tz);
    timeCal.setTime(time);
    Calendar dateTimeCal = Calendar.getInstance(tz);
    dateTimeCal.clear();
    if (dateTime != null) {
      dateTimeCal.setTime(dateTime);
    }

    dateTimeCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
    dateTimeCal.set(Calendar.MINUTE,      timeCal.get(Calendar.MINUTE));
    dateTimeCal.set(Calendar.SECOND,      timeCal.get(Calendar.SECOND));
    dateTimeCal.set(Calendar.MILLISECOND, timeCal.get(Calendar.MILLISECOND));

    return dateTimeCal.getTime();
  }

  public static Date setTimeToBeginningOfDay(Date date, TimeZone tz) {
    if (date != null) {
      return setTimeToBeginningOfDay(date.getTime(), tz);
    }
    return null;
  }

  /**
   * The calendar day is read in tz, so the same millis can snap to different days in different
   * zones.
   */
  public static Date setTimeToBeginningOfDay(long millis, TimeZone tz) {
    Calendar cal = Calendar.getInstance(tz);
    cal.setTimeInMillis(millis);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE,      0);
    cal.set(Calendar.SECOND,      0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }

  public static Date setTimeToEndOfDay(Date date, TimeZone tz) {
    if (date != null) {
      return setTimeToEndOfDay(date.getTime(), tz);
    }
    return null;
  }

  /**
   * Ends at 23:59:59.999, so an end-of-day bound compared with <= still includes every millisecond
   * of that day.
   */
  public static Date setTimeToEndOfDay(long millis, TimeZone tz) {
    Calendar cal = Calendar.getInstance(tz);
    cal.setTimeInMillis(millis);
    cal.set(Calendar.HOUR_OF_DAY, 23);
    cal.set(Calendar.MINUTE,      59);
    cal.set(Calendar.SECOND,      59);
    cal.set(Calendar.MILLISECOND, 999);
    return cal.getTime();
  }

}
