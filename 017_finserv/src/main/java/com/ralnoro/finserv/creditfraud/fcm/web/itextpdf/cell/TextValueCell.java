/*
 * Makes PdfExportCell concrete: its four constructors mirror the parent's and forward every
 * argument unchanged. Two static helpers read the HTTP request. One turns a flag value into the
 * URL of a check image served by the same application. The other looks up a localized alert type
 * label from a resource bundle chosen by the request's locale.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell;

import com.lowagie.text.Font;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class TextValueCell extends PdfExportCell
{
	public TextValueCell(String property, Object propertyValue, String[] calc, String[] calcTitle, String alias, String title, boolean escapeAutoFormat, int position)
	{
		super(property, propertyValue, calc, calcTitle, alias, title, escapeAutoFormat, position);
	}

	public TextValueCell(String property, Object propertyValue, String format, String parse, String[] calc, String[] calcTitle, String alias, String title, int position)
	{
		super(property, propertyValue, format, parse, calc, calcTitle, alias, title, position);
	}

	public TextValueCell(String property, Object propertyValue, String styleClass, String format, String parse, Font dataFont, String[] calc, String[] calcTitle, float colWidth,
		boolean isFirstColumn, boolean isLastColumn, boolean isDate, boolean isDateTime, boolean isNumber, boolean isCurrency, String alias, String title, boolean escapeAutoFormat, int position)
	{
		super(property, propertyValue, styleClass, format, parse, dataFont, calc, calcTitle, colWidth, isFirstColumn, isLastColumn, isDate, isDateTime, isNumber, isCurrency, alias, title,
			escapeAutoFormat, position);
	}
	
	public TextValueCell(String property, Object propertyValue, String[] calc, String[] calcTitle, boolean mask, String alias, String title, boolean escapeAutoFormat, int position)
	{
		super(property, propertyValue, calc, calcTitle, mask, alias, title, escapeAutoFormat, position);
	}

	
	public static String valueToImage(HttpServletRequest req, String value)
	{
		String retVal = "";
		// Only the exact string "1" yields a URL, built from the request's server name, port and
		// context path; any other value, including "" and null, returns "".
		if (!"".equals(value))
		{
			if ("1".equals(value))
			{
				String path = "http://" + req.getServerName() + ":" + req.getServerPort() + req.getContextPath() + "/analyst/images/check.gif";
				retVal = path;
			}
		}
		return retVal;
	}
	
    public static String getAlertTypeName(HttpServletRequest req,String value){
        ResourceBundle alertTypeLabelResourceBundle = ResourceBundle.getBundle(
                "com.ralnoro.finserv.creditfraud.fcm.util.AlertTypeLabelResourceBundle",req.getLocale());
    	// The value is used directly as the bundle key. A missing bundle or key raises
    	// MissingResourceException, and a null value raises NullPointerException.
    	return alertTypeLabelResourceBundle.getString(value);
    }

}
