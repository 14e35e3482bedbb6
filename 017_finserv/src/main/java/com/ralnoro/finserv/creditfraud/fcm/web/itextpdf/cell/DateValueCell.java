/*
 * Supplies a text cell subtype whose two constructors forward every argument unchanged to
 * TextValueCell. It also has two static helpers that turn a raw string into display text without
 * touching any instance state. One reformats a date string by handing the parse pattern, output
 * format and locale to ITextUtils.formatDate; the other renders a whole number of seconds as
 * hours, minutes and seconds.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell;

import com.lowagie.text.Font;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.util.ITextUtils;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class DateValueCell extends TextValueCell
{
	public DateValueCell(String property, Object propertyValue, String format, String parse, String[] calc, String[] calcTitle, String alias, String title, int position)
	{
		super(property, propertyValue, format, parse, calc, calcTitle, alias, title, position);
	}

	public DateValueCell(String property, Object propertyValue, String styleClass, String format, String parse, Font dataFont, String[] calc, String[] calcTitle, float colWidth, boolean isFirstColumn,
		boolean isLastColumn, boolean isDate, boolean isDateTime, boolean isNumber, boolean isCurrency, String alias, String title, boolean escapeAutoFormat, int position)
	{
		super(property, propertyValue, styleClass, format, parse, dataFont, calc, calcTitle, colWidth, isFirstColumn, isLastColumn, isDate, isDateTime, isNumber, isCurrency, alias, title,
			escapeAutoFormat, position);
	}

	public static String getCellValue(Locale locale, String value, String format, String parse)
	{
		// Null, empty or whitespace-only values skip formatting and come back exactly as given.
		if (StringUtils.isNotBlank(value))
			value = ITextUtils.formatDate(parse, format, value, locale);
		return value;

	}

	// Formats a number of seconds as hh:mm:ss; non-numeric values are returned unchanged
	public static String getCellValue(Locale locale, String value)
	{
		try{
		    long valueLong = Long.parseLong(value);
		    // Example: 3725 gives hour 1, then 3725 % 3600 = 125, so min 2 and secs 5, producing
		    // "01:02:05"; hours are not wrapped at 24, so 90000 gives "25:00:00".
		    int hour = (int)valueLong/3600;
		    int min = ((int)valueLong%3600)/60;
		    int secs = ((int)valueLong%3600)%60; 
		    String returnValue = "";

		    if (hour < 10){ returnValue += "0" + hour + ":"; } 
		    else            { returnValue += hour + ":"; }
		    if (min < 10)   { returnValue += "0" + min + ":"; } 
		    else            { returnValue += min + ":"; }
		    if (secs < 10)  { returnValue += "0" + secs; } 
		    else            { returnValue += secs; }


		    return returnValue;

		}catch (NumberFormatException  e){
			return value;
		}
	}

}
