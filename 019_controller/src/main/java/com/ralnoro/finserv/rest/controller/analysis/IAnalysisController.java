/*
 * Defines the contract that transaction analysis back ends implement and that the routing
 * controller calls for each schema. Implementations must supply facets, search and searchHits.
 * Fraud and risk have default bodies that both end in facets, so overriding facets also changes
 * what those two return unless they are overridden too. The @RequestParam annotations repeat the
 * endpoint bindings, but limit has no default here, while the routing controller supplies 99.
 */
package com.ralnoro.finserv.rest.controller.analysis;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.rest.representations.Queries;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestParam;

public interface IAnalysisController
{
	/** The facets of the fraud transactions of the query. */
	public default ResponseEntity<Map<String,?>> fraud(
		HttpServletRequest request, 
		HttpServletResponse response,			
		@RequestParam(value = "q", required = false) String queryStr,
		@RequestParam(value = "fields", required = false) String fields,
		@RequestParam(value = "name", required = false) String name,
		@RequestParam(value = "schema", required = false) String schema,
		@RequestParam(value = "scope", required = false) String scopeName,
		@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
		@RequestParam(value = "limit", required = false) int limit,
		@RequestParam(value = "tsoffset", required = false) Long tsOffset,
		@RequestParam(value = "tsperiod", required = false) String tsPeriod)
	throws RestException {
		// The fraud view is the facets view of a rewritten query. Queries.fraud derives a new
		// query string from queryStr, and everything else, including risk and limit, passes
		// through unchanged.
		return facets(request, response, Queries.fraud(queryStr), fields, name, schema, scopeName, risk, limit, tsOffset, tsPeriod);
	}
	
	/**
	 * Differs from facets only in its declared risk default of true. The query is not rewritten,
	 * so with the same arguments it returns exactly what facets returns.
	 */
	public default ResponseEntity<Map<String,?>> risk(
		HttpServletRequest request, 
		HttpServletResponse response,						   
		@RequestParam(value = "q", required = false) String queryStr,
		@RequestParam(value = "fields", required = false) String fields,
		@RequestParam(value = "name", required = false) String name,
		@RequestParam(value = "schema", required = false) String schema,
		@RequestParam(value = "scope", required = false) String scopeName,
		@RequestParam(value = "risk", required = false, defaultValue = "true") boolean risk,
		@RequestParam(value = "limit", required = false) int limit,
		@RequestParam(value = "tsoffset", required = false) Long tsOffset,
		@RequestParam(value = "tsperiod", required = false) String tsPeriod)
	throws RestException {
		return facets(request, response, queryStr, fields, name, schema, scopeName, risk, limit, tsOffset, tsPeriod);
	}
	
	/**
	 * The single abstract method that both defaults reach. The scope value arrives here as scopeId
	 * but as scopeName elsewhere; both are bound to the same scope request parameter.
	 */
	public ResponseEntity<Map<String,?>> facets(
		HttpServletRequest request, 
		HttpServletResponse response, 
		@RequestParam(value = "q", required = false) String queryStr,
		@RequestParam(value = "fields", required = false) String fields,
		@RequestParam(value = "name", required = false) String name,
		@RequestParam(value = "schema", required = false) String schema,
		@RequestParam(value = "scope", required = false) String scopeId,
		@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
		@RequestParam(value = "limit", required = false) int limit,
		@RequestParam(value = "tsoffset", required = false) Long tsOffset,
		@RequestParam(value = "tsperiod", required = false) String tsPeriod)
	throws RestException;
	
	/**
	 * Takes start and limit for paging and returns a ResourceCollection. The routing controller
	 * calls it only when a fields parameter is present.
	 */
	public ResponseEntity<ResourceCollection<Map<String,?>>> search(
		HttpServletRequest request, 
		@RequestParam(value = "q", required = false) String queryStr,
		@RequestParam(value = "fields", required = false) String fields,
		@RequestParam(value = "name", required = false) String name,
		@RequestParam(value = "schema", required = false) String schema,
		@RequestParam(value = "scope", required = false) String scopeName,
		@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
		@RequestParam(value = "start", required = false, defaultValue = "0") long start,
		@RequestParam(value = "limit", required = false) int limit,
		@RequestParam(value = "tsoffset", required = false) Long tsOffset,
		@RequestParam(value = "tsperiod", required = false) String tsPeriod) 
	throws RestException;
	
	/**
	 * Takes the same query parameters as search minus fields and returns a single map instead of a
	 * collection. It is reached for /search requests without fields.
	 */
	public ResponseEntity<Map<String,?>> searchHits(
		HttpServletRequest request,
		@RequestParam(value = "q", required = false) String queryStr,
		@RequestParam(value = "name", required = false) String name,
		@RequestParam(value = "schema", required = false) String schema,
		@RequestParam(value = "scope", required = false) String scopeName,
		@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
		@RequestParam(value = "start", required = false) long start,
		@RequestParam(value = "limit", required = false) int limit,
		@RequestParam(value = "tsoffset", required = false) Long tsOffset,
		@RequestParam(value = "tsperiod", required = false) String tsPeriod) 
	throws RestException;
}
