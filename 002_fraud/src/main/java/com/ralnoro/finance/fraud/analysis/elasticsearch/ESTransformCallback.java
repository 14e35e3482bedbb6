/*
 * Converts each IndexableMap into an ESIndexableMap typed by its table name and placed in a
 * time-bucketed index. It updates the shared row bounds and passes each document, one at a time,
 * to the wrapped callback. flush only delegates to that callback. Rows without CMX_TRAN_ID are
 * logged and dropped.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.components.AbstractResultCallback;
import com.ralnoro.finance.fraud.analysis.components.ResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.data.model.RowBound;
import com.ralnoro.finance.fraud.analysis.data.model.RowBounds;
import com.ralnoro.finserv.common.model.domain.transactions.CMXSegment;

import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

//@formatter:on
public class ESTransformCallback extends AbstractResultCallback<IndexableMap> {
	private static final Logger trace = Logger
			.getLogger(ESTransformCallback.class);
	private final RowBounds rbs;
	private final ExploreConfigurable cfg;
	private final ResultCallback<IndexableMap> cb;
	/**
	 * Largest transaction id seen by this instance; it starts at 0, so only positive ids raise it.
	 */
	private long maxId = 0;

	public ESTransformCallback(RowBounds rbs, ExploreConfigurable cfg,
			ResultCallback<IndexableMap> bcb) {
		this.rbs = rbs;
		this.cfg = cfg;
		this.cb = bcb;
	}

	@Override
	public void callback(IndexableMap data) {
		transform(data);
	}

	@Override
	public void callback(List<IndexableMap> dataList) {
		for (IndexableMap data : dataList) {
			transform(data);
		}
	}

	public void transform(IndexableMap data) {

		// convert the data to es data
		final Number id =  (Number)data.remove(CMXSegment.CMX_TRAN_ID.name());
		if(id == null)
		{
			trace.error(CMXSegment.CMX_TRAN_ID.name() + " is null for "+data);
			return;
		}
		long lid = id.longValue();
		maxId = lid > maxId ? lid : maxId;
		ESIndexableMap esData = new ESIndexableMap(data);
		final String tableName = esData.getTableName();
		esData.type(tableName);
		final DateTime startCmxCreateTimestamp = esData
				.getDateTime(CMXSegment.CMX_CREATE_TIMESTAMP.name());
		
		// ENDTS is removed from the document; Joda treats a null instant as now. Each row
		// overwrites the end execution time, so the last row processed sets it.
		final DateTime endCmxCreateTimestamp = new DateTime(esData
				.remove("ENDTS"));
		rbs.setEndExecutionTime(endCmxCreateTimestamp);

		Object storedId = esData.remove("_ID");
		esData.id(String.valueOf(storedId));

		// Unlike ESResultCallback, a table without a bound is tolerated: the total still rises,
		// but max values and last execution time are skipped.
		final RowBound rowBound = rbs.get(tableName);
		rbs.incrementTotal();
		if (rowBound != null) {
			rowBound.setMaxValues(startCmxCreateTimestamp, lid);
			rbs.setMaxLastExecutionTime(rowBound.getLastExecutionTime());
		}
		// Uses the start timestamp, not ENDTS, to choose the time bucket.
		esData.index(this.getIndexName(startCmxCreateTimestamp));
		cb.callback(esData);
	}

	/**
	 * Same scheme as ESResultCallback: the configured name, a dash, and the floored timestamp as
	 * year.month.day.HHmmss.
	 */
	private String getIndexName(DateTime dt) {
		StringBuilder ret = new StringBuilder();
		ret.append(cfg.getIndexName());
		ret.append("-");
		ret.append(rbs
				.getDateTimeFloor(dt, cfg.getTimeSeriesISOPeriodAsPeriod())
				.toString(DateTimeFormat.forPattern("YYYY.MM.dd.HHmmss")));

		return ret.toString();
	}

	@Override
	public void flush() {
		cb.flush();
	}

}
