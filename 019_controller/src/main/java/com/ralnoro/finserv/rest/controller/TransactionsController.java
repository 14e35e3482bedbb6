/*
 * Dispatches the GET endpoints under /transactions (search, facets, fraud, risk) to an analysis
 * back end picked by the schema request parameter. The constructor hands one shared map to each
 * sub-controller it creates, and the handlers later read that map through getAnalysisController,
 * falling back to the key TASDB_0 when no schema is given. Each handler first checks the optional
 * name parameter, then resolves the delegate and forwards every parameter unchanged, so the
 * response body and status come from the delegate. An unknown schema becomes a 400 error with code
 * 16, and fraud also rejects a missing name with code 9.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.rest.controller.analysis.ESTransactionsController;
import com.ralnoro.finserv.rest.controller.analysis.IAnalysisController;
import com.ralnoro.finserv.rest.controller.analysis.NativeTransactionsController;
import com.ralnoro.finserv.rest.utils.RestUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * This is a collection of Transaction resources.
 * 
 */
@Controller
@RequestMapping("/transactions")
public class TransactionsController extends RestController 
	implements IAnalysisController
{
	/**
	 * Used only for the debug line that reports how many schemas were registered.
	 */
	private static final Logger LOGGER = Logger.getLogger(TransactionsController.class);

	/**
	 * Maps a schema name to its back end and is filled only by the sub-controller constructors
	 * that receive it; afterwards only get is called on it, in getAnalysisController. Keys are
	 * matched exactly, so the schema parameter must agree in case.
	 */
	private final Map<String, IAnalysisController> delegator = new HashMap<String, IAnalysisController>(3);
	
	/**
	 * The created sub-controllers are not kept in fields, so delegator is the only path to them;
	 * if two of them registered the same schema key, the later put would replace the earlier one.
	 */
	public TransactionsController()
	{
		// note: no reference needed, the constructor will register itself
		new ESTransactionsController(delegator);
		new NativeTransactionsController(delegator);
		// The size is the number of distinct schema keys registered, which is how many schema
		// values requests can use.
		LOGGER.debug("Initialized sub-controllers: " + delegator.size());
	}
	
	/**
	 * Resolves the back end for a schema. Reassigning the schema parameter only changes this local
	 * copy, so callers still forward the client's original value, which may be null, to the
	 * delegate.
	 */
	private IAnalysisController getAnalysisController(String schema) 
		throws RestException
	{
		IAnalysisController delegate = null;
		// Example: a request without schema looks up TASDB_0, and a request with schema=foo looks
		// up foo as given.
		schema = (schema == null ? "TASDB_0" : schema);
		delegate = delegator.get(schema);
		// A lookup miss, including a defaulted TASDB_0 that nothing registered, ends the request
		// with 400 and error code 16 before any delegate runs.
		if (delegate == null) {
			throw new RestException(
				new Error(HttpStatus.BAD_REQUEST.value(), 
					16, "invalid schema"));
		
		}
		return delegate;
	}
	
	/**
	 * Serves /search when the request has no fields parameter. The mapping below declares params
	 * fields, and Spring prefers that more specific match when fields is present. Defaults here
	 * are start 0, limit 99 and risk false.
	 */
	@Override
	@RequestMapping(value = "/search", method = RequestMethod.GET,
					produces = {MediaType.APPLICATION_JSON_VALUE,
							"application/vnd.sas.finance.transaction.statistics+json"})
	public ResponseEntity<Map<String,?>> searchHits(
			HttpServletRequest request,
			@RequestParam(value = "q", required = false) String queryStr,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "scope", required = false) String scopeName,
			@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
			@RequestParam(value = "start", required = false, defaultValue = "0") long start,
			@RequestParam(value = "limit", required = false, defaultValue = "99") int limit,
			@RequestParam(value = "tsoffset", required = false) Long tsOffset,
			@RequestParam(value = "tsperiod", required = false) String tsPeriod)
		throws RestException
	{
		// Runs only for a non-empty name, and the converted value is discarded. The call matters
		// only for any exception it raises, and the raw string is what gets forwarded; an empty
		// name skips the check and is forwarded as empty.
		if (name != null && !name.isEmpty())
		{
			// validate
			RestUtils.getValidatedField("name", name, Integer.class);
		}
		
		IAnalysisController delegate = getAnalysisController(schema);
		return delegate.searchHits(request, queryStr, name, schema, scopeName,
				risk, start, limit, tsOffset, tsPeriod);
	}
		
	/**
	 * Chosen for /search only when fields is present. It returns a ResourceCollection rather than
	 * the plain map of searchHits, and both paths share the same name check and schema lookup.
	 */
	@Override
	@RequestMapping(value = "/search", method = RequestMethod.GET,
			params={"fields"},
			produces = {MediaType.APPLICATION_JSON_VALUE,
							"application/vnd.sas.finance.transaction.statistics+json"})
	public ResponseEntity<ResourceCollection<Map<String,?>>> search(
			HttpServletRequest request, 
			@RequestParam(value = "q", required = false) String queryStr,
			@RequestParam(value = "fields", required = false) String fields,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "scope", required = false) String scopeName,
			@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
			@RequestParam(value = "start", required = false, defaultValue = "0") long start,
			@RequestParam(value = "limit", required = false, defaultValue = "99") int limit,
			@RequestParam(value = "tsoffset", required = false) Long tsOffset,
			@RequestParam(value = "tsperiod", required = false) String tsPeriod)
		throws RestException
	{
		if (name != null && !name.isEmpty())
		{
			// validate
			RestUtils.getValidatedField("name", name, Integer.class);
		}
		
		IAnalysisController delegate = getAnalysisController(schema);
		
		return delegate.search(request, queryStr, fields, name, schema, scopeName,
				risk, start, limit, tsOffset, tsPeriod);
	}
	
	/**
	 * Unlike the search endpoints this takes no start, only limit (default 99), and it also passes
	 * the servlet response to the delegate.
	 */
	@Override
	@RequestMapping(value = "/facets", method = RequestMethod.GET,
					produces = {MediaType.APPLICATION_JSON_VALUE,
							"application/vnd.sas.finance.transaction.statistics+json"})
	public ResponseEntity<Map<String,?>> facets(
			HttpServletRequest request, 
			HttpServletResponse response, 
			@RequestParam(value = "q", required = false) String queryStr,
			@RequestParam(value = "fields", required = false) String fields,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "scope", required = false) String scopeId,
			@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
			@RequestParam(value = "limit", required = false, defaultValue = "99") int limit,
			@RequestParam(value = "tsoffset", required = false) Long tsOffset,
			@RequestParam(value = "tsperiod", required = false) String tsPeriod)
		throws RestException
	{
		if (name != null && !name.isEmpty())
		{
			// validate
			RestUtils.getValidatedField("name", name, Integer.class);
		}
		
		IAnalysisController delegate = getAnalysisController(schema);
		return delegate.facets(request, response, queryStr, fields, name, 
				schema, scopeId, risk, limit, tsOffset, tsPeriod);
	}
	
	/**
	 * Here name is mandatory: a missing or empty name is rejected with 400 and code 9 before the
	 * schema is looked up, so a request with a bad schema and no name reports code 9. The name
	 * does not go through the Integer check that the other handlers use.
	 */
	@Override
	@RequestMapping(value = "/fraud", method = RequestMethod.GET,
			produces = {MediaType.APPLICATION_JSON_VALUE,
					"application/vnd.sas.finance.transaction.statistics+json"})
	public ResponseEntity<Map<String,?>> fraud(
			HttpServletRequest request, 
			HttpServletResponse response,			
			@RequestParam(value = "q", required = false) String queryStr,
			@RequestParam(value = "fields", required = false) String fields,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "scope", required = false) String scopeName,
			@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
			@RequestParam(value = "limit", required = false, defaultValue = "99") int limit,
			@RequestParam(value = "tsoffset", required = false) Long tsOffset,
			@RequestParam(value = "tsperiod", required = false) String tsPeriod)
		throws RestException
	{
		
		if (name == null || name.isEmpty())
		{
			throw new RestException(
				new Error(HttpStatus.BAD_REQUEST.value(), 9, "name is required"));
		}
		else
		{
			IAnalysisController delegate = getAnalysisController(schema);
			return delegate.fraud(request, response, queryStr, fields, name, 
					schema, scopeName, risk, limit, tsOffset, tsPeriod);
		}
	}
	
	/**
	 * Same flow as facets, but the risk parameter defaults to true here, so a request that omits
	 * it forwards risk=true.
	 */
	@Override
	@RequestMapping(value = "/risk", method = RequestMethod.GET,
	produces = {MediaType.APPLICATION_JSON_VALUE,
			"application/vnd.sas.finance.transaction.statistics+json"})
	public ResponseEntity<Map<String,?>> risk(
			HttpServletRequest request, 
			HttpServletResponse response,						   
			@RequestParam(value = "q", required = false) String queryStr,
			@RequestParam(value = "fields", required = false) String fields,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "scope", required = false) String scopeName,
			@RequestParam(value = "risk", required = false, defaultValue = "true") boolean risk,
			@RequestParam(value = "limit", required = false, defaultValue = "99") int limit,
			@RequestParam(value = "tsoffset", required = false) Long tsOffset,
			@RequestParam(value = "tsperiod", required = false) String tsPeriod)
		throws RestException
	{
		if (name != null && !name.isEmpty())
		{
			// validate
			RestUtils.getValidatedField("name", name, Integer.class);
		}
		
		IAnalysisController delegate = getAnalysisController(schema);
		return delegate.risk(request, response, queryStr, fields, name, 
				schema, scopeName, risk, limit, tsOffset, tsPeriod);
	}
}
