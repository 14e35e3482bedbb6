/*
 * Holds whether a field is facetable and hierarchical, and splits hierarchical values on a
 * delimiter that defaults to "/".
 */
package com.ralnoro.finance.fraud.analysis.data.model.schema;

public class SchemaFacetField
{
	private boolean facet = false;
	private boolean hierarchical = false;
	private String delimiter = "/"; // default delimiter
	
	public SchemaFacetField(boolean facet)
	{
		super();
		this.facet = facet;
	}

	public SchemaFacetField(boolean facet, boolean hierarchical, String delimiter)
	{
		super();
		this.facet = facet;
		this.hierarchical = hierarchical;
		this.delimiter = delimiter;
	}

	public boolean isFacetable()
	{
		return facet;
	}

	public boolean isHierarchical()
	{
		return hierarchical;
	}
	
	/**
	 * The delimiter is used as a regular expression. "a/b/c" gives ["a","b","c"], trailing empty
	 * pieces are dropped, and null gives null.
	 */
	public String[] valueOf( String value )
	{
		String[] ret = null;
		if( value != null )
		{
			ret = value.split( this.delimiter );
		}
		return ret;
	}
}
