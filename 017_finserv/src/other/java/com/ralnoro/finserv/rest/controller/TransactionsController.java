/*
 * Serves read-only transaction queries under /transactions: searches, field facets, facets
 * narrowed by a fraud indicator, and risk facets. Each underscore-prefixed GET handler checks the
 * name parameter. It then routes a request whose schema equals "esdb" to an es* method, which
 * builds an FVTSearchRequest for the analysis search service, and every other request to a method
 * that builds a Queries body for the TAS client. The TAS methods turn name into a transaction type
 * and query that type's table. Both list variants load full transactions through the transaction
 * model for the keys a search returns. Checked back-end failures become a RestException carrying
 * an HTTP status and a numeric error code, and a null result is returned as an empty map.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNode;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.TransactionTypeModel;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.transactions.Transaction;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionModel;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.tas.TASClientException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.rest.representations.Queries;
import com.ralnoro.finserv.rest.response.SearchResponse;
import com.ralnoro.finserv.rest.utils.RestUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.UriUtils;

/**
 * The controller keeps no field of its own beyond ESDB, so concurrent requests share only what the
 * inherited accessors and ApplicationInitializer return.
 */
@Controller
@RequestMapping(value = "/transactions")
public class TransactionsController extends RestController {
	/**
	 * Matched with equalsIgnoreCase, so "ESDB" or "EsDb" take the analysis-search path as well; a
	 * null or any other schema goes to TAS.
	 */
	private static final String ESDB = "esdb";

	public TransactionsController() {
	}

