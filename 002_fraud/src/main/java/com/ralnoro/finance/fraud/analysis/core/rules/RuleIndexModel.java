/*
 * Tracks the time-bucketed Elasticsearch indices that hold rule metrics and replays their stored
 * documents into runtime rules. init reads the existing indices and per-type source documents from
 * the configured index and picks the newest bucket; loadAll then pushes those documents into the
 * active RuntimeRules and discards them. isNew decides whether an incoming concrete index starts a
 * new bucket, using an accumulation mode fixed at construction from the retention and series
 * periods. Names queued for purging are dropped from the tracked set when purgeIndices hands them
 * out.
 */
package com.ralnoro.finance.fraud.analysis.core.rules;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.ralnoro.finance.fraud.analysis.components.PurgeableIndex;
import com.ralnoro.finance.fraud.analysis.data.model.RowBounds;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexableMap;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.SimpleIndexSession;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRule;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRuleModel;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;

public class RuleIndexModel implements PurgeableIndex<String>{

	enum AccumulatorOperationType {
		EQUATE, SUM, TIME
	};

	private static final Logger trace = Logger.getLogger(RuleIndexModel.class);
	private final RuleIndexConfig cfg;
	/**
	 * Sorted, so last() is the greatest name; with the fixed-width timestamp suffix that is the
	 * newest index.
	 */
	private final TreeSet<String> ruleIndices;
	private final IndexSessionFactory factory;
	/**
	 * Per-type source documents loaded by init and emptied by loadAll.
	 */
	private Multimap<String, Map<String, Object>> sourcesByType;
	private String currentAccumulatorBucket;
	/**
	 * Used only for getDateTimeFloor, to round timestamps down to the retention period.
	 */
	private final RowBounds rbs;
	private final AccumulatorOperationType accumOpType;

	/**
	 * Concurrent queue for names to purge, while ruleIndices itself is a plain TreeSet.
	 */
	private final ConcurrentLinkedQueue<String> purgeIndices;
	@Inject
	public RuleIndexModel(RuleIndexConfig cfg, IndexSessionFactory factory) {
		this.cfg = cfg;
		this.factory = factory;
		this.ruleIndices = new TreeSet<>();
		this.rbs = new RowBounds();// empty is ok.
		this.sourcesByType = LinkedListMultimap.create();
		this.accumOpType = this.inferAccumOpType();
		this.purgeIndices = new ConcurrentLinkedQueue<>();
	}

	/**
	 * Returns false only when no Elasticsearch node is reachable; any other failure is logged and
	 * still returns true, leaving whatever was loaded before it.
	 */
	public boolean init() {
		boolean isNodeAvailable =true;
		String idxName = cfg.getIndexName();
		try (SimpleIndexSession<ESIndexableMap, Serializable> sess = factory
				.openSimpleReadSession(null, idxName, ESIndexableMap.class)) {
			IndexResource<ESIndexableMap, Serializable> ir = sess
					.getReadOnlyIndexResource(null, idxName,
							ESIndexableMap.class);
			// SAFE IF Readable resource which it should be in package
			ESReadableIndexResource<ESIndexableMap, Serializable> xir = (ESReadableIndexResource<ESIndexableMap, Serializable>) ir
					.open();
			SortedSet<String> indices = xir.getIndices();

			// populate indices with anything we find
			if (indices != null) {
				if (!indices.isEmpty()) {
					this.ruleIndices.addAll(indices);
					// The current bucket is the newest index name floored to the retention period.
					currentAccumulatorBucket = getRuleIndexName(ruleIndices
							.last());
				}
			}

			sourcesByType = xir.getSourcesByType(idxName);

		}catch(NoNodeAvailableException e){
			isNodeAvailable = false;
			trace.warn(e.getLocalizedMessage());
		} catch (Exception e) {
			trace.error(e.getLocalizedMessage(), e);
		}
		return isNodeAvailable;
	}

	public void addPurgeIndices(Collection<String> indices){
		this.purgeIndices.addAll(indices);
	}
	@Override
	public Collection<String> purgeIndices() {
		if( this.purgeIndices.isEmpty()){
			return Collections.emptyList();
		}
		// Takes a snapshot, then removes exactly those names from the queue and the tracked set;
		// names added after the snapshot stay queued for the next call.
		List<String> values = Arrays.asList(this.purgeIndices.toArray(new String[0]));

		this.purgeIndices.removeAll(values);
		this.ruleIndices.removeAll(values);
		return values;
	}

	public String getCurrentAccumulatorBucket() {
		return currentAccumulatorBucket;
	}

	private String getRuleIndexName(String concreteIndex) {
		// Expects a name of the form <indexName>-YYYY.MM.dd.HHmmss; the suffix is parsed and then
		// floored, so several concrete indices within one retention period map to the same bucket
		// name.
		String dtStr = concreteIndex.substring((this.cfg.getIndexName() + "-")
				.length());
		DateTime dt = DateTime.parse(dtStr,
				DateTimeFormat.forPattern("YYYY.MM.dd.HHmmss"));
		return getRuleIndexName(dt);
	}

