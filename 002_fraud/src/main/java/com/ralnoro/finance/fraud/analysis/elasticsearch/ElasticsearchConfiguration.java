/*
 * Holds the Elasticsearch client, bulk-indexing, index-template and time-series settings, injected
 * by Spring from `explore.*` and `index.*` properties, and owns the two thread pools used for
 * indexing and enrichment work. Most getters return the injected value; the overloads that take a
 * default return that default only when the boxed field is null, and the `AsTimeValue` variants
 * read the number as seconds. Schema field maps arrive through `setExploreFieldTypes`, which keeps
 * the previous map so that `getNewExploreFieldTypes` can report only newly added fields.
 * `getTemplateSettings` and `getMappingSettings` turn such maps into flattened Elasticsearch
 * settings that give each field a data type and `not_analyzed`. Only the writable resource and DAO
 * factories return objects; the read-only factories return null and the facet factories throw.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.FacetWritableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexConfiguration;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneFieldType;
import com.ralnoro.finance.fraud.analysis.sql.SorDAO;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;
import com.ralnoro.finserv.common.model.domain.TypeModel;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.inject.Inject;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.joda.time.Period;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * Index configuration backed by Elasticsearch; the inherited `checkInclusionAndExclusion` and
 * `checkCustomFieldIndexable` helpers decide table and field filtering.
 */
@Component
@ComponentScan
public class ElasticsearchConfiguration extends IndexConfiguration implements ExploreConfigurable {

	private static final long serialVersionUID = -1465693105952453001L;

	// elasticsearch settings

	@Value("${explore.index.name.txt}")
	private String indexName;

	@Value("${explore.index.type.txt}")
	private String type;

	@Value("${explore.index.cluster.name.txt}")
	private String clusterName;

	@Value("${explore.index.host.txt}")
	private String host;

	/**
	 * Boxed so that a missing value stays null and `getRemotePort(Integer)` can supply a fallback;
	 * the other boxed settings below follow the same pattern.
	 */
	@Value("${explore.index.port.txt}")
	private Integer remotePort;

	@Value("${explore.index.sniff.txt}")
	private Boolean sniff;

	@Value("${explore.index.autodiscover.txt}")
	private Boolean autodiscover;

	@Value("${explore.index.client.transport.ignore_cluster_name.txt}")
	private Boolean clientTransportIgnoreClusterName;

	/**
	 * Read as seconds by `getClientTransportPingTimeoutAsTimeValue`, so 5 becomes a five-second
	 * `TimeValue`.
	 */
	@Value("${explore.index.client.transport.ping_timeout.txt}")
	private Long clientTransportPingTimeout;

	/**
	 * Also read as seconds when converted to a `TimeValue`.
	 */
	@Value("${explore.index.client.transport.nodes_sampler_interval.txt}")
	private Long clientTransportNodesSamplerInterval;

	@Value("${explore.index.max_bulk_actions.txt}")
	private Integer maxBulkActions;

	@Value("${explore.enrich.index.max_bulk_actions.txt}")
	private int enrichmentBulkActions;

	private int enrichmentThreadPoolSize;

	@Value("${explore.index.max_concurrent_bulk_requests.txt}")
	private Integer maxConcurrentBulkRequests;

	/**
	 * Kept as text and parsed by `ByteSizeValue` only on request, so a value such as "10mb" is
	 * checked at first use, not at injection.
	 */
	@Value("${explore.index.max_bulk_volume.txt}")
	private String maxBulkVolume;

	/**
	 * Seconds, as converted by `getFlushIntervalAsTimeValue`.
	 */
	@Value("${explore.index.flush_interval.txt}")
	private Long flushInterval;

	@Value("${explore.index.transport.type.txt}")
	private String transportType;

	/**
	 * One worker thread, so runnables passed to `execute` run one at a time in submission order.
	 */
	private ExecutorService idxPool = Executors.newFixedThreadPool(1);

	/**
	 * Created only in `setEnrichmentThreadPoolSize`, so `invokeAll` depends on that setter having
	 * run first.
	 */
	private ExecutorService enrichPool;

	@Value("${explore.index.index_settings.index.number_of_shards.txt}")
	private int numberOfShards;

	@Value("${explore.index.index_settings.index.number_of_replicas.txt}")
	private int numberOfReplicas;

	@Value("${explore.index.ignore_null_values.txt}")
	private Boolean ignoreNullValues;

	@Value("${explore.index.type_mapping._all.enabled.txt}")
	private Boolean enabledAllMapping;

