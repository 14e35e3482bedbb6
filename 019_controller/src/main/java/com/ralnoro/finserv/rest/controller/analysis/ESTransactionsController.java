/*
 * Serves the esdb analysis requests by building an FVTSearchRequest for the query and its time
 * window and sending it to AnalysisSearchService. searchHits counts matches, facets asks for term
 * aggregations with no hits, and search takes the matched transaction keys and reads the requested
 * fields from the transaction model. The constructor registers the instance in the caller's
 * delegator map, which is how requests reach it.
 */
package com.ralnoro.finserv.rest.controller.analysis;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNode;
import com.ralnoro.finserv.common.analysis.data.model.datetime.DateTimeUtils;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.transactions.Transaction;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;
import com.ralnoro.finserv.rest.controller.RestController;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.util.UriUtils;

/**
 * The transactions of schema "esdb": searched in the Elasticsearch (explore) cluster, within the
 * time window of CMX_CREATE_TIMESTAMP that tsoffset and tsperiod give; rows are then read from
 * the transaction tables.
 */
public class ESTransactionsController extends RestController implements IAnalysisController {
	/**
	 * Every request is bounded on this field.
	 */
	private static final String TIME_FIELD = "CMX_CREATE_TIMESTAMP";

	public ESTransactionsController(Map<String, IAnalysisController> delegator) {
		// Registered under both spellings because map keys are case-sensitive.
		delegator.put("esdb", this);
		delegator.put("ESDB", this);
	}

	private static FVTSearchRequest.Builder request(String queryStr, String name, String schema, Long tsOffset,
			String tsPeriod) {
		// The window's end is derived from tsOffset and its start from that end and tsPeriod; both
		// are computed even when tsOffset is null.
		DateTime end = DateTimeUtils.getEndDt(tsOffset);
		// The end is passed as the query's upper bound only when tsOffset is given, otherwise
		// null, while setTimeOffset still receives the computed end.
		return new FVTSearchRequest.Builder()
				.setQueryString(queryStr, TIME_FIELD, DateTimeUtils.getStartDt(end, tsPeriod), tsOffset == null ? null : end)
				.setTimeOffset(end).setTimePeriod(tsPeriod).setSchema(schema).setName(name);
	}

	/** The response's tree under the query (as a URI encodes it), never null. */
	private static Map<String, FieldValuesTreeNode> getResult(FVTResponse resp, String queryStr) {
		// The response map is keyed by the URI-encoded query in the platform charset, with "*"
		// standing for a null query; e.g. "a b" is looked up as "a%20b".
		Map<String, FieldValuesTreeNode> result = resp == null ? null
				: resp.getMapResult(UriUtils.encodeQuery(queryStr == null ? "*" : queryStr, Charset.defaultCharset().name()));
		return result == null ? new HashMap<String, FieldValuesTreeNode>() : result;
	}

	/** The count of the query's documents, and their keys. */
	@Override
	public ResponseEntity<Map<String, ?>> searchHits(HttpServletRequest request, String queryStr, String name, String schema,
			String scopeName, boolean risk, long start, int limit, Long tsOffset, String tsPeriod) throws RestException {
		// Only CMX_TRAN_ID is requested, since a count needs no other field.
		FVTSearchRequest req = request(queryStr, name, schema, tsOffset, tsPeriod).setCSVFields("CMX_TRAN_ID").build();
		return new ResponseEntity<Map<String, ?>>(getResult(getAnalysisSearchService().count(schema, req), queryStr), HttpStatus.OK);
	}

	/** The fields of the first limit transactions found, read from the transaction tables. */
	@Override
	public ResponseEntity<ResourceCollection<Map<String, ?>>> search(HttpServletRequest request, String queryStr, String fields,
			String name, String schema, String scopeName, boolean risk, long start, int limit, Long tsOffset, String tsPeriod)
			throws RestException {
		List<Map<String, ?>> ret = new ArrayList<Map<String, ?>>();
		FVTSearchRequest req = request(queryStr, name, schema, tsOffset, tsPeriod).setCSVFields(fields).setPageSize(limit).build();
		// At most limit keys are taken from the search result.
		List<TransactionUniqueKey> uniqueKeys = getAnalysisSearchService().search(schema, req).getTransactionUniqueKeys(limit);
		if (!uniqueKeys.isEmpty()) {
			// Rows are read only from the transaction types that match stock=true.
			List<TransactionType> ttypes = getTypeModel().getTransactionTypeModel().find("stock=true");
			// commons-lang split drops empty tokens, so "A,,B" becomes [A, B].
			List<String> fieldList = Arrays.asList(StringUtils.split(fields, ','));
			for (Transaction txn : getTypeModel().getTransactionModel().getAll(fieldList, uniqueKeys, limit, true,
					ttypes.toArray(new TransactionType[0]))) {
				Map<String, Object> fieldMap = txn.getAllFields(fieldList);
				// Transactions that yield no field map are skipped, so fewer rows than keys can
				// come back.
				if (fieldMap != null) {
					ret.add(fieldMap);
				}
			}
		}
		// Both the count and the total are this page's size; start is echoed back unchanged.
		return new ResponseEntity<ResourceCollection<Map<String, ?>>>(
				new ResourceCollection<Map<String, ?>>(ret, start, ret.size(), (long) ret.size(), null, null, "transactions"), HttpStatus.OK);
	}

	/** The counts of each value of the fields, and with risk the fraud ones among them. */
	@Override
	public ResponseEntity<Map<String, ?>> facets(HttpServletRequest request, HttpServletResponse response, String queryStr,
			String fields, String name, String schema, String scopeId, boolean risk, int limit, Long tsOffset, String tsPeriod)
			throws RestException {
		// Page size 0 asks for aggregations only; limit and the field list go to the term
		// aggregations, with FRAUD_IND added when risk is set and null otherwise.
		FVTSearchRequest req = request(queryStr, name, schema, tsOffset, tsPeriod).setCSVFields(fields).setPageSize(0L)
				.setTermAggregationsFromCSVField(limit, fields, risk ? "FRAUD_IND" : null).build();
		return new ResponseEntity<Map<String, ?>>(getResult(getAnalysisSearchService().search(schema, req), queryStr), HttpStatus.OK);
	}
}
