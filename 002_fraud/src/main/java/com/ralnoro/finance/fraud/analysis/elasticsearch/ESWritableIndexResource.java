/*
 * Builds an Elasticsearch bulk transport client from the configuration, which is cast to
 * ExploreConfigurable, and manages the index template and field mappings around it. open creates
 * the client lazily, replaces any index template with the same name, pushes new field mappings
 * when a template was replaced, and then waits for the cluster to reach yellow health. commit and
 * close flush pending bulk requests and wait for their responses before refreshing the index.
 * close also stops bulk mode, can purge old time-series indices, and shuts the client down and
 * sets it to null, so a later open builds a new one. Most methods return early when the client is
 * absent, but purge, purgeAll and destroy use it directly, so they require an open resource.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.elasticsearch.client.ClientAPI;
import com.ralnoro.finance.fraud.analysis.elasticsearch.client.ClientBuilder;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.IndexConfiguration;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexResource;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexAction;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateAction;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateRequestBuilder;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateResponse;
import org.elasticsearch.action.admin.indices.template.get.GetIndexTemplatesAction;
import org.elasticsearch.action.admin.indices.template.get.GetIndexTemplatesRequestBuilder;
import org.elasticsearch.action.admin.indices.template.get.GetIndexTemplatesResponse;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateAction;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequestBuilder;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateResponse;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.Period;

/**
 * Writable index resource backed by Elasticsearch. Manages the bulk client,
 * the index template and the mappings of the index.
 * 
 * @param <V>
 *            the value type
 * @param <PK>
 *            the key type
 */
public class ESWritableIndexResource<V, PK extends Serializable> extends WritableIndexResource<V, PK> {

	/** The Constant logger. */
	private static final Logger logger = Logger.getLogger(ESWritableIndexResource.class);

	/** The client api. */
	private ClientAPI clientAPI;

	/** The cfg. */
	private ExploreConfigurable cfg;

	/** The index. */
	private String index;

	/**
	 * Instantiates a new elastic search index resource.
	 *
	 * @param schemaName
	 *            the schema name
	 * @param name
	 *            the name
	 * @param config
	 *            the cfg
	 * @param cls
	 *            the cls
	 */
	public ESWritableIndexResource(String schemaName, String name, IndexConfiguration config, Class<V> cls) {
		super(schemaName, name, config, cls);
		// The configuration must also implement ExploreConfigurable; if it does not, the cast
		// throws ClassCastException when the resource is constructed.
		this.cfg = (ExploreConfigurable) config;
	}

