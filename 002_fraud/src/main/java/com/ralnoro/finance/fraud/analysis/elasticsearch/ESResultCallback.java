/*
 * Turns batches of IndexableMap rows into ESIndexableMap documents held in memory, updating shared
 * row bounds for each one. Each document gets the configured type, its stored _ID as the document
 * id and a time-bucketed index name. flush persists the row bounds as pretty-printed JSON to the
 * state file, and getResult returns a copy of everything gathered so far.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.components.AbstractResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.data.model.RowBound;
import com.ralnoro.finance.fraud.analysis.data.model.RowBounds;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.elasticsearch.common.joda.FormatDateTimeFormatter;
import org.elasticsearch.common.joda.Joda;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

//@formatter:on
public class ESResultCallback extends AbstractResultCallback<IndexableMap> {
	private static final Logger trace = Logger
			.getLogger(ESResultCallback.class);
	/**
	 * Grows across every callback call; nothing in this class clears it.
	 */
	private final List<ESIndexableMap> result = new ArrayList<ESIndexableMap>();
	private final File file;
	private final RowBounds rbs;
	private final FormatDateTimeFormatter formatter;
	private final ElasticsearchConfiguration cfg;

	public ESResultCallback(File stateFile, RowBounds rbs,
			ElasticsearchConfiguration cfg) {
		this.file = stateFile;
		this.rbs = rbs;
		this.cfg = cfg;
		this.formatter = Joda.forPattern("dateOptionalTime");

	}

	@Override
	public void callback(IndexableMap data) {
		// Wraps the single row so both entry points share the batch logic.
		callback(Arrays.asList(data));
	}

	@Override
	public void callback(List<IndexableMap> dataList) {
		int oldEvents = 0;
		// Tables seen in this batch, so each table's subtotal is reset and its counter bumped once
		// per call. A batch with rows from A, A, B gives A a subtotal of 2 and B a subtotal of 1,
		// and each counter goes up by one.
		Set<String> observedTable = new HashSet<String>();
		for (IndexableMap data : dataList) {
			ESIndexableMap esData = new ESIndexableMap(data);
			esData.type(cfg.getType());
			final String tableName = esData.getTableName();

			final DateTime ts = esData
					.getDateTime("CMX_CREATE_TIMESTAMP");

			// _ID and CMX_TRAN_ID are removed so they are not indexed as source fields; a missing
			// _ID gives the id "null".
			Object storedId = esData.remove("_ID");
			esData.id(String.valueOf(storedId));
			// CMX_TRAN_ID must hold a Long; any other type fails the cast, and a null fails on
			// unboxing.
			long id = (Long) esData.remove("CMX_TRAN_ID");
			// rbs must already hold a bound for every table name that arrives, since rowBound is
			// used without a null check.
			final RowBound rowBound = rbs.get(tableName);
			if (!observedTable.contains(tableName)) {
				observedTable.add(tableName);
				rowBound.resetSubTotal();
				rowBound.incrementCounter();
			}
			rowBound.setMaxValues(ts, id);
			rowBound.incrementSubTotal();
			rbs.incrementTotal();
			rbs.setMaxLastExecutionTime(rowBound.getLastExecutionTime());

			// The bucket comes from the row's own CMX_CREATE_TIMESTAMP, so rows in one batch can
			// land in different indices.
			esData.index(this.getIndexName(ts));

			result.add(esData);
		}
		trace.info("Discarded " + oldEvents + " old events.");
	}

	/**
	 * Builds the configured index name, a dash, and the timestamp floored to the configured
	 * time-series period, formatted as year.month.day.HHmmss; rows falling in the same period
	 * share one index.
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
		trace.info("Writing to Disk....");
		writeStateFile();
	}

	public final List<ESIndexableMap> getResult() {
		return new ArrayList<ESIndexableMap>(result);
	}

	/**
	 * Creates missing parent directories. When the file exists but cannot be written, it writes
	 * nothing and still returns true. The row bounds are flattened with "." as the separator,
	 * rebuilt into a nested map through Settings, then written as JSON. Only an IOException makes
	 * it return false.
	 */
	private boolean writeStateFile() {
		boolean ret = true;
		if (this.file.getParentFile() != null
				&& !this.file.getParentFile().exists()) {
			this.file.getParentFile().mkdirs();
		}
		if (!file.exists() || file.canWrite()) {
			Writer writer = null;
			try {
				writer = new FileWriter(this.file);
				Settings.Builder settingsBuilder = Settings.settingsBuilder();
				Map<String, Object> properties = rbs.toProperties(".");
				settingsBuilder.put(new Object[] { properties });
				XContentBuilder builder = XContentFactory.jsonBuilder()
						.prettyPrint().map(settingsBuilder.build().getAsStructuredMap());
				writer.write(builder.string());
				// push buffered content to disk before checking the file length
				writer.flush();
				if (this.file.length() > 0)
					trace.info("state persisted to {} " + this.file);
				else
					trace.error("state file truncated!");
			} catch (IOException e) {
				trace.error(e.getLocalizedMessage(), e);
				ret = false;
			} finally {
				// The summary is logged in finally, so it appears even when writing failed.
				trace.info("#Summary States:\n" + rbs.getSummary());
				if (writer != null)
					try {
						writer.close();
					} catch (IOException e) {
						trace.warn("unable to close file writer");
					}
			}
		}
		return ret;
	}

}
