package com.ralnoro.finance.fraud.analysis.elasticsearch.client;

import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.ExecutionException;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.joda.time.Period;

/**
 * A client of an Elasticsearch cluster that indexes in bulk and keeps dated indices of one name.
 */
public interface ClientAPI {

	/**
	 * The client, or null while no node of the cluster is connected.
	 */
	Client client();

	void waitForCluster(String health, TimeValue timeout) throws IOException;

	void newIndex(String index, Settings settings, Map<String, String> mappings) throws IOException;

	/**
	 * Sets the index's refresh interval for bulk loading, and remembers the one to set back at
	 * stopBulk.
	 */
	void startBulk(String index, long startRefreshIntervalMillis, long stopRefreshIntervalMillis) throws IOException;

	void stopBulk(String index) throws IOException;

	void bulkIndex(IndexRequest request);

	/**
	 * Sends the bulk requests collected so far.
	 */
	void flushIngest();

	/**
	 * Waits until every bulk request sent has been answered, at most maxWait; an
	 * ExecutionException tells of a bulk request that failed.
	 */
	void waitForResponses(TimeValue maxWait) throws InterruptedException, ExecutionException;

	void refreshIndex(String index);

	/**
	 * Adds the mapped fields to every type of the indices the name or pattern gives.
	 */
	void updateMappings(String index, Settings mappings);

	/**
	 * Deletes the indices of that name older than the retention period, apart from the concrete
	 * index written now and the minimumToKeep newest.
	 */
	void performRetentionPolicy(String index, String concreteIndex, Period retentionPeriod, int minimumToKeep);

	void purgeAll(Collection<String> indices);

	/**
	 * The indices whose names start with prefix and, when a pattern is given, match it.
	 */
	SortedSet<String> getAllIndices(String prefix, String pattern);

	/**
	 * Every document of the index, by type.
	 */
	Multimap<String, Map<String, Object>> getSourcesByType(String index);

	void shutdown();
}