	private String getRuleIndexName(DateTime dt) {
		StringBuilder ret = new StringBuilder();
		ret.append(this.cfg.getIndexName());
		ret.append("-");
		ret.append(this.rbs
				.getDateTimeFloor(dt,
						this.cfg.getTimeSeriesRetentionISOPeriodAsPeriod())
				.toString(DateTimeFormat.forPattern("YYYY.MM.dd.HHmmss")));
		return ret.toString();
	}

	TreeSet<String> getRuleIndices() {
		return ruleIndices;
	}

	public boolean addIndexName(String concreteIndexName) {
		return this.ruleIndices.add(concreteIndexName);
	}

	public boolean isEquateAccumOpType() {
		return accumOpType == AccumulatorOperationType.EQUATE;
	}

	public boolean isSumAccumOpType() {
		return accumOpType == AccumulatorOperationType.SUM;
	}

	public boolean isTimeAccumOpType() {
		return accumOpType == AccumulatorOperationType.TIME;
	}

	public AccumulatorOperationType getAccumOpType() {
		return accumOpType;
	}

	/**
	 * Example: series PT1H with retention PT1H gives EQUATE, with retention P1D gives TIME; no
	 * retention or a zero one gives SUM. The strings are compared, so P7D and P1W count as
	 * different.
	 */
	private AccumulatorOperationType inferAccumOpType() {
		if (this.cfg.getTimeSeriesRetentionISOPeriodAsPeriod() != null) {
			if (this.cfg.getTimeSeriesRetentionISOPeriodAsPeriod().equals(
					Period.ZERO)) {
				return AccumulatorOperationType.SUM;
			}
			if (this.cfg.getTimeSeriesISOPeriod().equalsIgnoreCase(
					this.cfg.getTimeSeriesRetentionISOPeriod())) {
				return AccumulatorOperationType.EQUATE;
			} else {
				return AccumulatorOperationType.TIME;
			}
		} else {
			return AccumulatorOperationType.SUM;
		}
	}

	/**
	 * EQUATE and SUM treat each unseen concrete name as new; TIME only counts a move to a later
	 * bucket, taken from the current time or from the name depending on config.
	 */
	public boolean isNew(String concreteIndexName) {
		boolean isNew = false;
		if (this.accumOpType == AccumulatorOperationType.EQUATE
				|| this.accumOpType == AccumulatorOperationType.SUM) {
			isNew = addIndexName(concreteIndexName);
		} else {
			String ruleIdxName = null;
			if (this.cfg.isAccumulatorsByCurrentTimestamp()) {
				ruleIdxName = getRuleIndexName(DateTime.now());
			} else {
				ruleIdxName = getRuleIndexName(concreteIndexName);
			}
			// The fixed-width timestamp makes string order match time order; an earlier or equal
			// bucket is not new and leaves the current one as it is.
			if (currentAccumulatorBucket == null
					|| ruleIdxName != null
					&& ruleIdxName.compareTo(currentAccumulatorBucket) > 0) {
				currentAccumulatorBucket = ruleIdxName;
				isNew = true;
			}
		}
		return isNew;
	}

	/**
	 * Iterate over all indices and their data and update the RuntimeRule(s)
	 * accumulator and rolling bucket(s) stats.
	 *
	 * @param model
	 *            the RuntimeRuleModel whose active rules are updated.
	 */
	public void loadAll(RuntimeRuleModel model) {
		for (String sid : sourcesByType.keySet()) {
			Collection<Map<String, Object>> sourceDataList = sourcesByType
					.get(sid);
			for (Map<String, Object> sourceData : sourceDataList) {
				Object rbId = sourceData.get("RUL_BUILD_ID");
				if (rbId == null) {
					trace.warn("RUL_BUILD_ID is null for: " + sid);
					continue;
				}
				Integer buildId = Integer.valueOf(String.valueOf(sourceData
						.get("RUL_BUILD_ID")));
				// A non-numeric id makes valueOf throw, which ends the loop before sourcesByType
				// is cleared.
				Long rid = Long.valueOf(String.valueOf(sourceData.get("_id")));
				String idxName = String.valueOf(sourceData.get("_index"));
				RuntimeRule activeRtRule = model.getActiveRtRule(rid, buildId);
				if (activeRtRule != null) {
					updateRuleWithSourceData(sourceData, idxName,activeRtRule);
				}
			}
		}
		// Clearing makes a second call do nothing until init loads sources again.
		sourcesByType.clear();
	}

	private void updateRuleWithSourceData(
			Map<String, Object> sourceData, String idxName, RuntimeRule activeRtRule) {
		// A metric missing from the document is passed on as null.
		for (RuntimeRule.RuleMetricType type : RuntimeRule.RuleMetricType.values()) {
			Object value = sourceData.get(type.name());
			if (!type.isAccumulator()) {
				activeRtRule.addRollingBucketStat(idxName,
						this.cfg.getTimeSeriesRetentionMinToKeep(), value,
						type.name());
			} else {
				// Accumulators come only from the newest tracked index, while rolling stats come
				// from every index; last() throws if ruleIndices is empty.
				if (idxName.equalsIgnoreCase(ruleIndices.last())) {
					activeRtRule.addAndGetAccumStat(value, type.name());
				}
			}

		}

	}

}