	@Value("${explore.index.type_mapping._source.enabled.txt}")
	private Boolean enabledSourceMapping;

	@Value("${explore.templates.name.txt}")
	private String templateName;

	@Value("${explore.templates.template.txt}")
	private String template;

	@Value("${explore.templates.settings.index.refresh_interval.txt}")
	private String templateRefreshInterval;

	@Value("${explore.templates.settings.index.number_of_shards.txt}")
	private Integer templateNumberOfShards;

	@Value("${explore.templates.settings.index.number_of_replicas.txt}")
	private Integer templateNumberOfReplica;

	@Value("${explore.templates.mappings._default_.dynamic_templates.strings.match.txt}")
	private String templateStringMatch;

	@Value("${explore.templates.mappings._default_.dynamic_templates.strings.match_mapping_type.txt}")
	private String templateStringMatchMappingType;

	@Value("${explore.templates.mappings._default_.dynamic_templates.strings.mapping.type.txt}")
	private String templateStringMappingType;

	@Value("${explore.templates.mappings._default_.dynamic_templates.strings.mapping.index.txt}")
	private String templateStringMappingIndex;

	@Value("${explore.templates.mappings._default_._all.enabled.txt}")
	private Boolean templateDefaultAllEnabled;

	@Value("${explore.templates.mappings._default_._source.enabled.txt}")
	private Boolean templateDefaultSourceEnabled;

	@Value("${explore.templates.mappings._default_.properties.timestamp.type.txt}")
	private String templateDefaultPropertiesTimestampType;

	@Value("${explore.templates.mappings._default_.properties.timestamp.doc_values.txt}")
	private Boolean templateDefaultPropertiesTimestampDocValues;

	/**
	 * Path that `getStateFile` wraps in a `File`.
	 */
	@Value("${explore.statefile.location.txt}")
	private String stateFileLocation;

	/**
	 * ISO-8601 period text, for example "P7D", parsed by Joda `Period.parse` in the matching
	 * `AsPeriod` getter.
	 */
	@Value("${explore.index.timeseries.initialLookBack.isoperiod.txt}")
	private String timeSeriesInitialLookbackISOPeriod;

	@Value("${explore.index.timeseries.retention.isoperiod.txt}")
	private String timeSeriesRetentionISOPeriod;

	@Value("${explore.index.timeseries.retention.minimumToKeep.txt}")
	private int timeSeriesRetentionMinToKeep;

	@Value("${explore.templates.mappings._default_.properties.DBTABLE.type.txt}")
	private String dbTableType;

	@Value("${explore.templates.mappings._default_.properties.DBTABLE.index.txt}")
	private String dbTableIndex;

	@Value("${explore.templates.mappings._default_.properties.FRAUD_IND.type.txt}")
	private String dbFraudIndType;

	@Value("${explore.templates.mappings._default_.properties.FRAUD_IND.index.txt}")
	private String dbFraudIndIndex;

	@Value("${explore.index.queue.size.txt}")
	private int queueSize;

	/**
	 * The SpEL expression splits the property on commas, so "A,B" becomes [A, B]; an empty
	 * property yields a one-element list holding an empty string.
	 */
	@Value("#{'${explore.index.tables.inclusions.txt}'.split(',')}")
	private List<String> includeExplorableTables;

	@Value("#{'${explore.index.tables.exclusions.txt}'.split(',')}")
	private List<String> excludeExplorableTables;

	@Value("${explore.index.table.extract.querystrategy.single.txt}")
	private boolean singleQueryStrategy;

	@Value("${explore.index.timeseries.retention.enabled.txt}")
	private boolean purge;

	@Value("${explore.templates.settings.index.requests.cache.enable.txt}")
	private boolean requestCache;

	/**
	 * Assigned only through the validating setter `setTimeSeriesISOPeriod`.
	 */
	private String timeSeriesISOPeriod;
	// field fieldname -> SchemaField
	private Map<String, SchemaField> exploreFieldTypes;

	/**
	 * The map that `exploreFieldTypes` held before the latest set; it stays null after the first
	 * set and is non-null from the second set onward.
	 */
	private Map<String, SchemaField> prevExploreFieldTypes = null;

	/**
	 * The schema registry is handed to the superclass, which keeps it.
	 */
	@Inject
	public ElasticsearchConfiguration(SchemaRegistry registry) {
		super.setRegistry(registry);
	}

	/**
	 * No start-up work; all state comes from injection and setters.
	 */
	@Override
	public void init() {
	}