	/**
	 * Counting variant of the analysis search, reached from the /search handler when no fields are
	 * sent. It sends the caller's query, schema and name with the CSV field fixed to CMX_TRAN_ID.
	 * start, limit, scope and risk are accepted but never put into the request. getResult turns
	 * the response into a map keyed by the encoded query.
	 */
	public ResponseEntity<Map<String, ?>> esSearch(HttpServletRequest request,
			@RequestParam(value = "q", required = false) String queryStr,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "scope", required = false) String scopeName,
			@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
			@RequestParam(value = "start", required = false, defaultValue = "0") long start,
			@RequestParam(value = "limit", required = false, defaultValue = "99") int limit)
			throws RestException {
		Map<String, FieldValuesTreeNode> result = null;

		FVTSearchRequest req = new FVTSearchRequest.Builder().setQueryString(queryStr).
		setCSVFields("CMX_TRAN_ID").
		setSchema(schema).
		setName(name).build();
		
		// The response may be null; getResult turns that case into an empty map.
		FVTResponse resp = getAnalysisSearchService().count(schema, req);

		try {
			result = getResult(resp, queryStr);

		} catch (UnsupportedEncodingException e) {
			// Only the encoding step inside getResult throws this; it becomes a 500 with error
			// code 1.
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.INTERNAL_SERVER_ERROR.value(), 1,
					e.getMessage());
			throw new RestException(err);
		}

		return new ResponseEntity(result, HttpStatus.OK);
	}

	/**
	 * List variant for /search with fields on the esdb schema. It runs a search with page size
	 * limit over the CSV fields and reads back at most limit transaction keys. It then loads those
	 * transactions for every type matching "stock=true" and returns one map of the requested
	 * fields per transaction. Example: fields="AMT,MCC" and limit=10 give a search page of 10, at
	 * most 10 keys, and one map holding AMT and MCC for each transaction loaded.
	 */
	public ResponseEntity<ResourceCollection<Map<String, ?>>> esSearch(HttpServletRequest request,
            @RequestParam(value = "q", required = false) String queryStr,
            @RequestParam(value = "fields", required=false) String fields,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "scope", required = false) String scopeName,
			@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
			@RequestParam(value = "start", required = false, defaultValue = "0") long start,
			@RequestParam(value = "limit", required = false, defaultValue = "99") int limit)
			throws RestException {
		List<Map<String, ?>> ret = new ArrayList<Map<String, ?>>();
		
		  
		  // Fixed at true, so getAll is asked to include user variables and the loop below takes
		  // the getAllFields branch.
		  boolean includeUserVariables = true;
		  
		  // The type model is fetched through ApplicationInitializer on each call, while
		  // getIndexName uses the inherited getTypeModel.
		  TypeModel typeModel = ApplicationInitializer.instance().initWeb().getTypeModel();
			TransactionTypeModel ttModel = typeModel.getTransactionTypeModel();
			TransactionModel txModel = typeModel.getTransactionModel();
		
		FVTSearchRequest req = new FVTSearchRequest.Builder().
				setQueryString(queryStr).setCSVFields(fields).
				setPageSize(limit).
				setSchema(schema).
				setName(name).build();
		
		FVTResponse resp1 = getAnalysisSearchService().search(schema, req);
		// The same limit sizes the search page and caps the keys read back.
		List<TransactionUniqueKey> uniqueKeys = resp1.getTransactionUniqueKeys(limit);
		
		// When no keys come back, the type lookup and the load are skipped, and an empty
		// collection is returned with HTTP 200.
		if (!uniqueKeys.isEmpty()) {
			// The TAS list search loads only the single type named by name. This path instead
			// passes every type matching stock=true, and name goes only into the search request.
			List<TransactionType> ttypes = ttModel.find("stock=true"); 

			// Commons-lang split treats adjacent commas as one separator, so "AMT,,MCC" yields the
			// two fields AMT and MCC.
			String[] fieldArr = StringUtils.split(fields, ',');
			List<String> fieldList = Arrays.asList(fieldArr);
			List<Transaction> txns = txModel.getAll(fieldList, uniqueKeys, limit, includeUserVariables, ttypes.toArray(new TransactionType[0]));
			
			for (Transaction txn : txns) {
				Map<String,Object> fieldMap = includeUserVariables ?txn.getAllFields(fieldList) :  txn.getAllFixedFields();
				// Transactions whose field map is null are dropped, so the row count can be lower
				// than the number of keys.
				if (fieldMap != null)
					ret.add(fieldMap);
			}
		}

		// start is echoed from the request and never used to skip rows. The list size is passed
		// both as int and as long.
		ResourceCollection<Map<String, ?>> rc = new ResourceCollection(ret, start, ret.size(), (long)ret.size(), null, null, "transactions");

		return new ResponseEntity(rc, HttpStatus.OK);
	}

	/**
	 * Builds a facet-only request with the page size set to 0. Term aggregations are requested
	 * over each CSV field in fields, and FRAUD_IND is passed as an extra argument only when risk
	 * is true. getResult keys the result by the encoded query, as in the count variant.
	 */
	public ResponseEntity<Map<String, ?>> esFacets(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "q", required = false) String queryStr,
			@RequestParam(value = "fields", required = false) String fields,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "scope", required = false) String scopeId,
			@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk)
			throws RestException {
		Map<String, FieldValuesTreeNode> result = null;

		FVTSearchRequest req = new FVTSearchRequest.Builder().
		setQueryString(queryStr).
		setName(name).
		setCSVFields(fields).
		setPageSize(0L).
		setSchema(schema).
		setTermAggregationsFromCSVField(100L, fields, risk ? "FRAUD_IND" : null).
		build();
		
		FVTResponse resp = getAnalysisSearchService().search(schema, req);

		try {
			result = getResult(resp, queryStr);

		} catch (UnsupportedEncodingException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.INTERNAL_SERVER_ERROR.value(), 1,
					e.getMessage());
			throw new RestException(err);
		}

		return new ResponseEntity(result, HttpStatus.OK);
	}

	/**
	 * Plain pass-through to esFacets. The true default for risk matters only to direct callers,
	 * since the /risk handler supplies its own value.
	 */
	public ResponseEntity<Map<String, ?>> esRisk(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "q", required = false) String queryStr,
			@RequestParam(value = "fields", required = false) String fields,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "scope", required = false) String scopeName,
			@RequestParam(value = "risk", required = false, defaultValue = "true") boolean risk)
			throws RestException {
		return esFacets(request, response, queryStr, fields, name, schema, scopeName,
				risk);
	}

	/**
	 * Handles /search when no fields parameter is sent; Spring picks the params={"fields"} mapping
	 * below whenever fields is present. A non-empty name is passed to RestUtils.getValidatedField
	 * as an Integer and its return value is discarded. Then schema chooses between the analysis
	 * count and the TAS search.
	 */
	@RequestMapping(value = "/search", method = RequestMethod.GET, produces = {
			"application/json", "application/vnd.sas.finance.transaction.statistics+json" })
	public ResponseEntity<Map<String, ?>> _search(HttpServletRequest request,
			@RequestParam(value = "q", required = false) String queryStr,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "scope", required = false) String scopeName,
			@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
			@RequestParam(value = "start", required = false, defaultValue = "0") long start,
			@RequestParam(value = "limit", required = false, defaultValue = "99") int limit)
			throws RestException {
		if (name != null && !name.isEmpty()) {
			RestUtils.getValidatedField("name", name, Integer.class);
		}

		if (schema != null && schema.equalsIgnoreCase(ESDB)) {
			return esSearch(request, queryStr, name, schema, scopeName, risk, start, limit);
		}

		return search(request, queryStr, name, schema, scopeName, risk, start, limit);
	}

	/**
	 * TAS search that returns the raw reply map. A missing or empty name gives 400 with code 9.
	 * getIndexName turns name into the type's table name and can itself throw 400 "name/id is not
	 * valid". Scope is passed as given, without the multi-org lookup that facets does. false is
	 * passed where facets passes risk, and start and limit go unused.
	 */
	public ResponseEntity<Map<String, ?>> search(HttpServletRequest request,
			@RequestParam(value = "q", required = false) String queryStr,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "scope", required = false) String scopeName,
			@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
			@RequestParam(value = "start", required = false, defaultValue = "0") long start,
			@RequestParam(value = "limit", required = false, defaultValue = "99") int limit)
			throws RestException {
		if (name != null && !name.isEmpty()) {
			Queries jsonBody = null;
			jsonBody = Queries.valueOf(jsonBody, queryStr, null,
					getIndexName(name), 
					schema,
					scopeName, false);
			Map<String, ?> value = null;
			try {
				// TAS client, URL and URI failures all become a 500 with code 1.
				value = super.getTASClient().search(jsonBody);
			} catch (TASClientException | MalformedURLException
					| URISyntaxException e) {
				com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
						HttpStatus.INTERNAL_SERVER_ERROR.value(), 1,
						e.getMessage());
				throw new RestException(err);
			}
			// A null reply is sent as an empty map with HTTP 200.
			if (value == null) {
				value = new HashMap<String, Object>();
			}
			return new ResponseEntity(value, HttpStatus.OK);
		} else {
			throw new RestException(new com.ralnoro.commons.rest.util.Error(
					HttpStatus.BAD_REQUEST.value(), 9,
					"name is required"));
		}
	}

	/**
	 * Handles /search with a fields parameter and returns a ResourceCollection of per-transaction
	 * field maps instead of a raw map. It applies the same name check and esdb routing as the
	 * mapping above.
	 */
	@RequestMapping(value = "/search", method = RequestMethod.GET,
	params={"fields"}, 
	produces = {
			"application/json", "application/vnd.sas.finance.transaction.statistics+json" })
	public ResponseEntity<ResourceCollection<Map<String, ?>>> _search(HttpServletRequest request,
            @RequestParam(value = "q", required = false) String queryStr,
            @RequestParam(value = "fields", required=false) String fields,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "scope", required = false) String scopeName,
			@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
			@RequestParam(value = "start", required = false, defaultValue = "0") long start,
			@RequestParam(value = "limit", required = false, defaultValue = "99") int limit)
			throws RestException {
		if (name != null && !name.isEmpty()) {
			RestUtils.getValidatedField("name", name, Integer.class);
		}

		if (schema != null && schema.equalsIgnoreCase(ESDB)) {
			return esSearch(request, queryStr, fields, name, schema, scopeName, risk, start, limit);
		}

		return search(request, queryStr,fields, name, schema, scopeName, risk, start, limit);
	}

	/**
	 * TAS list search. The query runs against the resolved type's table. The reply is wrapped in
	 * SearchResponse to pull up to limit unique keys, and only transactions of that one type are
	 * loaded. Example: name="12" and fields="AMT" search type 12's table, load the matching
	 * type-12 transactions, and return one map holding AMT for each.
	 */
	public ResponseEntity<ResourceCollection<Map<String, ?>>> search(HttpServletRequest request,
            @RequestParam(value = "q", required = false) String queryStr,
            @RequestParam(value = "fields", required=false) String fields,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "scope", required = false) String scopeName,
			@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
			@RequestParam(value = "start", required = false, defaultValue = "0") long start,
			@RequestParam(value = "limit", required = false, defaultValue = "99") int limit)
			throws RestException {
		List<Map<String, ?>> ret = new ArrayList<Map<String, ?>>();
		  
		  boolean includeUserVariables = true;
		  
		  
		if (name != null && !name.isEmpty()) {
			try {
				TypeModel typeModel = ApplicationInitializer.instance().initWeb().getTypeModel();
				TransactionTypeModel ttModel = typeModel.getTransactionTypeModel();
				// Long.valueOf throws NumberFormatException for a non-numeric name, and the catch
				// below does not cover it.
				TransactionType ttype = (TransactionType)ttModel.getByID(Long.valueOf(name));
				// An ID with no matching type gives 400 code 9. That RestException is not among
				// the caught types, so it leaves the method as thrown.
				if (ttype == null) {
					throw new RestException(new com.ralnoro.commons.rest.util.Error(
							HttpStatus.BAD_REQUEST.value(), 9,
							"name/id is not valid"));
				}
				TransactionModel txModel = typeModel.getTransactionModel();
				
				Queries jsonBody = null;
				jsonBody = Queries.valueOf(jsonBody, queryStr, fields, 
					ttype.getDbTableName(), 
					schema,
					scopeName, false);
				
				Map<String, ?> value = super.getTASClient().search(jsonBody);
				// A null or empty reply, or one that yields no keys, skips the load and returns an
				// empty collection with HTTP 200.
				if (value != null) {
					if (!value.isEmpty()) {
						SearchResponse resp = new SearchResponse(value);
						List<TransactionUniqueKey> uniqueKeys = resp.getTransactionUniqueKeys(limit);
						
						if (!uniqueKeys.isEmpty()) {
							String[] fieldArr = StringUtils.split(fields, ',');
							List<String> fieldList = Arrays.asList(fieldArr);
							// The one-element array limits the load to the type resolved from
							// name.
							List<Transaction> txns = txModel.getAll(fieldList, uniqueKeys, limit, includeUserVariables, new TransactionType[]{ttype});

							for (Transaction txn : txns) {
								Map<String,Object> fieldMap = includeUserVariables ?txn.getAllFields(fieldList) :  txn.getAllFixedFields();
								if (fieldMap != null)
									ret.add(fieldMap);
							}
						}
					}
				}
			} catch (TASClientException | MalformedURLException
					| URISyntaxException e) {
				// Same mapping as the raw search: TAS, URL and URI failures become a 500 with code
				// 1.
				com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
						HttpStatus.INTERNAL_SERVER_ERROR.value(), 1,
						e.getMessage());
				throw new RestException(err);
			}
			
			// As in the analysis variant, start is only echoed and the list size fills both size
			// arguments.
			ResourceCollection<Map<String, ?>> rc = new ResourceCollection(ret, start, ret.size(), (long)ret.size(), null, null, "transactions");

			return new ResponseEntity(rc, HttpStatus.OK);
			
			} else {
				throw new RestException(new com.ralnoro.commons.rest.util.Error(
						HttpStatus.BAD_REQUEST.value(), 9,
						"name is required"));
			}
		
	}

	/**
	 * Handles /facets with the same name check; esdb goes to esFacets, any other schema to the TAS
	 * facets.
	 */
	@RequestMapping(value = "/facets", method = RequestMethod.GET, produces = {
			"application/json", "application/vnd.sas.finance.transaction.statistics+json" })
	public ResponseEntity<Map<String, ?>> _facets(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "q", required = false) String queryStr,
			@RequestParam(value = "fields", required = false) String fields,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "scope", required = false) String scopeId,
			@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk)
			throws RestException {
		if (name != null && !name.isEmpty()) {
			RestUtils.getValidatedField("name", name, Integer.class);
		}

		if (schema != null && schema.equalsIgnoreCase(ESDB)) {
			return esFacets(request, response, queryStr, fields, name, schema, scopeId,
					risk);
		}

		return facets(request, response, queryStr, fields, name, schema, scopeId, risk);
	}

	/**
	 * TAS facets. A non-empty name is required. A given scope is read as an integer ID and
	 * resolved through the multi-org service. Unlike search, risk goes into the query. The
	 * string-to-string reply is returned as is, or as an empty map when it is null.
	 */
	public ResponseEntity<Map<String, ?>> facets(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "q", required = false) String queryStr,
			@RequestParam(value = "fields", required = false) String fields,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "scope", required = false) String scopeId,
			@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk)
			throws RestException {
		Map<String, String> value = null;
		if (name != null && !name.isEmpty()) {
			// Re-checked here as well, because fraud calls this method without going through a
			// dispatcher.
			RestUtils.getValidatedField("name", name, Integer.class);

			try {
				Queries jsonBody = null;
				String scopeKey = null;
				// A scope is validated and resolved only when given. The query below is built
				// with the resolved scope key, or a null scope when none resolves.
				if (scopeId != null) {
					Integer scopeIdParam = RestUtils.getValidatedField("scope", scopeId, Integer.class);
					MultiOrgNode multiOrgNode = super.getMultiOrgService().getMultiOrgNode(scopeIdParam);
					if (multiOrgNode != null) {
						scopeKey = multiOrgNode.getKey().trim();
					}
				}

				jsonBody = Queries.valueOf(jsonBody, queryStr, fields,
						getIndexName(name), schema,
						scopeKey, risk);
				value = super.getTASClient().facets(jsonBody);

			} catch (TASClientException | MalformedURLException
					| URISyntaxException e) {
				// TAS and URL errors use code 2 here, against code 1 in the search methods.
				com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
						HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
						e.getMessage());
				throw new RestException(err);
			} catch (ServiceException e) {
				// A ServiceException from any call in the try becomes a 400 with code 3.
				com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
						HttpStatus.BAD_REQUEST.value(), 3,
						e.getMessage());
				throw new RestException(err);
			}

			if (value == null) {
				value = new HashMap<String, String>();
			}
			return new ResponseEntity(value, HttpStatus.OK);
		} else {
			throw new RestException(new com.ralnoro.commons.rest.util.Error(
					HttpStatus.BAD_REQUEST.value(), 9,
					"name is required"));
		}
	}

	/**
	 * /fraud has no esdb branch, so every request goes to the TAS facets with the query narrowed
	 * by Queries.FRAUD_INDICATOR. Example: q="MCC:5411" becomes "MCC:5411 AND " followed by the
	 * indicator, and a missing or blank q becomes the indicator alone.
	 */
	@RequestMapping(value = "/fraud", method = RequestMethod.GET, produces = {
			"application/json", "application/vnd.sas.finance.transaction.statistics+json" })
	public ResponseEntity<Map<String, ?>> fraud(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "q", required = false) String queryStr,
			@RequestParam(value = "fields", required = false) String fields,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "scope", required = false) String scopeName,
			@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk)
			throws RestException {
		if (name != null && !name.isEmpty()) {
			// The trim is used only for the blank check; a non-blank query is joined as sent,
			// surrounding spaces included.
			if (queryStr != null && !queryStr.trim().isEmpty()) {
				queryStr += " AND " + Queries.FRAUD_INDICATOR;
			} else {
				queryStr = Queries.FRAUD_INDICATOR;
			}
			return facets(request, response, queryStr, fields, name, schema, scopeName,
					risk);
		} else {
			throw new RestException(new com.ralnoro.commons.rest.util.Error(
					HttpStatus.BAD_REQUEST.value(), 9,
					"name is required"));
		}
	}

	/**
	 * Plain pass-through to facets; the true default for risk matters only to direct callers.
	 */
	public ResponseEntity<Map<String, ?>> risk(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "q", required = false) String queryStr,
			@RequestParam(value = "fields", required = false) String fields,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "scope", required = false) String scopeName,
			@RequestParam(value = "risk", required = false, defaultValue = "true") boolean risk)
			throws RestException {
		return facets(request, response, queryStr, fields, name, schema, scopeName, risk);
	}

	/**
	 * Handles /risk. risk defaults to true here, but a caller may send risk=false and get ordinary
	 * facets. The esdb schema goes through esRisk to esFacets, and any other schema through risk
	 * to facets.
	 */
	@RequestMapping(value = "/risk", method = RequestMethod.GET, produces = {
			"application/json", "application/vnd.sas.finance.transaction.statistics+json" })
	public ResponseEntity<Map<String, ?>> _risk(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "q", required = false) String queryStr,
			@RequestParam(value = "fields", required = false) String fields,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "scope", required = false) String scopeName,
			@RequestParam(value = "risk", required = false, defaultValue = "true") boolean risk)
			throws RestException {
		if (name != null && !name.isEmpty()) {
			RestUtils.getValidatedField("name", name, Integer.class);
		}

		if (schema != null && schema.equalsIgnoreCase(ESDB)) {
			return esRisk(request, response, queryStr, fields, name, schema, scopeName,
					risk);
		}

		return risk(request, response, queryStr, fields, name, schema, scopeName, risk);
	}

	/**
	 * Null queryStr becomes "*" before encoding. UriUtils.encodeQuery then escapes it with the JVM
	 * default charset, so "amt:100 AND x" becomes the key "amt:100%20AND%20x". A null response or
	 * a null map gives an empty HashMap. The encoding exception is left to callers, which turn it
	 * into a 500.
	 */
	private Map<String, FieldValuesTreeNode> getResult(FVTResponse resp, String queryStr)
			throws UnsupportedEncodingException {
		Map<String, FieldValuesTreeNode> result = null;
		if (resp != null) {

			if (queryStr == null) {
				queryStr = "*";
			}

			result = resp.getMapResult(UriUtils.encodeQuery(queryStr, Charset.defaultCharset().name()));

		}

		if (result == null) {
			result = new HashMap<>();
		}
		return result;
	}

	/**
	 * Looks name up with getByIDString and returns that type's database table name, which the TAS
	 * queries use as their index. An unknown name gives 400 with code 9.
	 */
	private String getIndexName(String name) throws RestException {
		TransactionType transactionType = null;
		transactionType = (TransactionType) getTypeModel()
				.getTransactionTypeModel().getByIDString(name);

		if (transactionType == null) {
			throw new RestException(
					new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST
							.value(), 9,
							"name/id is not valid"));
		}

		return transactionType.getDbTableName();
	}

}
