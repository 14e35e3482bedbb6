/*
 * Implements ClientAPI over a single Elasticsearch TransportClient. The constructor builds the
 * client from the given settings, adds each listed host on one shared port, and puts a
 * BulkProcessor in front of it. Requests from bulkIndex go into that processor. Its listener
 * counts the bulks in flight and keeps the latest failure, and waitForResponses waits on that
 * count and then rethrows the failure. startBulk and stopBulk share a map of refresh intervals to
 * restore, and the other methods call the admin API and block on each response with get().
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch.client;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequestBuilder;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * A transport client to the cluster's hosts with a bulk processor in front of it.
 */
class BulkTransportClient implements ClientAPI {
	private static final Logger logger = Logger.getLogger(BulkTransportClient.class);
	/**
	 * Keep-alive of the scroll context between pages in getSourcesByType; each page request renews
	 * it for another minute.
	 */
	private static final TimeValue SCROLL = TimeValue.timeValueMinutes(1);

	private final TransportClient client;
	private final BulkProcessor bulkProcessor;
	/**
	 * Index name to the refresh interval that stopBulk restores; being concurrent, it can be
	 * updated from several threads without a lock.
	 */
	private final Map<String, Long> stopRefreshIntervals = new ConcurrentHashMap<String, Long>();
	/**
	 * Holds the most recent bulk failure until waitForResponses takes and clears it; a later
	 * failure overwrites an earlier one.
	 */
	private final AtomicReference<Throwable> bulkFailure = new AtomicReference<Throwable>();
	/**
	 * Bulks sent but not yet answered; it is changed and read only under this object's monitor,
	 * through changePending and the synchronized waitForResponses.
	 */
	private int pendingBulks;