	/**
	 * Queues the task on the single-thread `idxPool` and returns without waiting.
	 */
	@Override
	public void execute(Runnable r) {
		idxPool.execute(r);
	}

	/**
	 * Runs all callables on `enrichPool` and blocks until every one finishes; the futures come
	 * back in the order of the input collection.
	 */
	@Override
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> cbs) throws InterruptedException {
		return enrichPool.invokeAll(cbs);
	}

	public void setSniff(Boolean sniff) {
		this.sniff = sniff;
	}

	public void setAutodiscover(Boolean autodiscover) {
		this.autodiscover = autodiscover;
	}

	public void setClientTransportIgnoreClusterName(Boolean clientTransportIgnoreClusterName) {
		this.clientTransportIgnoreClusterName = clientTransportIgnoreClusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	@Override
	public void setHost(String host) {
		this.host = host;
	}

	public void setRemotePort(Integer remotePort) {
		this.remotePort = remotePort;
	}

	public void setClientTransportPingTimeout(Long clientTransportPingTimeout) {
		this.clientTransportPingTimeout = clientTransportPingTimeout;
	}

	public void setClientTransportNodesSamplerInterval(Long clientTransportNodesSamplerInterval) {
		this.clientTransportNodesSamplerInterval = clientTransportNodesSamplerInterval;
	}

	public void setMaxBulkActions(Integer maxBulkActions) {
		this.maxBulkActions = maxBulkActions;
	}

	public void setMaxBulkVolume(String maxBulkVolume) {
		this.maxBulkVolume = maxBulkVolume;
	}

	public void setFlushInterval(Long flushInterval) {
		this.flushInterval = flushInterval;
	}

	@Override
	public String getIndexName() {
		return indexName;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getClusterName() {
		return clusterName;
	}

	@Override
	public String getHost() {
		return host;
	}

	/**
	 * Always a one-element array, because only a single host is configured.
	 */
	@Override
	public String[] getHostArray() {
		return new String[] { host };
	}

	@Override
	public Integer getRemotePort() {
		return remotePort;
	}

	@Override
	public Boolean isSniff() {
		return sniff;
	}

	@Override
	public Boolean isAutodiscover() {
		return autodiscover;
	}

	@Override
	public Boolean isClientTransportIgnoreClusterName() {
		return clientTransportIgnoreClusterName;
	}

	@Override
	public Long getClientTransportPingTimeout() {
		return clientTransportPingTimeout;
	}

	@Override
	public Long getClientTransportNodesSamplerInterval() {
		return clientTransportNodesSamplerInterval;
	}

	@Override
	public Integer getMaxBulkActions() {
		return maxBulkActions;
	}

	@Override
	public Integer getMaxConcurrentBulkRequests() {
		return maxConcurrentBulkRequests;
	}

	@Override
	public String getMaxBulkVolume() {
		return maxBulkVolume;
	}

	@Override
	public int getEnrichmentBulkActions() {
		return enrichmentBulkActions;
	}

	/**
	 * Sets the same field that `explore.enrich.index.max_bulk_actions.txt` fills at injection.
	 */
	public void setEnrichmentBulkActions(int enrichmentBulkVolume) {
		this.enrichmentBulkActions = enrichmentBulkVolume;
	}

	@Override
	public int getEnrichmentThreadPoolSize() {
		return enrichmentThreadPoolSize;
	}

	/**
	 * Builds a new fixed pool sized to the argument, so the pool size and the reported size stay
	 * equal; calling it again replaces `enrichPool` without shutting down the previous pool.
	 */
	@Value("${explore.enrich.index.threadpoolsize.txt}")
	public void setEnrichmentThreadPoolSize(int enrichmentThreadPoolSize) {
		this.enrichmentThreadPoolSize = enrichmentThreadPoolSize;
		enrichPool = Executors.newFixedThreadPool(enrichmentThreadPoolSize);
	}

	@Override
	public Long getFlushInterval() {
		return flushInterval;
	}

	@Override
	public String getTransportType() {
		return transportType;
	}

	@Override
	public int getNumberOfShards() {
		return numberOfShards;
	}

	@Override
	public int getNumberOfReplicas() {
		return numberOfReplicas;
	}

	@Override
	public Boolean getIgnoreNullValues() {
		return ignoreNullValues;
	}

	@Override
	public Boolean getEnabledAllMapping() {
		return enabledAllMapping;
	}

	@Override
	public Boolean getEnabledSourceMapping() {
		return enabledSourceMapping;
	}

	@Override
	public String getTemplateName() {
		return templateName;
	}

	@Override
	public String getTemplate() {
		return template;
	}

	@Override
	public String getTemplateRefreshInterval() {
		return templateRefreshInterval;
	}

	@Override
	public Integer getTemplateNumberOfShards() {
		return templateNumberOfShards;
	}

	@Override
	public Integer getTemplateNumberOfReplica() {
		return templateNumberOfReplica;
	}

	@Override
	public String getTemplateStringMatch() {
		return templateStringMatch;
	}

	@Override
	public String getTemplateStringMatchMappingType() {
		return templateStringMatchMappingType;
	}

	@Override
	public String getTemplateStringMappingType() {
		return templateStringMappingType;
	}

	@Override
	public String getTemplateStringMappingIndex() {
		return templateStringMappingIndex;
	}

	@Override
	public Boolean getTemplateDefaultAllEnabled() {
		return templateDefaultAllEnabled;
	}

	@Override
	public Boolean getTemplateDefaultSourceEnabled() {
		return templateDefaultSourceEnabled;
	}

	@Override
	public String getTemplateDefaultPropertiesTimestampType() {
		return templateDefaultPropertiesTimestampType;
	}

	@Override
	public Boolean getTemplateDefaultPropertiesTimestampDocValues() {
		return templateDefaultPropertiesTimestampDocValues;
	}

	/**
	 * Falls back to `defaultValue` only when no index name was injected; the default-taking
	 * getters below all follow this pattern.
	 */
	@Override
	public String getIndexName(String defaultValue) {
		if (indexName == null) {
			return defaultValue;
		}
		return indexName;
	}

	@Override
	public String getType(String defaultValue) {
		if (type == null) {
			return defaultValue;
		}
		return type;
	}

	@Override
	public String getClusterName(String defaultValue) {
		if (clusterName == null) {
			return defaultValue;
		}
		return clusterName;
	}

	@Override
	public String getHost(String defaultValue) {
		if (host == null) {
			return defaultValue;
		}
		return host;
	}

	@Override
	public Integer getRemotePort(Integer defaultValue) {
		if (remotePort == null) {
			return defaultValue;
		}
		return remotePort;
	}

	@Override
	public Boolean isSniff(Boolean defaultValue) {
		if (sniff == null) {
			return defaultValue;
		}
		return sniff;
	}

	@Override
	public Boolean isAutodiscover(Boolean defaultValue) {
		if (autodiscover == null) {
			return defaultValue;
		}
		return autodiscover;
	}

	@Override
	public Boolean isClientTransportIgnoreClusterName(Boolean defaultValue) {
		if (clientTransportIgnoreClusterName == null) {
			return defaultValue;
		}
		return clientTransportIgnoreClusterName;
	}

	@Override
	public Long getClientTransportPingTimeout(Long defaultValue) {
		if (clientTransportPingTimeout == null) {
			return defaultValue;
		}
		return clientTransportPingTimeout;
	}

	/**
	 * Converts seconds to a `TimeValue`: with no configured value and a default of 5, the result
	 * is 5 seconds.
	 */
	@Override
	public TimeValue getClientTransportPingTimeoutAsTimeValue(Long defaultValue) {
		if (clientTransportPingTimeout == null) {
			return TimeValue.timeValueSeconds(defaultValue);
		}

		return TimeValue.timeValueSeconds(clientTransportPingTimeout);
	}

	@Override
	public Long getClientTransportNodesSamplerInterval(Long defaultValue) {
		if (clientTransportNodesSamplerInterval == null) {
			return defaultValue;
		}
		return clientTransportNodesSamplerInterval;
	}

	@Override
	public TimeValue getClientTransportNodesSamplerIntervalAsTimeValue(Long defaultValue) {
		if (clientTransportNodesSamplerInterval == null) {
			return TimeValue.timeValueSeconds(defaultValue);
		}
		return TimeValue.timeValueSeconds(clientTransportNodesSamplerInterval);
	}

	@Override
	public Integer getMaxBulkActions(Integer defaultValue) {
		if (maxBulkActions == null) {
			return defaultValue;
		}
		return maxBulkActions;
	}

	@Override
	public Integer getMaxConcurrentBulkRequests(Integer defaultValue) {
		if (maxConcurrentBulkRequests == null) {
			return defaultValue;
		}
		return maxConcurrentBulkRequests;
	}

	@Override
	public String getMaxBulkVolume(String defaultValue) {
		if (maxBulkVolume == null) {
			return defaultValue;
		}
		return maxBulkVolume;
	}

	/**
	 * Parses the configured volume, or the default when none is configured, using Elasticsearch
	 * byte units: "10mb" becomes 10485760 bytes. Text that does not parse causes an exception from
	 * `ByteSizeValue`.
	 */
	@Override
	public ByteSizeValue getMaxBulkVolumeAsByteSizeValue(String defaultValue) {
		String val = maxBulkVolume;
		if (maxBulkVolume == null) {
			val = defaultValue;
		}
		return ByteSizeValue.parseBytesSizeValue(val, "");
	}

	@Override
	public Long getFlushInterval(Long defaultValue) {
		if (flushInterval == null) {
			return defaultValue;
		}
		return flushInterval;
	}

	/**
	 * Same seconds conversion as the ping timeout: a configured 30 yields a 30-second interval.
	 */
	@Override
	public TimeValue getFlushIntervalAsTimeValue(Long defaultValue) {
		if (flushInterval == null) {
			return TimeValue.timeValueSeconds(defaultValue);
		}
		return TimeValue.timeValueSeconds(flushInterval);
	}

	public String getStateFileLocation() {
		return stateFileLocation;
	}

	/**
	 * Builds a new `File` on every call without checking that the path exists.
	 */
	@Override
	public File getStateFile() {
		return new File(getStateFileLocation());
	}

	/**
	 * Rejects any value starting with "P0" at injection, so "P0D" fails start-up while "P1D" is
	 * accepted; the check is only on the prefix, not on a parsed period.
	 */
	@Value("${explore.index.timeseries.isoperiod.txt}")
	public void setTimeSeriesISOPeriod(String timeSeriesISOPeriod) {
		if (timeSeriesISOPeriod.startsWith("P0")) {
			throw new IllegalArgumentException("explore.index.timeseries.isoperiod must be >P0");
		}
		this.timeSeriesISOPeriod = timeSeriesISOPeriod;
	}

	@Override
	public String getTimeSeriesISOPeriod() {
		return timeSeriesISOPeriod;
	}

	/**
	 * Parses on every call; malformed text makes Joda throw `IllegalArgumentException` here
	 * instead of at injection.
	 */
	@Override
	public Period getTimeSeriesISOPeriodAsPeriod() {
		return Period.parse(timeSeriesISOPeriod);
	}

	@Override
	public String getTimeSeriesInitialLookbackISOPeriod() {
		return timeSeriesInitialLookbackISOPeriod;
	}

	@Override
	public Period getTimeSeriesInitialLookbackISOPeriodAsPeriod() {
		return Period.parse(timeSeriesInitialLookbackISOPeriod);
	}

	@Override
	public String getTimeSeriesRetentionISOPeriod() {
		return timeSeriesRetentionISOPeriod;
	}

	@Override
	public Period getTimeSeriesRetentionISOPeriodAsPeriod() {
		return Period.parse(timeSeriesRetentionISOPeriod);
	}

	@Override
	public int getTimeSeriesRetentionMinToKeep() {
		return timeSeriesRetentionMinToKeep;
	}

	/**
	 * Shifts the current map into `prevExploreFieldTypes` before storing the new one, so only the
	 * last two maps are remembered. Synchronized with the getters so that a diff never sees a
	 * half-finished swap.
	 */
	public synchronized void setExploreFieldTypes(Map<String, SchemaField> exploreFieldTypes) {

		prevExploreFieldTypes = this.exploreFieldTypes;
		this.exploreFieldTypes = exploreFieldTypes;
	}

	/**
	 * Returns a read-only view of the current map, not a copy; it requires `setExploreFieldTypes`
	 * to have been called first.
	 */
	public synchronized Map<String, SchemaField> getExploreFieldTypes() {
		return Collections.unmodifiableMap(exploreFieldTypes);
	}

	/**
	 * Returns the keys of the current map that were absent from the previous one: previous {A, B}
	 * and current {B, C} give {C}. After the first set, previous is null, so every field counts as
	 * new. Removed or retyped fields are not reported. An empty result is returned as null, so
	 * callers must check for null. Calling again without a new set returns the same result.
	 */
	@Override
	public synchronized Map<String, SchemaField> getNewExploreFieldTypes() {

		Map<String, SchemaField> diffedExploreFieldTypes = new HashMap<String, SchemaField>(getExploreFieldTypes());

		if (prevExploreFieldTypes != null) {
			for (String key : prevExploreFieldTypes.keySet()) {
				diffedExploreFieldTypes.remove(key);
			}
		}

		if (diffedExploreFieldTypes.isEmpty()) {
			return null;
		} else {
			return diffedExploreFieldTypes;
		}

	}

	@Override
	public String getDbTableType() {
		return dbTableType;
	}

	@Override
	public String getDbTableIndex() {
		return dbTableIndex;
	}

	public String getDbFraudIndType() {
		return dbFraudIndType;
	}

	public String getDbFraudIndIndex() {
		return dbFraudIndIndex;
	}

	@Override
	public int getQueueSize() {
		return queueSize;
	}

	@Override
	public List<String> getIncludeExplorableTables() {
		return includeExplorableTables;
	}

	public List<String> getExcludeExplorableTables() {
		return excludeExplorableTables;
	}

	/**
	 * A table is indexable when the inherited inclusion/exclusion check passes against the two
	 * comma-split table lists.
	 */
	@Override
	public boolean isIndexableTable(String tableName) {
		return checkInclusionAndExclusion(tableName, getIncludeExplorableTables(), getExcludeExplorableTables());
	}

	@Override
	public boolean isSingleQueryStrategy() {
		return singleQueryStrategy;
	}

	@Override
	public boolean isPurge() {
		return purge;
	}

	@Override
	public boolean isRequestCache() {
		return requestCache;
	}

	/**
	 * Uses a wildcard inclusion with no exclusions, so the result depends only on what the
	 * inherited `checkCustomFieldIndexable` decides about the field type and model.
	 */
	@Override
	public boolean isCustomFieldIndexable(String fieldName, FieldType fieldType, FieldTypeModel model) {
		List<String> inclusions = Arrays.asList("*");
		List<String> exclusions = Collections.emptyList();
		return checkCustomFieldIndexable(fieldName, fieldType, model, inclusions, exclusions);
	}

	/**
	 * Returns null, so read-only resources cannot be obtained from this configuration.
	 */
	@Override
	public <V, PK extends Serializable> ReadableIndexResource<V, PK> newReadableResource(String schemaName, String name,
			Class<V> type) {
		return null;
	}

	@Override
	public <V, PK extends Serializable> WritableIndexResource<V, PK> newWritableResource(String schemaName, String name,
			Class<V> type) {
		// Each resource gets this configuration, which gives it access to the pools and the bulk
		// settings.
		return new ESWritableIndexResource<V, PK>(schemaName, name, this, type);
	}

	@Override
	public <V, PK extends Serializable> WritableIndexDAO<V, PK> newReadWriteIndexDAO(
			WritableIndexResource<V, PK> resource, Class<V> type) {
		return new ESWritableIndexDAO<V, PK>(resource, type);
	}

	@Override
	public <V, PK extends Serializable> ReadableIndexDAO<V, PK> newReadOnlyIndexDAO(
			ReadableIndexResource<V, PK> resource, Class<V> type) {
		// Returns null, like `newReadableResource`.
		return null;
	}

	@Override
	public <V, PK extends Serializable> FacetReadableIndexResource<V, PK> newTaxoReadableResource(String schemaName,
			String name, Class<V> type) {
		// The facet taxonomy factories here and below are not supported by this configuration and
		// throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public <V, PK extends Serializable> FacetWritableIndexResource<V, PK> newTaxoWritableResource(String schemaName,
			String name, Class<V> type) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetReadableIndexResource<V, PK> resource,
			Class<V> type) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetWritableIndexResource<V, PK> resource,
			Class<V> type) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns null until `setExploreFieldTypes` has supplied a map. Otherwise each setting is
	 * written under a flat "explore.templates." key; the `"" +` concatenation turns a missing
	 * value into the text "null" instead of skipping it.
	 */
	@Override
	public Settings getTemplateSettings() {
		if (exploreFieldTypes == null) {
			return null;
		}
		Properties props = new Properties();
		props.setProperty("explore.templates.name", "" + getTemplateName());
		props.setProperty("explore.templates.template", "" + getTemplate());

		props.setProperty("explore.templates.settings.refresh_interval", "" + getTemplateRefreshInterval());
		props.setProperty("explore.templates.settings.number_of_shards", "" + getTemplateNumberOfShards());
		props.setProperty("explore.templates.settings.number_of_replicas", "" + getTemplateNumberOfReplica());
		props.setProperty("explore.templates.settings.index.requests.cache.enable", "" + isRequestCache());
		// The numeric segment 0 places the strings dynamic template as the first entry of the
		// `dynamic_templates` list in flattened form.
		props.setProperty("explore.templates.mappings._default_.dynamic_templates.0.strings.match",
				"" + getTemplateStringMatch());
		props.setProperty("explore.templates.mappings._default_.dynamic_templates.0.strings.match_mapping_type",
				"" + getTemplateStringMatchMappingType());
		props.setProperty("explore.templates.mappings._default_.dynamic_templates.0.strings.mapping.type",
				"" + getTemplateStringMappingType());
		props.setProperty("explore.templates.mappings._default_.dynamic_templates.0.strings.mapping.index",
				"" + getTemplateStringMappingIndex());

		props.setProperty("explore.templates.mappings._default_._all.enabled", "" + getTemplateDefaultAllEnabled());
		props.setProperty("explore.templates.mappings._default_._source.enabled", "" + getTemplateDefaultSourceEnabled());

		props.setProperty("explore.templates.mappings._default_.properties.@timestamp.type",
				"" + getTemplateDefaultPropertiesTimestampType());
		props.setProperty("explore.templates.mappings._default_.properties.@timestamp.doc_values",
				"" + getTemplateDefaultPropertiesTimestampDocValues());

		// Fixed mappings for the `DBTABLE` and `FRAUD_IND` properties, added alongside the
		// schema-derived fields below.
		props.setProperty("explore.templates.mappings._default_.properties.DBTABLE.type", "" + getDbTableType());
		props.setProperty("explore.templates.mappings._default_.properties.DBTABLE.index", "" + getDbTableIndex());
		props.setProperty("explore.templates.mappings._default_.properties.FRAUD_IND.type", "" + getDbFraudIndType());
		props.setProperty("explore.templates.mappings._default_.properties.FRAUD_IND.index", "" + getDbFraudIndIndex());

		// Adds a mapping for each schema field that has a data type. A null schema field, an
		// unknown `LuceneFieldType`, or a null data type name all leave the field out. A field
		// "amount" produces `properties.amount.index = not_analyzed` plus `properties.amount.type`
		// set to whatever `toDataTypeName` returns.
		for (Map.Entry<String, SchemaField> entry : exploreFieldTypes.entrySet()) {
			String exploreField = entry.getKey();
			SchemaField lf = entry.getValue();
			if (lf == null) {
				continue;
			}
			LuceneFieldType lft = LuceneFieldType.valueOf(lf);

			if (lft != null) {
				// luceneField -> ESDataType

				String dataTypeName = lft.toDataTypeName(lf);
				if (dataTypeName != null) {
					// format hierarchy.exploreField.index
					props.setProperty("explore.templates.mappings._default_.properties." + exploreField + ".index",
							"not_analyzed");
					// format hierarchy.exploreField.type
					props.setProperty("explore.templates.mappings._default_.properties." + exploreField + ".type",
							dataTypeName);
				}
			}
		}
		// `getAsSettings("explore.templates")` strips that prefix, so the result holds keys such
		// as "name", "settings.number_of_shards" and "mappings._default_.properties.amount.type".
		Settings ret = org.elasticsearch.common.settings.Settings.builder().put(props).build();
		Settings templateSettings = ret.getAsSettings("explore.templates");
		return templateSettings;
	}

	/**
	 * Applies the same per-field rules as `getTemplateSettings` to only the given fields, with
	 * keys rooted at "properties." and no template prefix. `newFields` must not be null, so a null
	 * result from `getNewExploreFieldTypes` has to be checked before calling.
	 */
	@Override
	public Settings getMappingSettings(Map<String, SchemaField> newFields) {

		Properties props = new Properties();
		for (Map.Entry<String, SchemaField> entry : newFields.entrySet()) {
			String exploreField = entry.getKey();
			SchemaField lf = entry.getValue();
			if (lf == null) {
				continue;
			}
			LuceneFieldType lft = LuceneFieldType.valueOf(lf);

			if (lft != null) {
				// luceneField -> ESDataType

				String dataTypeName = lft.toDataTypeName(lf);
				if (dataTypeName != null) {
					// format hierarchy.exploreField.index
					props.setProperty("properties." + exploreField + ".index", "not_analyzed");
					// format hierarchy.exploreField.type
					props.setProperty("properties." + exploreField + ".type", dataTypeName);
				}
			}
		}

		Settings ret = org.elasticsearch.common.settings.Settings.builder().put(props).build();
		return ret;
	}

	/**
	 * Stays null unless `setOverrideExploreFields` receives a non-empty list; that null is what
	 * makes `getExploreFields` read from the database.
	 */
	private Set<String> overideExploreFields;

	/**
	 * Explore fields to index are read from the db, unless overridden by setting
	 * explore.index.fields.inclusions.txt to a comma separated list of field
	 * hierarchies.
	 */
	public Set<String> getExploreFields(SorDAO sorDAO, TypeModel typeModel) {
		// `typeModel` is passed on to `getOverrideExploreFields`, which does not consult it.
		return (overideExploreFields != null) ? getOverrideExploreFields(typeModel)
				: (sorDAO.getExploreFields("explore_fields"));

	}

	/**
	 * The trailing colon supplies an empty default when the property is absent. Copying into a
	 * `HashSet` drops duplicates, so "a,b,a" is stored as {a, b}.
	 */
	@Value("#{'${explore.index.fields.inclusions.txt:}'.split(',')}")
	public void setOverrideExploreFields(List<String> overideExploreFields) {
		if (overideExploreFields == null || isEmpty(overideExploreFields)) {
			return;
		}
		List<String> overidenExploreFields = new ArrayList<String>(overideExploreFields);
		this.overideExploreFields = new HashSet<String>();
		for (String overideExploreField : overidenExploreFields) {
			this.overideExploreFields.add(overideExploreField);
		}
	}

	/**
	 * Returns a fresh copy, so callers may change it without touching the stored set. It assumes
	 * the override set is non-null, which `getExploreFields` checks before calling.
	 */
	public Set<String> getOverrideExploreFields(TypeModel typeModel) {
		return new HashSet<String>(overideExploreFields);
	}

	@Override
	public String getDefaultSchemaName() {
		// No default schema name; callers must supply one themselves.
		return null;
	}

	/**
	 * The facet, store and searchable field lists are comma-split like the table lists.
	 */
	@Value("#{'${index.facet.fields.inclusions.txt}'.split(',')}")
	private List<String> includeIndexFacetFields;
	@Value("#{'${index.facet.fields.exclusions.txt}'.split(',')}")
	private List<String> excludeIndexFacetFields;

	@Value("#{'${index.store.fields.txt}'.split(',')}")
	private List<String> indexStoreFields;

	@Value("#{'${index.searchable.fields.inclusions.txt}'.split(',')}")
	private List<String> includeSearchableFields;
	@Value("#{'${index.searchable.fields.exclusions.txt}'.split(',')}")
	private List<String> excludeSearchableFields;

	@Override
	public boolean isSearchable(String fieldName) {
		return checkInclusionAndExclusion(fieldName, includeSearchableFields, excludeSearchableFields);
	}

	@Override
	public boolean isFacetable(String fieldName) {
		return checkInclusionAndExclusion(fieldName, includeIndexFacetFields, excludeIndexFacetFields);
	}

	@Override
	public boolean isStorable(String fieldName) {
		// Exact, case-sensitive membership only; unlike the inclusion/exclusion checks, no
		// wildcard is considered.
		boolean isStorable = false;
		if (indexStoreFields != null && indexStoreFields.contains(fieldName)) {
			isStorable = true;
		}
		return isStorable;
	}

	@Override
	public boolean isIndexable(String fieldName, FieldType fieldType, Application app, Collection<String> inclusions) {

		// A null name or type is never indexable; `app` is not consulted anywhere in this method.
		if (fieldName == null || fieldType == null) {
			return false;
		}
		boolean isRuleAccessible = fieldType.isRuleAccessible();

		// `&&` binds tighter than `||`, so "@RULEACCESSIBLE" admits a field only if its type is
		// rule-accessible, while "*" or the exact name admit it unconditionally. For example, with
		// ["@RULEACCESSIBLE"], a rule-accessible "amount" is true and any other field is false.
		// `inclusions` must not be null.
		if (inclusions.contains("*") || inclusions.contains(fieldName)
				|| inclusions.contains("@RULEACCESSIBLE") && isRuleAccessible) {
			return true;
		}
		return false;
	}

	@Override
	public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(ReadableIndexResource<V, PK> resource,
			Class<V> type) {
		// Doc-value facet DAOs are not supported by this configuration and throw, for readable and
		// writable resources alike.
		throw new UnsupportedOperationException();
	}

	@Override
	public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(WritableIndexResource<V, PK> resource,
			Class<V> type) {
		throw new UnsupportedOperationException();
	}

}
