/*
 * Serves the TASDB_0 analysis requests by resolving name to a transaction type, packing the query
 * into a Queries map with the type's table name as index, and calling TASClient. searchHits
 * returns the client's result as is, search turns it into transaction keys and reads the rows, and
 * facets also resolves an optional scope node to its key. Bad input is answered with a 400
 * carrying code 9, client failures with a 500 carrying the exception's message, code 1 for
 * searches and 2 for facets.
 */
package com.ralnoro.finserv.rest.controller.analysis;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.transactions.Transaction;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;
import com.ralnoro.finserv.common.tas.TASClientException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.rest.controller.RestController;
import com.ralnoro.finserv.rest.representations.Queries;
import com.ralnoro.finserv.rest.response.SearchResponse;
import com.ralnoro.finserv.rest.utils.RestUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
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

/**
 * The transactions of schema "TASDB_0": asked of the transaction analysis server, on the index of
 * the transaction type whose id is the name; rows are then read from the transaction tables.
 */
public class NativeTransactionsController extends RestController implements IAnalysisController {

	public NativeTransactionsController(Map<String, IAnalysisController> delegator) {
		// Only the exact key TASDB_0 is registered.
		delegator.put("TASDB_0", this);
	}

	private static RestException nameRequired() {
		// Same status, code and message as the empty-name case of getTransactionType, so facets
		// can check name first.
		return new RestException(new Error(HttpStatus.BAD_REQUEST.value(), 9, "name is required"));
	}

	/** The table of the transaction type of that id; an unknown id is a 400 with code 9. */
	private TransactionType getTransactionType(String name) throws RestException {
		// A null or empty name skips the lookup; otherwise the string is looked up as the type's
		// id.
		TransactionType transactionType = name == null || name.isEmpty() ? null
				: (TransactionType) getTypeModel().getTransactionTypeModel().getByIDString(name);
		if (transactionType == null) {
			throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), 9, name == null || name.isEmpty() ? "name is required" : "name/id is not valid"));
		}
		return transactionType;
	}

	private static RestException failed(int code, Exception e) {
		// The code tells the caller which client call failed.
		return new RestException(new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), code, e.getMessage()));
	}

	/** The stored fields of the documents of each query. */
	@Override
	public ResponseEntity<Map<String, ?>> searchHits(HttpServletRequest request, String queryStr, String name, String schema,
			String scopeName, boolean risk, long start, int limit, Long tsOffset, String tsPeriod) throws RestException {
		// fields is null and risk false here, and scopeName is passed as given, without the node
		// lookup facets does.
		Queries queries = Queries.valueOf(null, queryStr, null, getTransactionType(name).getDbTableName(), schema, scopeName, false);
		Map<String, ?> value;
		try {
			value = getTASClient().search(queries);
		} catch (TASClientException | MalformedURLException | URISyntaxException e) {
			// The three failure kinds collapse into one 500 with code 1.
			throw failed(1, e);
		}
		// A null client result becomes an empty map.
		return new ResponseEntity<Map<String, ?>>(value == null ? new HashMap<String, Object>() : value, HttpStatus.OK);
	}

	/** The fields of the first limit transactions found, read from the transaction table. */
	@Override
	public ResponseEntity<ResourceCollection<Map<String, ?>>> search(HttpServletRequest request, String queryStr, String fields,
			String name, String schema, String scopeName, boolean risk, long start, int limit, Long tsOffset, String tsPeriod)
			throws RestException {
		List<Map<String, ?>> ret = new ArrayList<Map<String, ?>>();
		TransactionType ttype = getTransactionType(name);
		try {
			// the keys of the documents found; their fields come from the table
			Map<String, ?> value = getTASClient().search(Queries.valueOf(null, queryStr, null, ttype.getDbTableName(), schema, scopeName, false));
			// A null client result gives no keys, so no rows are read; otherwise SearchResponse
			// takes at most limit keys.
			List<TransactionUniqueKey> uniqueKeys = value == null ? new ArrayList<TransactionUniqueKey>()
					: new SearchResponse(value).getTransactionUniqueKeys(limit);
			if (!uniqueKeys.isEmpty()) {
				List<String> fieldList = Arrays.asList(StringUtils.split(fields, ','));
				// Rows are read only from the one resolved type.
				for (Transaction txn : getTypeModel().getTransactionModel().getAll(fieldList, uniqueKeys, limit, true, ttype)) {
					Map<String, Object> fieldMap = txn.getAllFields(fieldList);
					if (fieldMap != null) {
						ret.add(fieldMap);
					}
				}
			}
		} catch (TASClientException | MalformedURLException | URISyntaxException e) {
			throw failed(1, e);
		}
		// Count and total are both this page's size.
		return new ResponseEntity<ResourceCollection<Map<String, ?>>>(
				new ResourceCollection<Map<String, ?>>(ret, start, ret.size(), (long) ret.size(), null, null, "transactions"), HttpStatus.OK);
	}

	/**
	 * The counts of each value of the fields, within the scope (the multi-org node of that id),
	 * and with risk the fraud ones among them.
	 */
	@Override
	public ResponseEntity<Map<String, ?>> facets(HttpServletRequest request, HttpServletResponse response, String queryStr,
			String fields, String name, String schema, String scopeId, boolean risk, int limit, Long tsOffset, String tsPeriod)
			throws RestException {
		if (name == null || name.isEmpty()) {
			throw nameRequired();
		}
		// Only the call's handling of name matters; its Integer result is discarded.
		RestUtils.getValidatedField("name", name, Integer.class);
		String scopeKey = null;
		// With no scopeId the scope stays null; a given one must name an existing node.
		if (scopeId != null) {
			MultiOrgNode node = getMultiOrgService().getMultiOrgNode(RestUtils.getValidatedField("scope", scopeId, Integer.class));
			if (node == null) {
				throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), 9, "scope/id is not valid"));
			}
			// The node's trimmed key, not its id, is what the client receives as scope; e.g. key
			// "BU01  " is sent as "BU01".
			scopeKey = node.getKey().trim();
		}
		Map<String, String> value;
		try {
			// The type is resolved only here, after the scope, so an unknown scope is reported
			// before an unknown type id; risk goes into the map as "true" or "false".
			value = getTASClient().facets(Queries.valueOf(null, queryStr, fields, getTransactionType(name).getDbTableName(), schema, scopeKey, risk));
		} catch (TASClientException | MalformedURLException | URISyntaxException e) {
			throw failed(2, e);
		}
		// Same empty-map fallback as searchHits.
		return new ResponseEntity<Map<String, ?>>(value == null ? new HashMap<String, String>() : value, HttpStatus.OK);
	}
}
