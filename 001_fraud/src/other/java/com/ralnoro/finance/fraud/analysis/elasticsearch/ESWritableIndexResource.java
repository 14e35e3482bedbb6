/*
 * Writes documents into Elasticsearch through a bulk transport client that is built lazily from
 * the ElasticsearchConfiguration passed to the constructor. open() builds the client once, makes
 * sure the configured index template exists, and blocks until the cluster reaches YELLOW health.
 * close() flushes queued bulk requests, ends bulk mode, refreshes the index, then shuts the client
 * down and clears it so a later open() builds a fresh one. The single clientAPI field is the
 * shared state: isOpen, purge, close and the accessor all read the client that open() created.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.elasticsearch.client.ClientAPI;
import com.ralnoro.finance.fraud.analysis.elasticsearch.client.ClientBuilder;
import com.ralnoro.finance.fraud.txserver.index.IndexConfiguration;
import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.IndexResource;
import com.ralnoro.finance.fraud.txserver.index.WritableIndexResource;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;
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
 * Write only Index resource configured to only be able to write to/refresh/update the index. It will
 * open the underlying ElasticSearch client if one isn't already available.
 * <p>
 *
 *
 * @param <V>
 *            the type of the document indexed by this object
 * @param <PK>
 *            the primary key type for document
 */
