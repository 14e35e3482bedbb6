/*
 * A search request that adds a scope name and a risk flag to the inherited query, name, schema and
 * fields, plus a fluent Builder that fills one instance step by step. Equality, hashing and the
 * string form all come from reflection over the object's fields, so a new field is picked up by
 * all three without further code.
 */
package com.ralnoro.finserv.common.analysis.tas.requests;

import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.model.queries.FreeTextQuery;

import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonProperty;
import org.springframework.util.StringUtils;

public final class TASSearchRequest extends FVTSearchRequest {

	@JsonProperty("scope")
	private String scope;
	@JsonProperty("risk")
	private Boolean risk;
	
	public void setScope(String scope) {
		this.scope = scope;
	}

	public void setRisk(Boolean risk) {
		this.risk = risk;
	}

	public String getScope() {
		return scope;
	}
	
	public Boolean getRisk(){
		return risk;
	}

	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(
				this,
				obj);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode( this );
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString( this );
	}

	/**
	 * The builder owns a single request, and build returns that same object every time, so setters
	 * called after build still change a request already handed out.
	 */
	public static final class Builder{
		private final TASSearchRequest request = new TASSearchRequest();

		public TASSearchRequest build(){
			return this.request;
		}
		
		public Builder setQueryString( String queryStr ){
			// An empty query string is turned into null, so "" and null build the same
			// FreeTextQuery.
			if( queryStr!=null && queryStr.isEmpty() ){
				queryStr = null;
			}
			request.setQuery( new FreeTextQuery( queryStr, true ) );
			return this;
		}
		
		public Builder setScope( String scopeName ){
			request.setScope( scopeName );
			return this;
		}
		
		public Builder setName( String name ){
			request.setName( name );
			return this;
		}
		
		public Builder setSchema( String schemaName ){
			request.setSchemaName( schemaName );
			return this;
		}
		
	    public Builder setCSVFields( String fieldStr ){
	        // Splits on commas and collapses duplicates, so "a,b,a" gives two names; a null string
	        // gives an empty set.
	        Set<String> fieldNames = StringUtils.commaDelimitedListToSet( fieldStr );
	        request.setFields( fieldNames );
	        return this;
	    }
	    
		public Builder setRisk( boolean isRisk ){
			// The builder always stores a non-null Boolean; a request on which setRisk was never
			// called keeps risk null.
			request.setRisk(Boolean.valueOf( isRisk ));
			return this;
		}
	}	

	
}
