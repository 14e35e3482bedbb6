/*
 * Holds the Spring-injected settings for an Elasticsearch-backed fraud index and serves them to
 * the index layer. Most values arrive one by one through @Value setters, and getters hand them
 * back, some with a caller-supplied default when the value is unset. The getExploreSettings,
 * getTemplateSettings and getMappingSettings methods turn those values, together with the current
 * map of explore field types, into Elasticsearch Settings for index, template and per-field
 * mapping creation. setExploreFieldTypes keeps the prior map, and getNewExploreFieldTypes diffs
 * against it to find the fields added since then. Work is run on two executors: a single-thread
 * indexing pool and an enrichment pool that is only created once its size is injected.
 */
package com.ralnoro.finance.fraud.analysis.fgr;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESWritableIndexDAO;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ExploreConfigurable;
import com.ralnoro.finance.fraud.txserver.common.Application;
import com.ralnoro.finance.fraud.txserver.common.SorDAO;
import com.ralnoro.finance.fraud.txserver.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.FacetWritableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.IndexConfiguration;
import com.ralnoro.finance.fraud.txserver.index.ReadableIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.ReadableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.WritableIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.WritableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneFieldType;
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

@Component
@ComponentScan
public class FGAConfiguration extends IndexConfiguration implements ExploreConfigurable, Serializable {

    private static final long serialVersionUID = 1751710910552254465L;

    private String indexName;

    private String type;

    private String clusterName;

    private String host;

    private Integer remotePort;

    private Boolean sniff;

    private Boolean autodiscover;

    private Boolean clientTransportIgnoreClusterName;

    private Long clientTransportPingTimeout;

    private Long clientTransportNodesSamplerInterval;

    private Integer maxBulkActions;

    /**
     * The number of actions per enrichment bulk request, read from its own property rather than
     * from the general maxBulkActions value.
     */
    private int enrichmentBulkActions;

    /**
     * Sizes the enrichment pool; setEnrichmentThreadPoolSize builds enrichPool from this value at
     * the moment it is injected.
     */
    private int enrichmentThreadPoolSize;

    private Integer maxConcurrentBulkRequests;

    /**
     * Kept as text, such as "5mb", and only parsed into bytes by getMaxBulkVolumeAsByteSizeValue.
     */
    private String maxBulkVolume;

    /**
     * The *AsTimeValue getters read this value as a number of seconds, as they also do for the
     * ping timeout and the sampler interval.
     */
    private Long flushInterval;

    private String transportType;

    private int numberOfShards;

    private int numberOfReplicas;

    private Boolean ignoreNullValues;

    private Boolean enabledAllMapping;

    private Boolean enabledSourceMapping;

    private String templateName;

    private String template;

    private String templateRefreshInterval;

    private Integer templateNumberOfShards;

    private Integer templateNumberOfReplica;

    private String templateStringMatch;

    private String templateStringMatchMappingType;

    private String templateStringMappingType;

    private String templateStringMappingIndex;

    private Boolean templateDefaultAllEnabled;

    private Boolean templateDefaultSourceEnabled;

    private String templateDefaultPropertiesTimestampType;

    private Boolean templateDefaultPropertiesTimestampDocValues;

    private String stateFileLocation;

    /**
     * ISO-8601 period text, parsed on each call by the matching *AsPeriod getter; the retention
     * period below works the same way.
     */
    private String timeSeriesInitialLookbackISOPeriod;

    private String timeSeriesRetentionISOPeriod;

    private int timeSeriesRetentionMinToKeep;

    private String dbTableType;

    private String dbTableIndex;

    private String dbFraudIndType;

    private String dbFraudIndIndex;

    private int queueSize;

    /**
     * Filled by splitting the property on commas with no trimming, so "A, B" yields "A" and " B"
     * with a leading space, and an empty property yields one empty string.
     */
    private List<String> includeExplorableTables;

    private List<String> excludeExplorableTables;

    private boolean singleQueryStrategy;

    private boolean purge;

    private boolean requestCache;

    /**
     * setTimeSeriesISOPeriod rejects any text starting with "P0", so once injected this holds a
     * period such as "P1D".
     */
    private String timeSeriesISOPeriod;

    /**
     * A single worker thread, so tasks given to execute run one at a time in the order they were
     * submitted. Being transient, it is null after deserialization, because field initializers do
     * not run then.
     */
    private transient ExecutorService idxPool = Executors.newFixedThreadPool(1);

    /**
     * Null until setEnrichmentThreadPoolSize or setEnrichPool runs, so invokeAll must not be
     * called before either one.
     */
    private transient ExecutorService enrichPool;

    /**
     * Stays null when the inclusion property is empty, because setOverrideExploreFields then
     * leaves it untouched.
     */
    private Set<String> overideExploreFields;

    /**
     * Port range text copied unchanged into the embedded node's http.port by getServerProperties;
     * the index range below goes to transport.tcp.port.
     */
    private String localRestPortRanges;

    private String localIndexPortRanges;