	/**
	 * Inits the client api.
	 */
	private void initClientAPI() {

		// Each cfg getter is given a fallback for when the value is not configured: cluster name
		// "elasticsearch", port 9300, sniff and autodiscover off, and 5 for both the ping timeout
		// and the node sampler interval.
		Settings.Builder settingsBuilder = Settings.settingsBuilder()
				.put("cluster.name", cfg.getClusterName("elasticsearch"))
				.putArray("host", cfg.getHostArray()).put("port", cfg.getRemotePort(9300).intValue())
				.put("sniff", cfg.isSniff(false).booleanValue()).put("autodiscover", cfg.isAutodiscover(false).booleanValue())
				.put("name", "importer").put("client.transport.ignore_cluster_name", false)
				.put("client.transport.ping_timeout", cfg.getClientTransportPingTimeoutAsTimeValue(5L))
				.put("client.transport.nodes_sampler_interval", cfg.getClientTransportNodesSamplerIntervalAsTimeValue(5L));
		// transport.type is put only when it is configured, so otherwise the client keeps its own
		// default transport.
		if (cfg.getTransportType() != null) {
			settingsBuilder.put("transport.type", cfg.getTransportType());
		}
		// These are the bulk limits, with fallbacks of 10000 actions and "10m" of volume per
		// request, and twice the processor count for concurrent requests (8 processors give 16).
		clientAPI = ClientBuilder.builder().put(settingsBuilder.build())
				.put("max_actions_per_request", cfg.getMaxBulkActions(10000))
				.put("max_concurrent_requests", cfg.getMaxConcurrentBulkRequests(Runtime.getRuntime().availableProcessors() * 2))
				.put("max_volume_per_request", cfg.getMaxBulkVolume("10m"))
				.put("flush_interval", cfg.getFlushIntervalAsTimeValue(5L)).toBulkTransportClient();
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.finance.fraud.analysis.index.Resource#open()
	 */
	@Override
	public IndexResource<V, PK> open() throws IndexException {
		// The client is built lazily, so open after close, which nulls clientAPI, connects again
		// with fresh settings.
		if (clientAPI == null) {
			initClientAPI();
		}
		// When there is no underlying client, template setup and the health wait are skipped, but
		// the method still returns this, and isOpen then reports false.
		if (clientAPI.client() != null) {
			/**
			 * CREATE TEMPLATE
			 */
			boolean updateOnly = createTemplate();
			/**
			 * update mappings when the template already existed
			 */
			if (updateOnly) {
				// Mappings are pushed only when createTemplate found and replaced an existing
				// template; a freshly created template needs no update.
				updateMappings();
			}

			/**
			 * wait for cluster health
			 */
			String health = "YELLOW";
			try {
				// This waits up to 30 seconds for at least yellow health.
				clientAPI.waitForCluster(health, TimeValue.timeValueSeconds(30));
			} catch (Exception e) {
				// close flushes and shuts the client down before the failure is wrapped; if close
				// itself throws, its IndexException propagates in place of this one.
				close();

				logger.error(e.getLocalizedMessage(), e);
				throw new IndexException(e);
			}
		}
		return this;
	}

	/**
	 * Creates the index.
	 *
	 * @param settings
	 *            the settings
	 * @param type
	 *            the type
	 * @param index
	 *            the index
	 * @throws Exception
	 *             the exception
	 */
	private void createIndex(Settings settings, String type, String index) throws Exception {
		// A null index means there is nothing to create, and the method returns without contacting
		// the cluster.
		if (index == null) {
			// nothing to do
			return;
		}
		if (clientAPI.client() == null) {
			return;
		}
		try {
			/**
			 * set waiting health for index to "yellow", maybe it does not exist
			 */
			String health = "YELLOW";
			// This waits for yellow health first, because the index may not exist yet.
			clientAPI.waitForCluster(health, TimeValue.timeValueSeconds(30));
			// Index settings are read from the "explore.index.index_settings" subtree of the given
			// settings.
			Settings indexSettings = settings.getAsSettings("explore.index.index_settings");
			logger.info(indexSettings.getAsMap());
			Map<String, String> mappings = new HashMap<String, String>();
			// A mapping is added only when a type is given: the "explore.index.type_mapping"
			// subtree is wrapped in one JSON object and stored under that type name.
			if (type != null) {
				Settings typeMapping = settings.getAsSettings("explore.index.type_mapping");
				XContentBuilder builder = XContentFactory.jsonBuilder();
				builder.startObject();
				typeMapping.toXContent(builder, ToXContent.EMPTY_PARAMS);
				builder.endObject();
				mappings.put(type, builder.string());
			}
			logger.info("creating index {} type {} with mapping {} " + index + "," + type + "," + mappings);
			clientAPI.newIndex(index, indexSettings, mappings);
			logger.info("index created");
			// The start refresh interval falls back to -1 ms. The stop interval falls back to
			// index.refresh_interval and then to 1 second, so with neither key set start is -1 and
			// stop is 1000.
			long startRefreshInterval = indexSettings.getAsTime("bulk." + index + ".refresh_interval.start",
					TimeValue.timeValueMillis(-1)).millis();
			long stopRefreshInterval = indexSettings.getAsTime("bulk." + index + ".refresh_interval.stop",
					indexSettings.getAsTime("index.refresh_interval", TimeValue.timeValueSeconds(1))).millis();
			logger.info("start bulk mode, refresh at start = {}, refresh at stop = {} " + startRefreshInterval + ","
					+ stopRefreshInterval);
			clientAPI.startBulk(index, startRefreshInterval, stopRefreshInterval);
		} catch (Exception e) {
			// Any failure closes the resource first. The exception is then rethrown unless
			// "ignoreindexcreationerror" is true, in which case only a warning is logged.
			close();

			if (settings.getAsBoolean("ignoreindexcreationerror", false)) {

				logger.warn("index creation error, but configured to ignore", e);

			} else {
				throw e;
			}
		}
	}

	/**
	 * Creates the template, replacing an existing one of the same name.
	 *
	 * @return true if a template already existed and was replaced
	 */
	private boolean createTemplate() {
		boolean isUpdate = false;
		// The method returns false, meaning no existing template was replaced, when there is no
		// client or no template settings.
		if (clientAPI.client() == null) {
			return isUpdate;
		}

		Settings templateSettings = cfg.getTemplateSettings();
		if (templateSettings == null) {
			return isUpdate;
		}
		String templateName = templateSettings.get("name");

		GetIndexTemplatesRequestBuilder getBuilder = clientAPI.client()
				.prepareExecute(GetIndexTemplatesAction.INSTANCE);
		getBuilder.request().names(templateName);
		// actionGet blocks until the cluster answers, so template setup runs synchronously inside
		// open.
		GetIndexTemplatesResponse getIndexTemplate = getBuilder.execute().actionGet();
		// An existing template is deleted and counted as an update whatever the acknowledgement
		// says.
		if (!getIndexTemplate.getIndexTemplates().isEmpty()) {
			DeleteIndexTemplateRequestBuilder deleteBuilder = clientAPI.client()
					.prepareExecute(DeleteIndexTemplateAction.INSTANCE);
			deleteBuilder.request().name(templateName);
			DeleteIndexTemplateResponse deleteIndexTemplateResponse = deleteBuilder.execute().actionGet();
			if (deleteIndexTemplateResponse.isAcknowledged()) {

			} else {
			}
			isUpdate = true;
		}

		PutIndexTemplateRequestBuilder builder = clientAPI.client().prepareExecute(PutIndexTemplateAction.INSTANCE);
		builder.request().name(templateName);
		builder.request().template(templateSettings.get("template"));
		// With create set to true, the put fails if a template with this name still exists, which
		// is why any old one is deleted first.
		builder.setCreate(true);
		// The whole template settings tree, including its name and template keys, is sent as the
		// template source.
		builder.setSource(templateSettings.getAsStructuredMap());
		PutIndexTemplateResponse updateTemplateSettings = builder.execute().actionGet();
		if (updateTemplateSettings.isAcknowledged()) {
			return isUpdate;
		} else {
			return isUpdate;
		}
	}

	/**
	 * Pushes mappings for newly found fields to every index whose name starts with the configured
	 * index name; for example, "trades" becomes the pattern "trades*".
	 */
	private void updateMappings() {
		if (clientAPI.client() == null) {
			return;
		}

		Map<String, SchemaField> newFields = (cfg).getNewExploreFieldTypes();
		// A null map of new fields means there is nothing to update.
		if (newFields != null) {
			String idxName = cfg.getIndexName() + "*";
			Settings setCfg = cfg.getMappingSettings(newFields);
			clientAPI.updateMappings(idxName, setCfg);
		}
	}

	/**
	 * Sets the index.
	 *
	 * @param index
	 *            the new index
	 */
	private void setIndex(String index) {
		this.index = index;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.finance.fraud.analysis.index.WritableIndexResource#commit()
	 */
	@Override
	public void commit() throws IndexException {
		// Delegates with an empty, immutable commit-data map.
		this.commit(Collections.<String, String> emptyMap());
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ralnoro.finance.fraud.analysis.index.WritableIndexResource#commit(java.
	 * util.Map)
	 */
	@Override
	public void commit(Map<String, String> userCommitData) throws IndexException {
		// A closed resource has nothing to commit, so this is a no-op.
		if (clientAPI == null) {
			return;
		}
		// Like close, this waits for pending bulk responses before refreshing.
		try {
			// Pending bulk requests are flushed and awaited before the refresh, so the refresh can
			// include them.
			flushIngest();
		} catch (IOException e) {
			throw new IndexException(e.getMessage(), e);
		}
		clientAPI.refreshIndex(index);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.finance.fraud.analysis.index.Resource#close()
	 */
	@Override
	public void close() throws IndexException {
		// A second close returns here because the first one nulled clientAPI.
		if (clientAPI == null) {
			return;
		}
		logger.debug("afterFetch: flush");
		try {
			flushIngest();
			logger.debug("afterFetch: stop bulk");
			clientAPI.stopBulk(index);
		} catch (IOException e) {
			// On an I/O failure the client is shut down and nulled before the exception is thrown,
			// so the resource counts as closed afterwards.
			clientAPI.shutdown();
			clientAPI = null;
			throw new IndexException(e.getMessage(), e);
		}
		logger.debug("afterFetch: refresh index");
		clientAPI.refreshIndex(index);
		// Purge failures are only logged, so the client is still shut down.
		if (cfg.isPurge()) {
			try {
				this.purge(index, cfg.getTimeSeriesRetentionISOPeriodAsPeriod(),
						cfg.getTimeSeriesRetentionMinToKeep());
			} catch (Exception e) {

				logger.error(e.getLocalizedMessage(), e);
			}
		}
		logger.debug("afterFetch: before client shutdown");
		clientAPI.shutdown();
		clientAPI = null;
		logger.debug("afterFetch: after client shutdown");
	}

	/**
	 * Flush ingest.
	 *
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void flushIngest() throws IOException {
		if (clientAPI == null) {
			return;
		}
		// flushIngest is asked to send buffered bulk actions before the wait for outstanding
		// responses.
		clientAPI.flushIngest();
		try {

			// The wait for outstanding bulk responses lasts up to 60 seconds.
			clientAPI.waitForResponses(TimeValue.timeValueSeconds(60));
		} catch (InterruptedException e) {

			logger.warn("interrupted while waiting for responses");
			// The interrupt flag is restored so that callers further up still see the
			// interruption.
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {

			// Execution failures are logged and swallowed, so commit and close carry on with
			// refresh and shutdown.
			logger.warn("exception while executing", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ralnoro.finance.fraud.analysis.index.WritableIndexResource#purge(java.
	 * lang.String, org.joda.time.Period, int)
	 */
	@Override
	public void purge(String lastestConcreteIndexName, Period retentionPeriod, int minimumToKeep) throws IndexException {
		// The resource name is passed as the base name together with the concrete index, the
		// retention period and the minimum number of indices to keep.
		clientAPI.performRetentionPolicy(this.getName(), lastestConcreteIndexName, retentionPeriod, minimumToKeep);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.finance.fraud.analysis.index.WritableIndexResource#
	 * purgeAll(java.util.Collection)
	 */
	@Override
	public void purgeAll(Collection<String> indices) throws IndexException {
		clientAPI.purgeAll(indices);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.finance.fraud.analysis.index.Resource#isOpen()
	 */
	@Override
	public boolean isOpen() {
		// isOpen needs both the wrapper and its underlying client, matching the checks in open.
		return clientAPI != null && clientAPI.client() != null;
	}

	/**
	 * Gets the client api.
	 *
	 * @return the client api
	 */
	ClientAPI getClientAPI() {
		return clientAPI;
	}
	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.finance.fraud.analysis.index.Resource#destroy()
	 */
	@Override
	public boolean destroy() throws IndexException {
		// The result is true if either the template deletion or the index deletion is
		// acknowledged.
		boolean ret = false;
		DeleteIndexTemplateRequestBuilder deleteBuilder = clientAPI.client()
				.prepareExecute(DeleteIndexTemplateAction.INSTANCE);
		// The template name comes from cfg.getTemplateName, not from the "name" key that
		// createTemplate reads.
		deleteBuilder.request().name(cfg.getTemplateName());
		DeleteIndexTemplateResponse deleteIndexTemplateResponse = deleteBuilder.execute().actionGet();
		if (deleteIndexTemplateResponse.isAcknowledged()) {
			ret = true;
		} 
		DeleteIndexRequestBuilder dirBuilder = clientAPI.client()
				.prepareExecute(DeleteIndexAction.INSTANCE);
		// The indices deleted are those named by cfg.getTemplate().
		dirBuilder.request().indices(cfg.getTemplate());
		DeleteIndexResponse deleteIndexResponse = dirBuilder.execute().actionGet();
		if (deleteIndexResponse.isAcknowledged()) {
			ret = true;
		}
		return ret;
	}
	
}
