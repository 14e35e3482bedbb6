/*
 * Exposes an Elasticsearch bulk transport client through the ReadableIndexResource contract,
 * creating it lazily. open builds the client only when none exists, and close shuts it down and
 * clears the field so the next open builds a fresh one. isOpen follows that field. Every client
 * setting comes from the ExploreConfigurable view of the configuration, with a default passed to
 * each getter. Reading is limited to listing indices and fetching sources grouped by type, while
 * the commit and purge methods do nothing.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.google.common.collect.Multimap;
import com.ralnoro.finance.fraud.analysis.elasticsearch.client.ClientAPI;
import com.ralnoro.finance.fraud.analysis.elasticsearch.client.ClientBuilder;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.IndexConfiguration;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexResource;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.elasticsearch.common.settings.Settings;
import org.joda.time.Period;

//@formatter:on 
public class ESReadableIndexResource<V, PK extends Serializable>
		extends ReadableIndexResource<V, PK> {
	private static final Logger logger = Logger
			.getLogger(ESReadableIndexResource.class);
	private ClientAPI clientAPI;
	private ExploreConfigurable cfg;

	public ESReadableIndexResource(String schemaName, String name,
			IndexConfiguration config, Class<V> cls) {
		super(schemaName, name, config, cls);
		// The configuration must also implement ExploreConfigurable; otherwise this cast fails at
		// construction.
		this.cfg = (ExploreConfigurable)config;
	}

	/**
	 * Passes defaults to the getters: cluster name "elasticsearch", port 9300, sniff and
	 * autodiscover off, 5 for ping timeout and sampler interval. Bulk defaults are 10,000 actions
	 * per request and a 10m volume cap. Concurrent requests default to twice the processor count,
	 * so 8 cores gives 16.
	 */
	private void initClientAPI() {
		Settings.Builder settingsBuilder = Settings.settingsBuilder()
				// optional cluster name
				.put("cluster.name", cfg.getClusterName("elasticsearch"))
				.putArray("host", cfg.getHostArray())
				// optional port number
				.put("port", cfg.getRemotePort(9300))
				// optional sniff
				.put("sniff", cfg.isSniff(false))
				.put("autodiscover", cfg.isAutodiscover(false))
				// optional client name
				.put("name", "importer")
				// optional ignore cluster name
				.put("client.transport.ignore_cluster_name", false)
				// optional ping timeout
				.put(new Object[] { "client.transport.ping_timeout",
						cfg.getClientTransportPingTimeoutAsTimeValue(5L) })
				// optional node sampler interval
				.put(new Object[] { "client.transport.nodes_sampler_interval",
						cfg.getClientTransportNodesSamplerIntervalAsTimeValue(5L) });
		// transport.type is sent only when configured, leaving the client's own default in place
		// otherwise.
		if (cfg.getTransportType() != null) {
			settingsBuilder.put("transport.type", cfg.getTransportType());
		}
		// create the client api

		clientAPI = ClientBuilder.builder()
				.put(settingsBuilder.build())
				.put("max_actions_per_request",
						cfg.getMaxBulkActions(1000 * 10))
				// for concurrent requests
				.put("max_concurrent_requests",
						cfg.getMaxConcurrentBulkRequests(Runtime
								.getRuntime().availableProcessors() * 2))
				.put("max_volume_per_request",
						cfg.getMaxBulkVolume("10m"))
				.put("flush_interval",
						cfg.getFlushIntervalAsTimeValue(5L))
				.toBulkTransportClient();

	}

	@Override
	public IndexResource<V, PK> open() throws IndexException {

		// Repeated opens reuse the existing client instead of creating another.
		if (clientAPI == null) {
			initClientAPI();
		}
		return this;
	}

	@Override
	public void commit() throws IndexException {
	}

	@Override
	public void close() throws IndexException {
		if (clientAPI == null) {
			return;
		}
		// Clearing the field after shutdown makes isOpen false and lets a later open rebuild the
		// client.
		clientAPI.shutdown();
		clientAPI = null;
	}

	@Override
	public boolean isOpen() {
		// Reports false before open and after close, since clientAPI is null then.
		return clientAPI != null && clientAPI.client() != null;
	}

	/**
	 * Package-private; returns null before open and after close.
	 */
	ClientAPI getClientAPI() {
		return this.clientAPI;
	}

	@Override
	public void purge(String lastestConcreteIndexName,
			Period retentionPeriod, int minimumToKeep)
			throws IndexException {

	}

	@Override
	public void purgeAll(Collection<String> indices) throws IndexException {

	}

	/**
	 * Must be called after open, since clientAPI is dereferenced directly; an empty set is
	 * returned only when the wrapped client is null.
	 */
	public SortedSet<String> getIndices() {
		if (clientAPI.client() == null) {
			return new TreeSet<String>();
		}
		return clientAPI.getAllIndices(getName(), null);
	}

	/**
	 * Returns null rather than an empty multimap when the underlying client is absent.
	 */
	public Multimap<String, Map<String, Object>> getSourcesByType(
			String index) {
		if (clientAPI.client() == null) {
			return null;
		}
		return clientAPI.getSourcesByType(index);
	}

	@Override
	public void commit(Map<String, String> userCommitData)
			throws IndexException {
	}


}