public class ESWritableIndexResource<V, PK extends Serializable> extends
        WritableIndexResource<V, PK> {

    private final static org.apache.log4j.Logger logger = Logger
            .getLogger(ESWritableIndexResource.class);

    private ClientAPI clientAPI;

    private ElasticsearchConfiguration cfg;

    private String index;

    /**
     * @param sourceName
     *            the source schema of the document to be indexed
     * @param name
     *            the name of the index to create
     * @param config
     *            the Elastic search properties and values used for configuration
     */
    public ESWritableIndexResource(String sourceName, String name,
                                   IndexConfiguration config, Class<V> clazz) {
        super(sourceName, name, config, clazz);
        // The cast means any IndexConfiguration that is not an ElasticsearchConfiguration fails
        // here with a ClassCastException, at construction time rather than at open().
        cfg = (ElasticsearchConfiguration) config;
    }

    @Override
    public IndexResource<V, PK> open() throws IndexException {
        // The client is built only while the field is null, so repeated open() calls reuse one
        // client; close() resets the field, which lets open() build again.
        if (clientAPI == null) {

            // Each configuration getter takes the fallback used when the value is missing: cluster
            // "elasticsearch", port 9300, sniff and autodiscover off, and 5L for both the ping
            // timeout and the node sampler interval.
            Settings.Builder settingsBuilder = Settings.settingsBuilder()
                    .put("cluster.name", cfg.getClusterName("elasticsearch"))
                    .putArray("host", cfg.getHostArray())
                    .put("port", cfg.getRemotePort(9300))
                    .put("sniff", cfg.isSniff(false))
                    .put("autodiscover", cfg.isAutodiscover(false))
                    .put("name", "importer")
                    // settings for ping
                    .put("client.transport.ignore_cluster_name", false)
                    .put("client.transport.ping_timeout", cfg.getClientTransportPingTimeoutAsTimeValue(5L))
                    .put("client.transport.nodes_sampler_interval", cfg.getClientTransportNodesSamplerIntervalAsTimeValue(5L));
            // transport.type is added only when configured, so an unset value leaves the client
            // library's own default in place.
            if (cfg.getTransportType() != null) {
                settingsBuilder.put("transport.type", cfg.getTransportType())
                        ;
            }
            // Bulk limits fall back to 10000 actions and "10m" of volume per request; the
            // concurrent request default is twice the processor count, so an 8-core host allows 16
            // requests in flight.
            clientAPI = ClientBuilder.builder()
                    .put(settingsBuilder.build())
                    .put("max_actions_per_request", cfg.getMaxBulkActions(10000))
                  .put("max_concurrent_requests", cfg.getMaxConcurrentBulkRequests(Runtime.getRuntime().availableProcessors() * 2))
                    .put("max_volume_per_request", cfg.getMaxBulkVolume("10m"))
                    .put("flush_interval", cfg.getFlushIntervalAsTimeValue(5L))
                    .toBulkTransportClient();
        }

        // Template creation and the health wait need a live inner client; without one, open()
        // still returns this and isOpen() reports false.
        if (clientAPI.client() != null) {

            createTemplate();
            try {
                // Blocks for up to 30 seconds waiting for YELLOW health; an IOException is
                // rethrown as an IndexException, so callers see only the index exception type.
                clientAPI.waitForCluster("YELLOW", TimeValue.timeValueSeconds(30));
            } catch (IOException e1) {
                e1.printStackTrace();
                throw new IndexException(e1);
            }
        }
        return this;
    }

    private void createIndex(Settings settings, String type, String index) throws Exception {

        if (index == null)
            return;

        if (clientAPI.client() != null) {
            try {
                clientAPI.waitForCluster("YELLOW", TimeValue.timeValueSeconds(30));

                Settings indexSettings = settings.getAsSettings("explore.index.index_settings");
                logger.info(indexSettings.getAsMap());
                Map<String, String> mappings = new HashMap<>();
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

                long startRefreshInterval = indexSettings.getAsTime("bulk." + index + ".refresh_interval.start", TimeValue.timeValueMillis(-1)).getMillis();

                long stopRefreshInterval = indexSettings.getAsTime("bulk." + index + ".refresh_interval.stop",
                        indexSettings.getAsTime("index.refresh_interval", TimeValue.timeValueSeconds(1))).getMillis();
                logger.info("start bulk mode, refresh at start = {}, refresh at stop = {} " + startRefreshInterval + "," + stopRefreshInterval);
                clientAPI.startBulk(index, startRefreshInterval, stopRefreshInterval);
            } catch (Exception e) {
                if (!settings.getAsBoolean("ignoreindexcreationerror", false)) {
                    throw e;
                } else {
                    logger.warn("index creation error, but configured to ignore", e);
                }
            }
        }
    }

    /**
     * Looks up the template by its configured name and puts one only when the lookup finds none.
     * setCreate(true) asks Elasticsearch to create without replacing, so an existing template is
     * left as it is. Both execute().actionGet() calls block the opening thread until the cluster
     * answers.
     */
    private void createTemplate() {
        if (clientAPI.client() == null)
            return;
        final Settings templateSettings = cfg.getTemplateSettings();
        final GetIndexTemplatesRequestBuilder getBuilder = clientAPI.client()
                .prepareExecute(GetIndexTemplatesAction.INSTANCE);
        getBuilder.request().names(templateSettings.get("name"));
        final GetIndexTemplatesResponse getIndexTemplate = getBuilder.execute().actionGet();
        if (getIndexTemplate.getIndexTemplates().isEmpty()) {
            final PutIndexTemplateRequestBuilder builder = clientAPI.client().prepareExecute(
                    PutIndexTemplateAction.INSTANCE);
            builder.request().name(templateSettings.get("name"));
            builder.request().template(templateSettings.get("template"));
            builder.setCreate(true);
            // The whole template settings tree is sent as the template body, so the "name" and
            // "template" keys read above are also part of that source.
            builder.setSource(templateSettings.getAsStructuredMap());
            final PutIndexTemplateResponse updateTemplateSettings = builder.execute().actionGet();
            if (updateTemplateSettings.isAcknowledged()) {

            }
        }
    }

    private void setIndex(String index) {
        this.index = index;
    }

    @Override
    public void commit() throws IndexException {

    }

    @Override
    public void commit(Map<String, String> userCommitData) throws IndexException {

    }

    @Override
    public void close() throws IndexException {
        // Closing a resource that was never opened, or is already closed, does nothing, so close()
        // can be called more than once.
        if (clientAPI == null)
            return;
        logger.debug("afterFetch: flush");
        try {
            // The order matters: queued documents are flushed first, then bulk mode is stopped,
            // then the index is refreshed so the written documents are searchable before the
            // client goes away.
            flushIngest();
            logger.debug("afterFetch: stop bulk");
            clientAPI.stopBulk(index);
            logger.debug("afterFetch: refresh index");
            clientAPI.refreshIndex(index);
        } catch (IOException e) {
            throw new IndexException(e.getMessage(), e);
        } finally {
            logger.debug("afterFetch: before client shutdown");
            clientAPI.shutdown();
            clientAPI = null;
            logger.debug("afterFetch: after client shutdown");
        }
    }

    /**
     * Sends any queued bulk actions and waits up to 60 seconds for their responses. An interrupt
     * is logged and the thread's interrupt flag is set again. An ExecutionException is only
     * logged, so close() still goes on to stop bulk mode and shut down.
     */
    private void flushIngest() throws IOException {
        if (clientAPI == null)
            return;
        clientAPI.flushIngest();
        try {
            clientAPI.waitForResponses(TimeValue.timeValueSeconds(60));
        } catch (InterruptedException e) {
            logger.warn("interrupted while waiting for responses");
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            logger.warn("exception while executing", e);
        }
    }

    @Override
    public void purge(String lastestConcreteIndexName, Period retentionPeriod, int minimumToKeep)
            throws IndexException {
        // Retention is handed to the client, using this resource's name together with the newest
        // concrete index name, the retention period and the minimum number of indices to keep; it
        // relies on the client built by open().
        clientAPI.performRetentionPolicy(getName(), lastestConcreteIndexName, retentionPeriod,
                minimumToKeep);

    }

    @Override
    public boolean isOpen() {
        // Reports open only when the wrapper exists and it also holds an inner client, matching
        // the check open() makes before it creates the template.
        return clientAPI != null && clientAPI.client() != null ? true : false;
    }

    /**
     * Package-private access to the current client; it returns null before open() and after
     * close().
     */
    ClientAPI getClientAPI() {
        return clientAPI;
    }
}