	BulkTransportClient(Settings settings) {
		// Only the cluster name (default "elasticsearch"), sniffing (default off), every
		// client.transport.* key and transport.type reach the client; the other keys are read
		// below for ports, hosts and bulk limits.
		Settings.Builder clientSettings = Settings.settingsBuilder()
				.put("cluster.name", settings.get("cluster.name", "elasticsearch"))
				.put("client.transport.sniff", settings.getAsBoolean("sniff", false));
		for (Map.Entry<String, String> e : settings.getByPrefix("client.transport.").getAsMap().entrySet()) {
			clientSettings.put("client.transport." + e.getKey(), e.getValue());
		}
		if (settings.get("transport.type") != null) {
			clientSettings.put("transport.type", settings.get("transport.type"));
		}
		client = TransportClient.builder().settings(clientSettings.build()).build();
		int port = settings.getAsInt("port", 9300);
		// An unresolvable host is logged and skipped, so the client can end up with no addresses,
		// which client() then reports as null.
		for (String host : settings.getAsArray("host")) {
			try {
				client.addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(host), port));
			} catch (UnknownHostException e) {
				logger.warn("unknown host " + host, e);
			}
		}
		// By default a bulk is sent at 10000 requests, at 10mb or every 5 seconds, whichever comes
		// first, and with 1 concurrent request one bulk can be in flight while the next is
		// collected.
		bulkProcessor = BulkProcessor.builder(client, new BulkProcessor.Listener() {
			@Override
			public void beforeBulk(long executionId, BulkRequest request) {
				// beforeBulk raises the count and each afterBulk variant lowers it, so the count
				// gets back to zero once every sent bulk has an answer, whether it failed or not.
				changePending(1);
			}

			@Override
			public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
				// Failed items inside an answered bulk become one IOException carrying the
				// combined failure message.
				if (response.hasFailures()) {
					bulkFailure.set(new IOException(response.buildFailureMessage()));
				}
				changePending(-1);
			}

			@Override
			public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
				bulkFailure.set(failure);
				changePending(-1);
			}
		}).setBulkActions(settings.getAsInt("max_actions_per_request", 10000))
				.setConcurrentRequests(settings.getAsInt("max_concurrent_requests", 1))
				.setBulkSize(ByteSizeValue.parseBytesSizeValue(settings.get("max_volume_per_request", "10mb"),
						"max_volume_per_request"))
				.setFlushInterval(settings.getAsTime("flush_interval", TimeValue.timeValueSeconds(5))).build();
	}

	private synchronized void changePending(int delta) {
		pendingBulks += delta;
		// notifyAll wakes waitForResponses so it can check the count again.
		notifyAll();
	}

	@Override
	public Client client() {
		// Returns null rather than the client while no node is connected, so callers must check
		// the result.
		return client.connectedNodes().isEmpty() ? null : client;
	}

	@Override
	public void waitForCluster(String health, TimeValue timeout) throws IOException {
		// Blocks until the cluster reaches the named status or the timeout passes;
		// ClusterHealthStatus.fromString rejects any name other than green, yellow or red.
		ClusterHealthResponse response = client.admin().cluster().prepareHealth()
				.setWaitForStatus(ClusterHealthStatus.fromString(health)).setTimeout(timeout).get();
		if (response.isTimedOut()) {
			throw new IOException("cluster " + response.getClusterName() + " is " + response.getStatus()
					+ ", not " + health + ", after " + timeout);
		}
	}

	@Override
	public void newIndex(String index, Settings settings, Map<String, String> mappings) throws IOException {
		// The settings and every type-to-mapping entry go into one create request, and get()
		// blocks until it is answered.
		CreateIndexRequestBuilder builder = client.admin().indices().prepareCreate(index).setSettings(settings);
		for (Map.Entry<String, String> mapping : mappings.entrySet()) {
			builder.addMapping(mapping.getKey(), mapping.getValue());
		}
		builder.get();
	}

	private void setRefreshInterval(String index, long millis) {
		// The interval is sent as milliseconds text, so 30000 becomes "30000ms".
		client.admin().indices().prepareUpdateSettings(index)
				.setSettings(Settings.settingsBuilder().put("index.refresh_interval", millis + "ms")).get();
	}

	@Override
	public void startBulk(String index, long startRefreshIntervalMillis, long stopRefreshIntervalMillis) {
		// The stop interval is stored before the start interval is applied, so stopBulk can
		// restore it even if that update fails.
		stopRefreshIntervals.put(index, stopRefreshIntervalMillis);
		setRefreshInterval(index, startRefreshIntervalMillis);
	}

	@Override
	public void stopBulk(String index) {
		if (index == null) {
			return;
		}
		// remove makes the restore happen once; a repeated stopBulk, or one without a startBulk
		// before it, does nothing.
		Long stop = stopRefreshIntervals.remove(index);
		if (stop != null) {
			setRefreshInterval(index, stop);
		}
	}

	@Override
	public void bulkIndex(IndexRequest request) {
		// Only queues the request; it is sent when a count, size or time limit of the processor is
		// reached, or on flushIngest.
		bulkProcessor.add(request);
	}

	@Override
	public void flushIngest() {
		bulkProcessor.flush();
	}

	@Override
	public synchronized void waitForResponses(TimeValue maxWait) throws InterruptedException, ExecutionException {
		// With maxWait 10s and two bulks pending, this returns as soon as both are answered or
		// after 10s; the 1 ms floor keeps wait from getting 0, which would wait without limit.
		long end = System.currentTimeMillis() + maxWait.millis();
		while (pendingBulks > 0 && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		// The failure is checked even after a timeout, and getAndSet clears it so it is reported
		// once; bulks still pending at the deadline raise nothing.
		Throwable failure = bulkFailure.getAndSet(null);
		if (failure != null) {
			throw new ExecutionException(failure);
		}
	}

	@Override
	public void refreshIndex(String index) {
		if (index != null) {
			client.admin().indices().prepareRefresh(index).get();
		}
	}

	@Override
	public void updateMappings(String index, Settings mappings) {
		// The same source is put to every type except _default_ of each index the name resolves
		// to, with one request per index and type.
		Map<String, Object> source = mappings.getAsStructuredMap();
		ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> existing = client.admin().indices()
				.prepareGetMappings(index).get().getMappings();
		for (Iterator<String> indices = existing.keysIt(); indices.hasNext();) {
			String name = indices.next();
			for (Iterator<String> types = existing.get(name).keysIt(); types.hasNext();) {
				String type = types.next();
				if (!"_default_".equals(type)) {
					client.admin().indices().preparePutMapping(name).setType(type).setSource(source).get();
				}
			}
		}
	}

	@Override
	public void performRetentionPolicy(String index, String concreteIndex, Period retentionPeriod, int minimumToKeep) {
		// Example: five other dated indices, minimumToKeep 2, period 30 days; sorted newest first
		// by creation date, the two newest stay, and only those of the other three created more
		// than 30 days ago are deleted.
		ImmutableOpenMap<String, IndexMetaData> indices = indices();
		List<IndexMetaData> dated = new ArrayList<IndexMetaData>();
		for (String name : names(indices, index + "-", null)) {
			if (!name.equals(concreteIndex)) {
				dated.add(indices.get(name));
			}
		}
		dated.sort((a, b) -> Long.compare(b.getCreationDate(), a.getCreationDate()));
		long oldest = DateTime.now().minus(retentionPeriod).getMillis();
		List<String> expired = new ArrayList<String>();
		for (int i = minimumToKeep; i < dated.size(); i++) {
			if (dated.get(i).getCreationDate() < oldest) {
				expired.add(dated.get(i).getIndex());
			}
		}
		purgeAll(expired);
	}

	@Override
	public void purgeAll(Collection<String> indices) {
		// Nothing is sent for null or empty input; otherwise all names go in one delete request.
		if (indices != null && !indices.isEmpty()) {
			logger.info("deleting indices " + indices);
			client.admin().indices().prepareDelete(indices.toArray(new String[indices.size()])).get();
		}
	}

	@Override
	public SortedSet<String> getAllIndices(String prefix, String pattern) {
		return names(indices(), prefix, pattern);
	}

	/** The indices of the cluster, from its state. */
	private ImmutableOpenMap<String, IndexMetaData> indices() {
		// Fetches the full cluster state on each call.
		return client.admin().cluster().prepareState().get().getState().getMetaData().getIndices();
	}

	private static SortedSet<String> names(ImmutableOpenMap<String, IndexMetaData> indices, String prefix,
			String pattern) {
		SortedSet<String> ret = new TreeSet<String>();
		indices.keysIt().forEachRemaining(name -> {
			// pattern must match the whole name (String.matches) and is tested only after the
			// prefix; a null pattern accepts every name with the prefix, and the TreeSet keeps the
			// names sorted.
			if (name.startsWith(prefix) && (pattern == null || name.matches(pattern))) {
				ret.add(name);
			}
		});
		return ret;
	}

	@Override
	public Multimap<String, Map<String, Object>> getSourcesByType(String index) {
		Multimap<String, Map<String, Object>> ret = ArrayListMultimap.create();
		// the documents are in the dated indices <index>-<stamp>; each source carries its _id and _index
		SearchResponse response = client.prepareSearch(index + "-*").setQuery(QueryBuilders.matchAllQuery())
				.setScroll(SCROLL).setSize(1000).get();
		// Reads pages of up to 1000 hits until a page is empty, using each page's scroll id for
		// the next request, then clears the last scroll id to free the context on the cluster.
		while (response.getHits().getHits().length > 0) {
			for (SearchHit hit : response.getHits().getHits()) {
				// Copies the source so that adding _id and _index leaves the hit's own map
				// unchanged.
				Map<String, Object> source = new HashMap<String, Object>(hit.getSource());
				source.put("_id", hit.getId());
				source.put("_index", hit.getIndex());
				ret.put(hit.getType(), source);
			}
			response = client.prepareSearchScroll(response.getScrollId()).setScroll(SCROLL).get();
		}
		if (response.getScrollId() != null) {
			client.prepareClearScroll().addScrollId(response.getScrollId()).get();
		}
		return ret;
	}

	@Override
	public void shutdown() {
		// The bulk processor is closed first, sending what it still holds while the client it uses
		// is still open.
		bulkProcessor.close();
		client.close();
	}
}
