/*
 * Defines an abstract iText table cell that carries what a PDF export needs for one column value:
 * the bound property, the value itself, format and parse patterns, font, summary calculation
 * names, layout and data-kind flags, alias, title, position and a mask flag. Each of the four
 * constructors fills a different subset of these fields. Anything a constructor skips keeps its
 * default, so the black data font, false flags, zero width and null strings survive unless set
 * later. Apart from plain accessors, only isCalculated, getSummary and exists derive anything, and
 * all three read the calc array.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell;

import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core.PdfTableConstants;

/**
 * This class represents a cell of the iText table.
 */
public abstract class PdfExportCell extends PdfPCell
{
	private String property;
	/**
	 * Holds the cell's value, not a type; getType and getTypeAsString read it back.
	 */
	private Object type;

	private String styleClass;

	// Format of the value
	private String format;
	
	private String parse;

	// Font to use to show the value
	private Font dataFont = PdfTableConstants.black;

	/**
	 * Summary calculation names; a non-empty array marks the cell as calculated, and getSummary
	 * and exists search it.
	 */
	private String[] calc;
	/**
	 * Labels kept beside calc; nothing in this class reads them beyond the accessors.
	 */
	private String[] calcTitle;
	
	// Column width
	private float colWidth;
	// Flag to identify first column of a table
	private boolean isFirstColumn = false;
	// Flag to identify last column of a table
	private boolean isLastColumn = false;
	// Flag to identify if cell is a date
	private boolean isDate = false;
	// Flag to identify if cell is a date and time
	private boolean isDateTime = false;
	// Flag to identify if cell is a number
	private boolean isNumber = false;
	// Flag to identify if cell is a currency
	private boolean isCurrency = false;
	
	private String alias;
	private String title;
	private boolean escapeAutoFormat;
	private int position;
	/**
	 * Set only by the masking constructor or setMask; every other constructor leaves it false.
	 */
	private boolean mask;

	/**
	 * Sets format and parse to empty strings, so their getters return "" here, while styleClass
	 * stays null, colWidth 0 and mask false.
	 */
	public PdfExportCell(String property, Object propertyValue, String[] calc, String[] calcTitle, String alias, String title, boolean escapeAutoFormat, int position)
	{
		this.property = property;
		this.type = propertyValue;
		this.format = "";
		this.parse = "";
		this.calc = calc;
		this.calcTitle = calcTitle;
		this.alias = alias;
		this.title = title;
		this.escapeAutoFormat = escapeAutoFormat;
		this.position = position;
	}
	
	/**
	 * Leaves escapeAutoFormat and mask false and styleClass null; format and parse are stored as
	 * passed, null included.
	 */
	public PdfExportCell(String property, Object propertyValue, String format, String parse, String[] calc, String[] calcTitle, String alias, String title, int position)
	{
		this.property = property;
		this.type = propertyValue;
		this.format = format;
		this.parse = parse;
		this.calc = calc;
		this.calcTitle = calcTitle;
		this.alias = alias;
		this.title = title;
		this.position = position;
	}
	
	/**
	 * Assigns dataFont straight from the argument, so passing null replaces the black default with
	 * null.
	 */
	public PdfExportCell(String property, Object propertyValue, String styleClass, String format, String parse, Font dataFont, String[] calc, String[] calcTitle, float colWidth,
		boolean isFirstColumn, boolean isLastColumn, boolean isDate, boolean isDateTime, boolean isNumber, boolean isCurrency, String alias, String title, boolean escapeAutoFormat, int position)
	{
		this.property = property;
		this.type = propertyValue;
		this.styleClass = styleClass;
		this.format = format;
		this.parse = parse;
		this.dataFont = dataFont;
		this.calc = calc;
		this.calcTitle = calcTitle;
		this.colWidth = colWidth;
		this.isFirstColumn = isFirstColumn;
		this.isLastColumn = isLastColumn;
		this.isDate = isDate;
		this.isDateTime = isDateTime;
		this.isNumber = isNumber;
		this.isCurrency = isCurrency;
		this.alias = alias;
		this.title = title;
		this.escapeAutoFormat = escapeAutoFormat;
		this.position = position;
	}
	