    /**
     * The SpEL expression splits the property on commas, so "a,b" becomes the list [a, b]. The
     * four lists below are built the same way.
     */
    @Value("#{'${index.facet.fields.inclusions.txt}'.split(',')}")
    private List<String> includeIndexFacetFields;

    @Value("#{'${index.facet.fields.exclusions.txt}'.split(',')}")
    private List<String> excludeIndexFacetFields;

    /**
     * isStorable tests this list for exact, case-sensitive membership of a field name.
     */
    @Value("#{'${index.store.fields.txt}'.split(',')}")
    private List<String> indexStoreFields;

    @Value("#{'${index.searchable.fields.inclusions.txt}'.split(',')}")
    private List<String> includeSearchableFields;

    @Value("#{'${index.searchable.fields.exclusions.txt}'.split(',')}")
    private List<String> excludeSearchableFields;

    /**
     * The schema registry goes to the superclass. Every other setting arrives later through setter
     * injection, so getters that parse or dereference their values must not be used during
     * construction.
     */
    @Inject
    public FGAConfiguration(SchemaRegistry registry) {
        // The diff baseline starts empty, so the first getNewExploreFieldTypes call after
        // setExploreFieldTypes reports every field as new.
        this.prevExploreFieldTypes = null;
        super.setRegistry(registry);
    }

    /**
     * Does nothing; all values come from injection, so there is no further setup step to call.
     */
    @Override
    public void init() {}

    /**
     * Queues the task on the one-thread indexing pool and returns at once; the caller does not
     * wait for it to run.
     */
    @Override
    public void execute(Runnable r) {
        idxPool.execute(r);
    }

