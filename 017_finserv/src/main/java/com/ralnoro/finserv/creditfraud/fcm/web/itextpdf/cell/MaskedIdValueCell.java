/*
 * Provides a text cell built through the masking constructor, and a static helper that passes a
 * value to MaskingUtil.getMaskedString with the "ID" kind when mask is true, otherwise returning
 * it untouched.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell;

import com.ralnoro.finserv.creditfraud.fcm.util.MaskingUtil;

public class MaskedIdValueCell extends TextValueCell
{
	public MaskedIdValueCell(String property, Object propertyValue, String[] calc, String[] calcTitle, boolean mask, String alias, String title, boolean escapeAutoFormat, int position)
	{
		super(property, propertyValue, calc, calcTitle, mask, alias, title, escapeAutoFormat, position);
	}

	public static String getCellValue(boolean mask, String value)
	{
		if (mask)
			value = MaskingUtil.getMaskedString(value, "ID");
		return value;
	}

}