	/**
	 * Unlike the first constructor, this one leaves format and parse null rather than empty.
	 */
	public PdfExportCell(String property, Object propertyValue, String[] calc, String[] calcTitle, boolean mask, String alias, String title, boolean escapeAutoFormat, int position)
	{
		this.property = property;
		this.type = propertyValue;
		this.calc = calc;
		this.calcTitle = calcTitle;
		this.mask = mask;
		this.alias = alias;
		this.title = title;
		this.escapeAutoFormat = escapeAutoFormat;
		this.position = position;
	}

	public int getPosition()
	{
		return position;
	}
	
	public void setPosition(int position)
	{
		this.position = position;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public boolean isCalculated()
	{
		// A null or zero-length calc array both count as not calculated.
		return calc != null && calc.length > 0;
	}
	
	public String getAlias()
	{
		return alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	public Font getDataFont()
	{
		return dataFont;
	}
	
	public void setDataFont(Font dataFont)
	{
		this.dataFont = dataFont;
	}

	public String getFormat()
	{
		return format;
	}

	public void setFormat(String format)
	{
		this.format = format;
	}
	
	public String getParse()
	{
		return parse;
	}
	
	public void setParse(String parse)
	{
		this.parse = parse;
	}

	public String[] getCalc()
	{
		return calc;
	}
	
	public void setCalc(String[] calc)
	{
		this.calc = calc;
	}
	
	public String[] getCalcTitle()
	{
		return calcTitle;
	}
	
	public void setCalcTitle(String[] calcTitle)
	{
		this.calcTitle = calcTitle;
	}
	
	public boolean isFirstColumn()
	{
		return isFirstColumn;
	}

	public void setFirstColumn(boolean isFirstColumn)
	{
		this.isFirstColumn = isFirstColumn;
	}

	public boolean isLastColumn()
	{
		return isLastColumn;
	}

	public void setLastColumn(boolean isLastColumn)
	{
		this.isLastColumn = isLastColumn;
	}

	public float getColWidth()
	{
		return colWidth;
	}
	
	public void setColWidth(float width)
	{
		this.colWidth = width;
	}
	
	/**
	 * @return the value of the cell
	 */
	public Object getType()
	{
		return this.type;
	}

	public String getTypeAsString()
	{
		Object value = getType();
		// A null value becomes ""; anything else goes through String.valueOf, so an Integer 42
		// yields "42".
		if(value != null)
			return String.valueOf(value);
		return "";
	}

	public void setType(Object type)
	{
		this.type = type;
	}

	public void setProperty(String property)
	{
		this.property = property;
	}
	
	public String getProperty()
	{
		return this.property;
	}

	public String getStyleClass()
	{
		return styleClass;
	}
	
	public void setStyleClass(String styleClass)
	{
		this.styleClass = styleClass;
	}

	public boolean isDate()
	{
		return isDate;
	}

	public void setDate(boolean isDate)
	{
		this.isDate = isDate;
	}

	public boolean isDateTime()
	{
		return isDateTime;
	}

	public void setDateTime(boolean isDateTime)
	{
		this.isDateTime = isDateTime;
	}

	public boolean isNumber()
	{
		return isNumber;
	}

	public void setNumber(boolean isNumber)
	{
		this.isNumber = isNumber;
	}

	public boolean isCurrency()
	{
		return isCurrency;
	}

	public void setCurrency(boolean isCurrency)
	{
		this.isCurrency = isCurrency;
	}

	public boolean isEscapeAutoFormat()
	{
		return escapeAutoFormat;
	}

	public void setEscapeAutoFormat(boolean escapeAutoFormat)
	{
		this.escapeAutoFormat = escapeAutoFormat;
	}
	
	public String getSummary(String title, int index)
	{
		// The title argument is not consulted; only the position in calc decides the result. With
		// calc {"sum","avg"}, index 1 returns "avg" and index 2 returns "", as does a null calc.
		if (calc != null && calc.length > index)
		{
			return calc[index];
		}
		return "";
	}
	
	public boolean exists(String title)
	{
		if (calc != null)
			for (int i = 0; i < calc.length; i++)
			{
				// Each calc entry is lower-cased before comparison but title is not, so calc entry
				// "Sum" matches "sum" and not "Sum"; a null calc gives false.
				if (title.equals(calc[i].toLowerCase()))
					return true;
			}
		return false;
	}
	
	public void setMask(boolean mask)
	{
		this.mask = mask;
	}
	
	public boolean getMask()
	{
		return this.mask;
	}
}