    /**
     * Blocks until every callable has finished, following the ExecutorService.invokeAll contract.
     * At most enrichmentThreadPoolSize of them run at the same time.
     */
    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> cbs)
            throws InterruptedException {
        return enrichPool.invokeAll(cbs);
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
     * Always a single-element array built from the one configured host; a null host gives an array
     * holding null.
     */
    @Override
    public String[] getHostArray() {
        return new String[] {
            host
        };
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

    @Override
    public int getEnrichmentThreadPoolSize() {
        return enrichmentThreadPoolSize;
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
     * The default applies only when the field is null, which means the property was never set. A
     * configured value always wins: with indexName "fraud", getIndexName("x") returns "fraud". The
     * other defaulting getters below follow the same rule.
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

    /**
     * remotePort has no injected property, so this usually returns defaultValue; for example,
     * getRemotePort(9300) gives 9300 unless setRemotePort was called.
     */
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
     * Both the configured value and the fallback are read as seconds, so a value of 30 yields a
     * TimeValue of 30 seconds.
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
     * The configured text is used when present and defaultValue otherwise, then parsed. With
     * binary units, "5mb" becomes 5 × 1024 × 1024 = 5242880 bytes, and text that cannot be parsed
     * makes the parse throw.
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
     * Resolves the state file against the server data path. For example, with a data path of
     * "/srv/data", the location "state.json" becomes "/srv/data/state.json".
     */
    @Override
    public File getStateFile() {
        // This is a substring test, so any location that already contains the data path text is
        // used as given; "/srv/data/state.json" stays as it is instead of becoming
        // "/srv/data/srv/data/state.json".
        if (stateFileLocation.contains(getServerDataPath())) {
            return new File(stateFileLocation);
        }
        return new File(getServerDataPath(), stateFileLocation);
    }

    @Override
    public String getTimeSeriesISOPeriod() {
        return timeSeriesISOPeriod;
    }

    /**
     * Each call parses anew with Joda, so "P7D" gives seven days, and malformed or null text makes
     * Period.parse throw instead of returning a value.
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
     * Returns a read-only view over the current map, so callers cannot change it.
     * setExploreFieldTypes must have run first, because wrapping a null map throws.
     */
    public synchronized Map<String, SchemaField> getExploreFieldTypes() {
        return Collections.unmodifiableMap(exploreFieldTypes);
    }

    /**
     * The current field-name-to-schema map. It is replaced as a whole by setExploreFieldTypes and
     * never edited in place here.
     */
    private Map<String, SchemaField> exploreFieldTypes;

    /**
     * The map that was current before the latest setExploreFieldTypes call.
     * getNewExploreFieldTypes uses it as the diff baseline.
     */
    private Map<String, SchemaField> prevExploreFieldTypes = null;

    /**
     * Synchronized with setExploreFieldTypes, so the current and previous maps are read as a pair
     * and not halfway through a swap.
     */
    @Override
    public synchronized Map<String, SchemaField> getNewExploreFieldTypes() {
        // A mutable copy, so removing the old keys does not touch the stored map. For example,
        // with previous keys {A, B} and current keys {A, B, C}, the result is {C}.
        Map<String, SchemaField> diffedExploreFieldTypes = new HashMap<>(getExploreFieldTypes());
        if (prevExploreFieldTypes != null) {
            for (String key: prevExploreFieldTypes.keySet()) {
                diffedExploreFieldTypes.remove(key);
            }
        }
        // Returns null rather than an empty map when nothing was added. For example, with previous
        // {A, B} and current {A}, every current key is removed and the result is null, so callers
        // must check for null.
        if (diffedExploreFieldTypes.isEmpty()) {
            return null;
        }
        return diffedExploreFieldTypes;

    }

    @Override
    public String getDbTableType() {
        return dbTableType;
    }

    @Override
    public String getDbTableIndex() {
        return dbTableIndex;
    }

    @Override
    public String getDbFraudIndType() {
        return dbFraudIndType;
    }

    @Override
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
     * The table name is checked against the comma-split inclusion and exclusion lists by the
     * inherited checkInclusionAndExclusion.
     */
    @Override
    public boolean isIndexableTable(String tableName) {
        return checkInclusionAndExclusion(tableName, getIncludeExplorableTables(),
                getExcludeExplorableTables());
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
     * Always passes the fixed inclusion "*" and no exclusions, so the result depends only on what
     * the inherited check does with the field, its type and its model.
     */
    @Override
    public boolean isCustomFieldIndexable(String fieldName, FieldType fieldType,
            FieldTypeModel model) {
        List<String> inclusions = Arrays.asList("*");
        List<String> exclusions = Collections.emptyList();
        return checkCustomFieldIndexable(fieldName, fieldType, model, inclusions,
                exclusions);
    }

    /**
     * Returns null. Of the factory methods here, only newWritableResource and newReadWriteIndexDAO
     * build an object.
     */
    @Override
    public <V, PK extends Serializable> ReadableIndexResource<V, PK> newReadableResource(
            String schemaName, String name, Class<V> type) {
        return null;
    }

    /**
     * Each call builds a new writable resource that holds this configuration, so that resource
     * reads the settings above from this instance.
     */
    @Override
    public <V, PK extends Serializable> WritableIndexResource<V, PK> newWritableResource(
            String schemaName, String name, Class<V> type) {
        return new FGAWritableIndexResource<V, PK>(schemaName, name, this, type);
    }

    /**
     * Wraps the given writable resource in an Elasticsearch DAO for the given value class.
     */
    @Override
    public <V, PK extends Serializable> WritableIndexDAO<V, PK> newReadWriteIndexDAO(
            WritableIndexResource<V, PK> resource, Class<V> type) {

        return new ESWritableIndexDAO<V, PK>(resource, type);
    }

    @Override
    public <V, PK extends Serializable> ReadableIndexDAO<V, PK> newReadOnlyIndexDAO(
            ReadableIndexResource<V, PK> resource, Class<V> type) {
        return null;
    }

    @Override
    public <V, PK extends Serializable> FacetReadableIndexResource<V, PK> newTaxoReadableResource(
            String schemaName, String name, Class<V> type) {
        return null;
    }

    @Override
    public <V, PK extends Serializable> FacetWritableIndexResource<V, PK> newTaxoWritableResource(
            String schemaName, String name, Class<V> type) {
        return null;
    }

    @Override
    public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(
            FacetReadableIndexResource<V, PK> resource, Class<V> type) {
        return null;
    }

    @Override
    public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(
            FacetWritableIndexResource<V, PK> resource, Class<V> type) {
        return null;
    }

    @Override
    public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(
            ReadableIndexResource<V, PK> resource, Class<V> type) {
        return null;
    }

    @Override
    public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(
            WritableIndexResource<V, PK> resource, Class<V> type) {
        return null;
    }

    /**
     * Builds flat "fga.index.*" settings from the shard, replica, null-value and _all/_source
     * mapping values. Because each value is turned into text with "" + value, a null Boolean is
     * stored as the text "null".
     */
    @Override
    public Settings getExploreSettings() {
        Properties props = new Properties();
        props.setProperty("fga.index.index_settings.index.number_of_shards",
                "" + getNumberOfShards());
        props.setProperty("fga.index.index_settings.index.number_of_replicas",
                "" + getNumberOfReplicas());
        props.setProperty("fga.index.ignore_null_values", "" + getIgnoreNullValues());
        props.setProperty("fga.index.type_mapping._all.enabled",
                "" + getEnabledAllMapping());
        props.setProperty("fga.index.type_mapping._source.enabled",
                "" + getEnabledSourceMapping());
        // Unlike getTemplateSettings, the prefix stays on the keys; callers see keys that start
        // with "fga.index.".
        Settings ret = Settings.settingsBuilder().put(props).build();
        return ret;
    }

    /**
     * Assembles an index template from the template properties, the DBTABLE and FRAUD_IND column
     * mappings and one entry per explore field. All keys are first built under "fga.templates."
     * and that prefix is removed at the end.
     */
    @Override
    public Settings getTemplateSettings() {
        Properties props = new Properties();
        props.setProperty("fga.templates.name", "" + getTemplateName());
        props.setProperty("fga.templates.template",
                "" + getTemplate());
        props.setProperty(
                "fga.templates.settings.refresh_interval",
                "" + getTemplateRefreshInterval());
        props.setProperty(
                "fga.templates.settings.number_of_shards",
                "" + getTemplateNumberOfShards());
        props.setProperty(
                "fga.templates.settings.number_of_replicas",
                "" + getTemplateNumberOfReplica());
        props.setProperty(
                "fga.templates.settings.index.requests.cache.enable",
                "" + isRequestCache());
        props.setProperty(
                "fga.templates.mappings._default_.dynamic_templates.0.strings.match",
                "" + getTemplateStringMatch());
        props.setProperty(
                "fga.templates.mappings._default_.dynamic_templates.0.strings.match_mapping_type",
                "" + getTemplateStringMatchMappingType());
        props.setProperty(
                "fga.templates.mappings._default_.dynamic_templates.0.strings.mapping.type",
                "" + getTemplateStringMappingType());
        props.setProperty(
                "fga.templates.mappings._default_.dynamic_templates.0.strings.mapping.index",
                "" + getTemplateStringMappingIndex());
        props.setProperty(
                "fga.templates.mappings._default_._all.enabled",
                "" + getTemplateDefaultAllEnabled());
        props.setProperty(
                "fga.templates.mappings._default_._source.enabled",
                "" + getTemplateDefaultSourceEnabled());
        props.setProperty(
                "fga.templates.mappings._default_.properties.@timestamp.type",
                "" + getTemplateDefaultPropertiesTimestampType());
        props.setProperty(
                "fga.templates.mappings._default_.properties.@timestamp.doc_values",
                "" + getTemplateDefaultPropertiesTimestampDocValues());
        props.setProperty(
                "fga.templates.mappings._default_.properties.DBTABLE.type",
                "" + getDbTableType());
        props.setProperty(
                "fga.templates.mappings._default_.properties.DBTABLE.index",
                "" + getDbTableIndex());
        props.setProperty(
                "fga.templates.mappings._default_.properties.FRAUD_IND.type",
                "" + getDbFraudIndType());
        props.setProperty(
                "fga.templates.mappings._default_.properties.FRAUD_IND.index",
                "" + getDbFraudIndIndex());

        // Now deal with explore table columns
        Map<String, SchemaField> locexploreFieldTypes = exploreFieldTypes;
        // Needs setExploreFieldTypes to have supplied a map; each entry whose schema resolves to
        // an Elasticsearch data type gets a not_analyzed mapping.
        for (String exploreField : locexploreFieldTypes.keySet()) {
            SchemaField lf = locexploreFieldTypes.get(exploreField);
            if (lf == null) {
                // Skip fields without a schema definition
                continue;
            }
            // Entries are skipped when no Lucene type matches the schema field or when that type
            // has no data type name. Such fields get no explicit mapping and are left to the
            // dynamic string template.
            LuceneFieldType lft = LuceneFieldType.valueOf(lf);
            if (lft != null) {
                String dataTypeName = lft.toDataTypeName(lf);
                // For a field named AMOUNT this writes "...properties.AMOUNT.index" =
                // "not_analyzed" and "...properties.AMOUNT.type" = the resolved type name.
                if (dataTypeName != null) {
                    props.setProperty("fga.templates.mappings._default_.properties." +
                            exploreField + ".index",
                            "not_analyzed");
                    props.setProperty("fga.templates.mappings._default_.properties." +
                            exploreField + ".type",
                            dataTypeName);
                }
            }
        }

        // Here Settings.builder() is used, while getExploreSettings uses settingsBuilder(); both
        // feed the same Properties into a new Settings object.
        Settings ret = Settings.builder().put(props).build();
        // Returns only the group under "fga.templates" with that prefix removed, so
        // "fga.templates.name" comes back as "name" and field mappings as
        // "mappings._default_.properties.<field>.type".
        return ret.getAsSettings("fga.templates");
    }

    /**
     * Builds a bare "properties.<field>.index/type" mapping for just the given fields, applying
     * the same skip rules as the template loop. getNewExploreFieldTypes returns null when nothing
     * is new, so callers must check for that before passing its result here.
     */
    @Override
    public Settings getMappingSettings(Map<String, SchemaField> newFields) {
        Properties props = new Properties();
        // Now deal with explore table columns
        for (String exploreField : newFields.keySet()) {
            // Only the field names and types go into the result, with no "fga." prefix. This keeps
            // it a plain properties block for the fields being added.
            SchemaField lf = newFields.get(exploreField);
            if (lf == null) {
                // Skip fields without a schema definition
                continue;
            }
            LuceneFieldType lft = LuceneFieldType.valueOf(lf);
            if (lft != null) {
                String dataTypeName = lft.toDataTypeName(lf);
                if (dataTypeName != null) {
                    props.setProperty("properties." +
                            exploreField + ".index",
                            "not_analyzed");
                    props.setProperty("properties." +
                            exploreField + ".type", dataTypeName);
                }
            }
        }

        // An empty or all-skipped input yields an empty Settings object rather than null.
        Settings ret = Settings.builder().put(props).build();
        return ret;
    }

    /**
     * Both arguments are ignored. It returns the configured override set itself, not a copy, so
     * changes a caller makes show up here, and the result is null when no override property was
     * given.
     */
    public Set<String> getExploreFields(SorDAO sorDAO, TypeModel typeModel) {
        return getOverideExploreFields();

    }

    /**
     * Returns a fresh copy, unlike getExploreFields, so callers can change it freely; the
     * typeModel argument is ignored. The configured set must exist, since the HashSet constructor
     * throws on null.
     */
    public Set<String> getOverrideExploreFields(TypeModel typeModel) {
        HashSet<String> fields = new HashSet<String>(overideExploreFields);
        return fields;
    }

    @Override
    public String getDefaultSchemaName() {
        return null;
    }

    /**
     * Both lists come from comma-split properties, so an unset property arrives as a list holding
     * one empty string, not an empty list.
     */
    @Override
    public boolean isSearchable(String fieldName) {
        boolean isSearchable = checkInclusionAndExclusion(fieldName, includeSearchableFields,
                excludeSearchableFields);
        return isSearchable;
    }

    @Override
    public boolean isFacetable(String fieldName) {
        boolean isFacetable = checkInclusionAndExclusion(fieldName, includeIndexFacetFields,
                excludeIndexFacetFields);
        return isFacetable;
    }

    /**
     * Returns true only for an exact, case-sensitive entry in the store list; a null list means
     * nothing is storable.
     */
    @Override
    public boolean isStorable(String fieldName) {
        boolean isStorable = false;
        if (indexStoreFields != null && indexStoreFields.contains(fieldName)) {
            isStorable = true;
        }
        return isStorable;
    }

    /**
     * Returns false for a null name or type before reading the inclusions, which must not be null.
     */
    @Override
    public boolean isIndexable(String fieldName, FieldType fieldType, Application app,
            Collection<String> inclusions) {
        if (fieldName == null || fieldType == null) {
            return false;
        }
        boolean isRuleAccessible = fieldType.isRuleAccessible();
        // Because && binds tighter than ||, this reads as "*" OR the exact name OR
        // ("@RULEACCESSIBLE" AND rule-accessible). For example, inclusions ["@RULEACCESSIBLE"]
        // admit a rule-accessible field and reject every other field.
        if (inclusions.contains("*") || inclusions.contains(fieldName)
                || inclusions.contains("@RULEACCESSIBLE") && isRuleAccessible) {
            return true;
        }
        return false;
    }

    /**
     * Returns the same field as isSniff(); the next two getters likewise mirror isAutodiscover()
     * and isClientTransportIgnoreClusterName().
     */
    public Boolean getSniff() {
        return sniff;
    }

    public Boolean getAutodiscover() {
        return autodiscover;
    }

    public Boolean getClientTransportIgnoreClusterName() {
        return clientTransportIgnoreClusterName;
    }

    /**
     * This is the baseline that getNewExploreFieldTypes diffs against, exposed without copying.
     */
    public Map<String, SchemaField> getPrevExploreFieldTypes() {
        return prevExploreFieldTypes;
    }

    /**
     * The executor returned here is the live pool, so shutting it down also stops execute().
     */
    public ExecutorService getIdxPool() {
        return idxPool;
    }

    public ExecutorService getEnrichPool() {
        return enrichPool;
    }

    public Set<String> getOverideExploreFields() {
        return overideExploreFields;
    }

    public List<String> getIncludeIndexFacetFields() {
        return includeIndexFacetFields;
    }

    public List<String> getExcludeIndexFacetFields() {
        return excludeIndexFacetFields;
    }

    public List<String> getIndexStoreFields() {
        return indexStoreFields;
    }

    public List<String> getIncludeSearchableFields() {
        return includeSearchableFields;
    }

    public List<String> getExcludeSearchableFields() {
        return excludeSearchableFields;
    }

    /**
     * The parameter is named as a volume, but it sets the enrichment bulk action count.
     */
    @Value("${fga.enrich.index.max_bulk_actions.txt}")
    public void setEnrichmentBulkActions(int enrichmentBulkVolume) {
        this.enrichmentBulkActions = enrichmentBulkVolume;
    }

    /**
     * Spring calls this once with the configured size, and that call also creates the enrichment
     * pool.
     */
    @Value("${fga.enrich.index.threadpoolsize.txt}")
    public void setEnrichmentThreadPoolSize(int enrichmentThreadPoolSize) {
        this.enrichmentThreadPoolSize = enrichmentThreadPoolSize;
        // Executors.newFixedThreadPool throws IllegalArgumentException for a size of zero or less,
        // so the property must be at least 1. Each call creates a new pool and replaces the
        // reference.
        this.enrichPool = Executors.newFixedThreadPool(enrichmentThreadPoolSize);
    }

    /**
     * Rejects only text that starts with "P0": "P0D" and "P01D" are refused, while "P1D" and
     * "PT1H" are accepted. The check is on the text, and it does not parse the period.
     */
    @Value("${fga.index.timeseries.isoperiod.txt}")
    public void setTimeSeriesISOPeriod(String timeSeriesISOPeriod) {
        // A null value would throw here before the check, so the property must be present.
        if (timeSeriesISOPeriod.startsWith("P0")) {
            throw new IllegalArgumentException(
                    "fga.index.timeseries.isoperiod must be >P0");
        }
        this.timeSeriesISOPeriod = timeSeriesISOPeriod;
    }

    /**
     * Moves the old current map into the baseline before storing the new one, so the next diff
     * shows only what this call added. Calling it twice with the same map makes the next diff
     * null.
     */
    public synchronized void setExploreFieldTypes(Map<String, SchemaField> exploreFieldTypes) {
        this.prevExploreFieldTypes = this.exploreFieldTypes;
        this.exploreFieldTypes = exploreFieldTypes;
    }

    /**
     * The trailing ":" gives an empty default when the property is missing, so the split yields
     * one empty string and not an error.
     */
    @Value("#{'${fga.index.fields.inclusions.txt:}'.split(',')}")
    public void setOverrideExploreFields(List<String> overideExploreFields) {
        // Avoid the :empty entry to come up
        if (overideExploreFields != null && !isEmpty(overideExploreFields)) {
            // If the guard above fails, the previously held set is kept; at startup that set is
            // null.
            List<String> overidenExploreFields = new ArrayList<>(overideExploreFields);
            // A new set is built on each accepted call, and duplicates collapse: "a,b,a" becomes
            // {a, b}.
            this.overideExploreFields = new HashSet<String>();
            for (String overideExploreField : overidenExploreFields) {
                this.overideExploreFields.add(overideExploreField);
            }
        }
    }

    /**
     * Spring converts the text "true" or "false" to Boolean; the other Boolean setters below work
     * the same way.
     */
    @Value("${fga.index.sniff.txt}")
    public void setSniff(Boolean sniff) {
        this.sniff = sniff;
    }

    @Value("${fga.index.autodiscover.txt}")
    public void setAutodiscover(Boolean autodiscover) {
        this.autodiscover = autodiscover;
    }

    @Value("${fga.index.client.transport.ignore_cluster_name.txt}")
    public void setClientTransportIgnoreClusterName(Boolean clientTransportIgnoreClusterName) {
        this.clientTransportIgnoreClusterName = clientTransportIgnoreClusterName;
    }

    /**
     * Lets a caller reset the diff baseline directly, for example to null so that every current
     * field counts as new again.
     */
    public void setPrevExploreFieldTypes(Map<String, SchemaField> prevExploreFieldTypes) {
        this.prevExploreFieldTypes = prevExploreFieldTypes;
    }

    /**
     * Replaces the pool used by execute(); this is also how a deserialized instance gets a pool
     * back.
     */
    public void setIdxPool(ExecutorService idxPool) {
        this.idxPool = idxPool;
    }

    public void setEnrichPool(ExecutorService enrichPool) {
        this.enrichPool = enrichPool;
    }

    public void setOverideExploreFields(Set<String> overideExploreFields) {
        this.overideExploreFields = overideExploreFields;
    }

    public void setIncludeIndexFacetFields(List<String> includeIndexFacetFields) {
        this.includeIndexFacetFields = includeIndexFacetFields;
    }

    public void setExcludeIndexFacetFields(List<String> excludeIndexFacetFields) {
        this.excludeIndexFacetFields = excludeIndexFacetFields;
    }

    public void setIndexStoreFields(List<String> indexStoreFields) {
        this.indexStoreFields = indexStoreFields;
    }

    public void setIncludeSearchableFields(List<String> includeSearchableFields) {
        this.includeSearchableFields = includeSearchableFields;
    }

    public void setExcludeSearchableFields(List<String> excludeSearchableFields) {
        this.excludeSearchableFields = excludeSearchableFields;
    }

    @Value("${fga.index.name.txt}")
    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    @Value("${fga.index.type.txt}")
    public void setType(String type) {
        this.type = type;
    }

    @Value("${fga.index.cluster.name.txt}")
    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    @Override
    @Value("${fga.index.host.txt}")
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * No property is injected here, so this is the only way to give remotePort a value.
     */
    public void setRemotePort(Integer remotePort) {
        this.remotePort = remotePort;
    }

    @Value("${fga.index.client.transport.ping_timeout.txt}")
    public void setClientTransportPingTimeout(Long clientTransportPingTimeout) {
        this.clientTransportPingTimeout = clientTransportPingTimeout;
    }

    @Value("${fga.index.client.transport.nodes_sampler_interval.txt}")
    public void setClientTransportNodesSamplerInterval(Long clientTransportNodesSamplerInterval) {
        this.clientTransportNodesSamplerInterval = clientTransportNodesSamplerInterval;
    }

    @Value("${fga.index.max_bulk_actions.txt}")
    public void setMaxBulkActions(Integer maxBulkActions) {
        this.maxBulkActions = maxBulkActions;
    }

    @Value("${fga.index.max_concurrent_bulk_requests.txt}")
    public void setMaxConcurrentBulkRequests(Integer maxConcurrentBulkRequests) {
        this.maxConcurrentBulkRequests = maxConcurrentBulkRequests;
    }

    @Value("${fga.index.max_bulk_volume.txt}")
    public void setMaxBulkVolume(String maxBulkVolume) {
        this.maxBulkVolume = maxBulkVolume;
    }

    @Value("${fga.index.flush_interval.txt}")
    public void setFlushInterval(Long flushInterval) {
        this.flushInterval = flushInterval;
    }

    @Value("${fga.index.transport.type.txt}")
    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }

    @Value("${fga.index.index_settings.index.number_of_shards.txt}")
    public void setNumberOfShards(int numberOfShards) {
        this.numberOfShards = numberOfShards;
    }

    @Value("${fga.index.index_settings.index.number_of_replicas.txt}")
    public void setNumberOfReplicas(int numberOfReplicas) {
        this.numberOfReplicas = numberOfReplicas;
    }

    @Value("${fga.index.ignore_null_values.txt}")
    public void setIgnoreNullValues(Boolean ignoreNullValues) {
        this.ignoreNullValues = ignoreNullValues;
    }

    @Value("${fga.index.type_mapping._all.enabled.txt}")
    public void setEnabledAllMapping(Boolean enabledAllMapping) {
        this.enabledAllMapping = enabledAllMapping;
    }

    @Value("${fga.index.type_mapping._source.enabled.txt}")
    public void setEnabledSourceMapping(Boolean enabledSourceMapping) {
        this.enabledSourceMapping = enabledSourceMapping;
    }

    @Value("${fga.templates.name.txt}")
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    @Value("${fga.templates.template.txt}")
    public void setTemplate(String template) {
        this.template = template;
    }

    @Value("${fga.templates.settings.index.refresh_interval.txt}")
    public void setTemplateRefreshInterval(String templateRefreshInterval) {
        this.templateRefreshInterval = templateRefreshInterval;
    }

    @Value("${fga.templates.settings.index.number_of_shards.txt}")
    public void setTemplateNumberOfShards(Integer templateNumberOfShards) {
        this.templateNumberOfShards = templateNumberOfShards;
    }

    @Value("${fga.templates.settings.index.number_of_replicas.txt}")
    public void setTemplateNumberOfReplica(Integer templateNumberOfReplica) {
        this.templateNumberOfReplica = templateNumberOfReplica;
    }

    @Value("${fga.templates.mappings._default_.dynamic_templates.strings.match.txt}")
    public void setTemplateStringMatch(String templateStringMatch) {
        this.templateStringMatch = templateStringMatch;
    }

    @Value("${fga.templates.mappings._default_.dynamic_templates.strings.match_mapping_type.txt}")
    public void setTemplateStringMatchMappingType(String templateStringMatchMappingType) {
        this.templateStringMatchMappingType = templateStringMatchMappingType;
    }

    @Value("${fga.templates.mappings._default_.dynamic_templates.strings.mapping.type.txt}")
    public void setTemplateStringMappingType(String templateStringMappingType) {
        this.templateStringMappingType = templateStringMappingType;
    }

    @Value("${fga.templates.mappings._default_.dynamic_templates.strings.mapping.index.txt}")
    public void setTemplateStringMappingIndex(String templateStringMappingIndex) {
        this.templateStringMappingIndex = templateStringMappingIndex;
    }

    @Value("${fga.templates.mappings._default_._all.enabled.txt}")
    public void setTemplateDefaultAllEnabled(Boolean templateDefaultAllEnabled) {
        this.templateDefaultAllEnabled = templateDefaultAllEnabled;
    }

    @Value("${fga.templates.mappings._default_._source.enabled.txt}")
    public void setTemplateDefaultSourceEnabled(Boolean templateDefaultSourceEnabled) {
        this.templateDefaultSourceEnabled = templateDefaultSourceEnabled;
    }

    @Value("${fga.templates.mappings._default_.properties.timestamp.type.txt}")
    public void setTemplateDefaultPropertiesTimestampType(
            String templateDefaultPropertiesTimestampType) {
        this.templateDefaultPropertiesTimestampType = templateDefaultPropertiesTimestampType;
    }

    @Value("${fga.templates.mappings._default_.properties.timestamp.doc_values.txt}")
    public void setTemplateDefaultPropertiesTimestampDocValues(
            Boolean templateDefaultPropertiesTimestampDocValues) {
        this.templateDefaultPropertiesTimestampDocValues = templateDefaultPropertiesTimestampDocValues;
    }

    @Value("${fga.statefile.location.txt}")
    public void setStateFileLocation(String stateFileLocation) {
        this.stateFileLocation = stateFileLocation;
    }

    @Value("${fga.index.timeseries.initialLookBack.isoperiod.txt}")
    public void setTimeSeriesInitialLookbackISOPeriod(String timeSeriesInitialLookbackISOPeriod) {
        this.timeSeriesInitialLookbackISOPeriod = timeSeriesInitialLookbackISOPeriod;
    }

    @Value("${fga.index.timeseries.retention.isoperiod.txt}")
    public void setTimeSeriesRetentionISOPeriod(String timeSeriesRetentionISOPeriod) {
        this.timeSeriesRetentionISOPeriod = timeSeriesRetentionISOPeriod;
    }

    @Value("${fga.index.timeseries.retention.minimumToKeep.txt}")
    public void setTimeSeriesRetentionMinToKeep(int timeSeriesRetentionMinToKeep) {
        this.timeSeriesRetentionMinToKeep = timeSeriesRetentionMinToKeep;
    }

    @Value("${fga.templates.mappings._default_.properties.DBTABLE.type.txt}")
    public void setDbTableType(String dbTableType) {
        this.dbTableType = dbTableType;
    }

    @Value("${fga.templates.mappings._default_.properties.DBTABLE.index.txt}")
    public void setDbTableIndex(String dbTableIndex) {
        this.dbTableIndex = dbTableIndex;
    }

    @Value("${fga.templates.mappings._default_.properties.FRAUD_IND.type.txt}")
    public void setDbFraudIndType(String dbFraudIndType) {
        this.dbFraudIndType = dbFraudIndType;
    }

    @Value("${fga.templates.mappings._default_.properties.FRAUD_IND.index.txt}")
    public void setDbFraudIndIndex(String dbFraudIndIndex) {
        this.dbFraudIndIndex = dbFraudIndIndex;
    }

    @Value("${fga.index.queue.size.txt}")
    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    /**
     * Each table list is split on commas without trimming; this matches the field lists, so spaces
     * after commas become part of the names.
     */
    @Value("#{'${fga.index.tables.inclusions.txt}'.split(',')}")
    public void setIncludeExplorableTables(List<String> includeExplorableTables) {
        this.includeExplorableTables = includeExplorableTables;
    }

    @Value("#{'${fga.index.tables.exclusions.txt}'.split(',')}")
    public void setExcludeExplorableTables(List<String> excludeExplorableTables) {
        this.excludeExplorableTables = excludeExplorableTables;
    }

    @Value("${fga.index.table.extract.querystrategy.single.txt}")
    public void setSingleQueryStrategy(boolean singleQueryStrategy) {
        this.singleQueryStrategy = singleQueryStrategy;
    }

    @Value("${fga.index.timeseries.retention.enabled.txt}")
    public void setPurge(boolean purge) {
        this.purge = purge;
    }

    @Value("${fga.templates.settings.index.requests.cache.enable.txt}")
    public void setRequestCache(boolean requestCache) {
        this.requestCache = requestCache;
    }

    public String getLocalRestPortRanges() {
        return localRestPortRanges;
    }

    @Value("${fga.rest.local.port.range.txt}")
    public void setLocalRestPortRanges(String localRestPortRanges) {
        this.localRestPortRanges = localRestPortRanges;
    }

    public String getLocalIndexPortRanges() {
        return localIndexPortRanges;
    }

    @Value("${fga.index.local.port.range.txt}")
    public void setLocalIndexPortRanges(String localIndexPortRanges) {
        this.localIndexPortRanges = localIndexPortRanges;
    }

    public String getURI() {
        return "http://" + getHost() + ":" + getHttpPort();
    }

    /**
     * Builds the properties for an embedded server node, combining the inherited data path, the
     * configured port ranges and fixed transport, discovery and scripting choices.
     */
    public Properties getServerProperties() {
        Properties props = new Properties();
        String homePath = ".";
        // When no cluster name was injected, the node joins the cluster named FGDB.
        String clusterName = getClusterName("FGDB");
        String dataPath = getServerDataPath();
        String httpRange = getLocalRestPortRanges();
        String transportRange = getLocalIndexPortRanges();

        props.setProperty("node.name", "fgServer");
        props.setProperty("path.home", homePath);
        props.setProperty("path.data", dataPath);
        // The configured port range text is copied as it is, so the node takes an HTTP port from
        // that range and a transport port from the index range.
        props.setProperty("http.port", httpRange);
        props.setProperty("http.enabled", "true");
        props.setProperty("transport.tcp.port", transportRange);
        props.setProperty("transport.type", "netty");
        props.setProperty("discovery.type", "zen");
        props.setProperty("http.type", "netty");
        props.setProperty("script.inline", "true");
        props.setProperty("cluster.name", clusterName);
        props.setProperty("node.local", "false");
        return props;
    }

    /**
     * @param port
     *            the httpPort to set
     */
    void setHttpPort(int port) {
        // The HTTP port is kept in the inherited port field, so getHttpPort and getURI read it
        // back through getPort.
        super.setPort(port);
    }

    /**
     * @return the httpPort
     */
    public int getHttpPort() {
        // Reads the inherited port field that setHttpPort writes; there is no separate HTTP port
        // field in this class.
        return getPort();
    }

}
