/*
 * Turns an Elasticsearch JSON reply into an FVTResponse built around a field-values tree. parse
 * reads the tokens once and remembers the most recent field name. An integer under "count" sets
 * the root total, and a "hits" object becomes a page whose hits are added to the root as items. An
 * "aggregations" or "aggs" object is parsed against the request's aggregation definitions into one
 * field node per bucket aggregation, each with one child per terms bucket. Both constructors build
 * the alias map, which getHits uses to name the two parts of a split hit id.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.parsers;

import com.ralnoro.finserv.common.analysis.data.api.json.parsers.ResponseJsonParser;
import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNode;
import com.ralnoro.finserv.common.analysis.data.model.RootFieldValuesTreeNode;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.TermsBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.search.Hit;
import com.ralnoro.finserv.common.analysis.data.model.search.HitsPage;
import com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket.BucketAggregationJson;
import com.ralnoro.finserv.creditfraud.common.util.Constants;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

public final class FVTResponseJsonParser extends ResponseJsonParser<FVTResponse> {
	
	private static final String SCROLL_ID = "_scroll_id";
	private static final String HITS = "hits";
	private static final String AGGREGATIONS = "aggregations";
	private static final String AGGS = "aggs";
	/**
	 * May be null; the aggregation branch in parse is then skipped.
	 */
	private final SearchRequest request;
	/**
	 * String.split takes a regular expression, and an unescaped "|" would be treated as
	 * alternation rather than the literal separator.
	 */
	private static final String ID_ESC_SEPARATOR = "\\|"; // This is an escape sequence
	private static final String ID_SEPARATOR = "|";
	private static final Object COUNT;
	private Map<String, String> aliasMap = null;

	static {
		COUNT = "count";
	}

	public FVTResponseJsonParser(FVTSearchRequest request) {
		this.request = request;
		initAliases();
	}

	public FVTResponseJsonParser(SearchRequest request) {
		this.request = request;
		initAliases();
	}

	/**
	 * getHits looks up only _pid and _sid; if either entry were missing, the raw key would be used
	 * instead.
	 */
	private void initAliases() {
		aliasMap = new HashMap<>();
		aliasMap.put("_id", "CMX_TRAN_ID");
		aliasMap.put("_pid", "CMX_TRAN_ID");
		aliasMap.put("_sid", "RQO_PROC_UTC_DATETIME");
	}

	@Override
	public FVTResponse parse(JsonParser jp) throws IOException {
		RootFieldValuesTreeNode root = new RootFieldValuesTreeNode();
		FieldValuesTreeNode parent = root;
		// Holds the name of the last FIELD_NAME token, so each later value or object is matched
		// against it.
		String fieldName = null;
		while (jp.hasCurrentToken()) {
			switch (jp.getCurrentToken()) {
			case FIELD_NAME:
				fieldName = jp.getCurrentName();
				break;

			case VALUE_NUMBER_INT:
				// An integer field named "count" seen by this loop, such as {"count": 42}, sets
				// the root total to 42.
				if (COUNT.equals(fieldName)) {
					root.setTotal(jp.getIntValue());
				}
				break;

			case START_OBJECT:
				if (HITS.equals(fieldName)) {
					HitsPage hitsPage = HitsJsonParser.parse(jp);
					getHits(hitsPage, root);
					long total = hitsPage.getTotalHits();
					// This overwrites the count that getHits set from the page size. With 500
					// total hits and a page of 10, getHits sets 10 and then this line sets 500.
					// Totals beyond the int range are truncated by intValue.
					root.setCount(new Long(total).intValue());
					break;
				}
				// Both key spellings are accepted. The aggregation definitions come from the
				// request, so the request is required here.
				if ((request != null) && (AGGREGATIONS.equals(fieldName) || AGGS.equals(fieldName))) {
					Map<String, Aggregation.Result> aggregations = BucketAggregationJson
							.parseAggregations(request.getAggregations(), jp);
					// The root size counts every top-level aggregation, including results that are
					// not bucket results.
					root.setSize(aggregations.size());
					int count = 0;
					for (Map.Entry<String, Aggregation.Result> entry : aggregations.entrySet()) {
						if (entry.getValue() instanceof BucketAggregation.Result) {
							BucketAggregation.Result bucketResult = (BucketAggregation.Result) entry.getValue();
							count += bucketResult.getOtherCount();
							// Field nodes always hang directly off the root, and each is named by
							// its aggregation key.
							FieldValuesTreeNode fNode = new FieldValuesTreeNode(entry.getKey(), parent);
							List<BucketAggregation.Bucket> buckets = bucketResult.getBuckets();
							// A field node's size is its number of buckets, while a value node's
							// size is that bucket's hit count.
							fNode.setSize(buckets.size());
							for (BucketAggregation.Bucket bucket : buckets) {
								if (bucket instanceof TermsBucketAggregation.Bucket) {
									TermsBucketAggregation.Bucket termsBucketResult = (TermsBucketAggregation.Bucket) bucket;
									FieldValuesTreeNode vNode = new FieldValuesTreeNode(
											termsBucketResult.getTerm().toString(), fNode);
									vNode.setSize(new Long(termsBucketResult.getHitCount()).intValue());
									count += vNode.getSize();
									Map<String, Aggregation.Result> subAggregations = bucket.getSubAggregations();
									// Only one nested level is read. For example, a bucket "A"
									// with 120 hits and fraud-indicator sub-bucket hits of 7 gets
									// size 120 and subSize 7.
									for (Map.Entry<String, Aggregation.Result> subEntry : subAggregations.entrySet()) {
										if (subEntry.getValue() instanceof BucketAggregation.Result) {
											BucketAggregation.Result subBucketResult = (BucketAggregation.Result) subEntry
													.getValue();
											List<BucketAggregation.Bucket> subBuckets = subBucketResult.getBuckets();
											for (BucketAggregation.Bucket subBucket : subBuckets) {
												if (subBucket instanceof TermsBucketAggregation.Bucket) {
													TermsBucketAggregation.Bucket termsSubBucketResult = (TermsBucketAggregation.Bucket) subBucket;
													// Only the sub-bucket whose term is the fraud
													// indicator's value sets the value node's subSize.
													// Other sub-buckets are ignored.
													if (Constants.FRAUD_INDICATOR_VALUE.equals(termsSubBucketResult.getTerm())) {
														vNode.setSubSize(new Long(termsSubBucketResult.getHitCount()).intValue());
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				break;

			default:
				break;
			}
			// The loop advances after every token and stops once the parser has no current token.
			jp.nextToken();
		}
		return new FVTResponse(root);
	}

	/**
	 * Sets the parent's count to the page's total hits, then replaces it with the number of hits
	 * returned when the page is not empty. Each hit becomes one insertion-ordered map added as an
	 * item.
	 */
	private void getHits(HitsPage page, RootFieldValuesTreeNode parent) {
		List<Hit> hits = page.getHits();
		parent.setCount(new Long(page.getTotalHits()).intValue());
		if (!hits.isEmpty()) {
			parent.setCount(hits.size());
			for (Hit hit : hits) {
				String id = hit.getId();
				Map<String, String> item = new LinkedHashMap<>();
				if (id.indexOf(ID_SEPARATOR) >= 0) {
					// The limit of 2 splits only at the first separator, so "A|B|C" yields "A"
					// under the primary key and "B|C" under the secondary key.
					String[] primaryAndSecondaryId = id.split(ID_ESC_SEPARATOR, 2);
					String primaryKey = aliasMap.get("_pid");
					primaryKey = (primaryKey == null) ? "_pid" : primaryKey;
					String secondaryKey = aliasMap.get("_sid");
					secondaryKey = (secondaryKey == null) ? "_sid" : secondaryKey;
					item.put(primaryKey, primaryAndSecondaryId[0]);
					item.put(secondaryKey, primaryAndSecondaryId[1]);
				} else {
					// Ids without the separator are stored under the literal "_id" key, not its
					// alias.
					item.put("_id", id);
				}
				parent.addItem(item);
			}
		}
	}

}
