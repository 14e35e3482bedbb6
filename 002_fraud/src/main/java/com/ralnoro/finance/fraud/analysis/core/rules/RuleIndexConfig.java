/*
 * Holds the Spring-built configuration for the rules Elasticsearch index. Local fields are filled
 * by @Value setters from "es.core.index.rules.*" properties, while cluster, transport and bulk
 * settings come from the injected EsCoreConfig. The class also owns three executors: a
 * single-thread idxPool behind execute, an enrichment pool created by setEnrichmentThreadPoolSize
 * and used by invokeAll, and a maintenance scheduler created on first use; shutdown stops
 * whichever of them exist. getTemplateSettings and getMappingSettings turn the stored values into
 * Elasticsearch Settings. setExploreFieldTypes keeps the replaced map, so getNewExploreFieldTypes
 * can report only the keys added since the previous call.
 */
package com.ralnoro.finance.fraud.analysis.core.rules;

import com.ralnoro.finance.fraud.analysis.core.es.EsCoreConfig;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESWritableIndexDAO;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ExploreConfigurable;
import com.ralnoro.finance.fraud.analysis.features.FGAReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.features.FGAWritableIndexResource;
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
import com.ralnoro.finance.fraud.analysis.system.NamedThreadFactory;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRule;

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
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.joda.time.Period;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * Stores the rules Configuration Information specifically for the Rules Index
 *
 */
@Component
@ComponentScan
public class RuleIndexConfig extends IndexConfiguration implements ExploreConfigurable, Serializable {

  /**
   * Written as the ".index" value for every rule metric property in the template and for every
   * explore field mapped in getMappingSettings.
   */
  private static final String NOT_ANALYZED = "not_analyzed";

  /**
   * Elasticsearch type given to every RuntimeRule.RuleMetricType property in the template.
   */
  private static final String LONG = "long";

  /**
   * Transient fields are skipped by serialization, and their initializers do not run again on
   * deserialization, so idxPool and the other transient members are null in a deserialized copy.
   */
  private static final long serialVersionUID = 1751710910552254465L;

  // Rule specific configuration

  private String indexName;
  /**
   * Rules index type; getType(String) falls back to its argument only when this is null.
   */
  private String type;

  private int enrichmentBulkActions;
  /**
   * Setting this through its setter also creates enrichPool with the same number of threads.
   */
  private int enrichmentThreadPoolSize;
  private int numberOfShards;
  private int numberOfReplicas;
  private Boolean ignoreNullValues;

  /**
   * Each template field below is copied into getTemplateSettings as a string built with "" +
   * value, so an unset field becomes the literal text "null" in the template.
   */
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

  /**
   * Resolved by getStateFile, either used as given or taken relative to the server data path.
   */
  private String stateFileLocation;
  /**
   * The three ISO period strings are parsed with Joda Period.parse on each AsPeriod call, so a
   * malformed value fails only when it is read, not when it is injected.
   */
  private String timeSeriesInitialLookbackISOPeriod;
  private String timeSeriesRetentionISOPeriod;
  private int timeSeriesRetentionMinToKeep;

  /**
   * Type and index values for the DBTABLE property in the template's default mapping.
   */
  private String dbTableType;
  private String dbTableIndex;
  private int queueSize;
  /**
   * setTimeSeriesISOPeriod rejects any value that starts with "P0".
   */
  private String timeSeriesISOPeriod;

  private boolean singleQueryStrategy;
  private boolean purge;

  private boolean requestCache;

  /**
   * Final; every connection, transport, bulk and field-policy getter that is not stored locally is
   * answered by this object.
   */
  private final EsCoreConfig esCoreConfig;

  /**
   * Filled by splitting the inclusion property on commas; isIndexableTable checks it together with
   * excludeExplorableTables.
   */
  private List<String> includeExplorableTables;

  /**
   * Debug rule list
   */
  private List<String> debugRuleIdList;

  private List<String> excludeExplorableTables;

  private boolean accumulatorsByCurrentTimestamp;

  /**
   * Explore fields and their schema types
   */
  private transient Map<String, SchemaField> exploreFieldTypes;

  /**
   * The map that the most recent setExploreFieldTypes call replaced. It stays null until the
   * second call, and while it is null getNewExploreFieldTypes treats every current field as new.
   */
  private transient Map<String, SchemaField> prevExploreFieldTypes = null;

  /**
   * One thread, so tasks passed to execute run one at a time in the order they were submitted.
   */
  private transient ExecutorService idxPool = Executors.newFixedThreadPool(1);
  /**
   * Null until setEnrichmentThreadPoolSize or setEnrichPool runs, so invokeAll depends on one of
   * them having been called first.
   */
  private transient ExecutorService enrichPool;

  /**
   * Optional fields that will be used in place of explore fields to build the index template for table extract
   */
  private Set<String> overideExploreFields;

  /**
   * Created by the first scheduleAtFixedRate call, and only then.
   */
  private transient ScheduledExecutorService maintenanceExecutor;

  /**
   * Defaults to 2000 when the quiescent-time property is absent.
   */
  private long quiescentTime;

  /**
   * Constructor
   * 
   * @param registry
   */
  @Inject
  public RuleIndexConfig(SchemaRegistry registry, EsCoreConfig esCoreConfig) {
    // esCoreConfig is kept for delegation, and the schema registry is handed to the superclass
    // through its setter.
    this.esCoreConfig = esCoreConfig;
    super.setRegistry(registry);
  }


  /**
   * Does nothing here, because the pools are created by the field initializer and the setters
   * instead.
   */
  @Override
  public void init() {
    // Intentionally Nothing
  }

  /**
   * Uses shutdown rather than shutdownNow, so tasks already queued still complete. Each pool is
   * null-checked because enrichPool and maintenanceExecutor may never have been created.
   */
  public void shutdown() {
    if (idxPool != null) {
      idxPool.shutdown();
    }
    if (enrichPool != null) {
      enrichPool.shutdown();
    }

    if (maintenanceExecutor != null) {
      this.maintenanceExecutor.shutdown();
    }
  }



  @Override
  // No other Task should use the idxPool
  public void execute(Runnable r) {
    // Once idxPool has been shut down, the pool's default rejection policy throws
    // RejectedExecutionException here instead of running the task.
    idxPool.execute(r);
  }


  // maintenance tasks
  public void scheduleAtFixedRate(Runnable r, long initialDelay, long period, TimeUnit unit) {

    // The first call creates a single-thread scheduler from a "maintenance" NamedThreadFactory.
    // Every later task shares that one thread, so a slow task delays the others.
    if (this.maintenanceExecutor == null) {
      NamedThreadFactory tf = new NamedThreadFactory("maintenance", false);
      this.maintenanceExecutor = Executors.newScheduledThreadPool(1, tf);
    }

    // Under fixed-rate scheduling, a run that outlasts the period makes the next run start late,
    // never overlap. A run that throws stops all later runs of that task.
    this.maintenanceExecutor.scheduleAtFixedRate(r, initialDelay, period, unit);
  }

  @Override
  public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> cbs) throws InterruptedException {
    // Blocks until every callable finishes, with at most enrichmentThreadPoolSize of them running
    // at once.
    return enrichPool.invokeAll(cbs);
  }

  /**
   * Returns the name of the rule index
   * 
   * @return
   */
  @Override
  public String getIndexName() {
    return indexName;
  }

  /**
   * Returns the type for the rule index
   * 
   * @return
   */
  @Override
  public String getType() {
    return type;
  }


  /**
   * Returns the name of the Elasticsearch cluster that idx resides on
   *
   * @return
   */
  @Override
  public String getClusterName() {
    // The cluster name and the connection values below come from the shared EsCoreConfig, not from
    // rules-specific properties.
    return getEsCoreConfig().getClusterName();
  }

  /**
   * Returns the host that the ES cluster is available on
   *
   * @return
   */
  @Override
  public String getHost() {
    return getEsCoreConfig().getHost();
  }

  /**
   * Returns the host array that the ES cluster is available on
   *
   * @return
   */
  @Override
  public String[] getHostArray() {
    return getEsCoreConfig().getHostArray();
  }

  /**
   * Returns the port that the ES cluster is available on
   *
   * @return
   */
  @Override
  public Integer getRemotePort() {
    return getEsCoreConfig().getRemotePort();
  }

  /**
   * Returns the sniff flag for the ES cluster
   *
   * @return
   */
  @Override
  public Boolean isSniff() {
    return getEsCoreConfig().isSniff();
  }


  /**
   * Returns the autodiscover flag for the ES cluster
   *
   * @return
   */
  @Override
  public Boolean isAutodiscover() {
    return getEsCoreConfig().isAutodiscover();
  }

  /**
   * Get the ignore cluster name flag
   * 
   * @return
   */
  @Override
  public Boolean isClientTransportIgnoreClusterName() {
    return getEsCoreConfig().isClientTransportIgnoreClusterName();
  }

  /**
   * Get the client transport ping timeout
   * 
   * @return
   */
  @Override
  public Long getClientTransportPingTimeout() {
    return getEsCoreConfig().getClientTransportPingTimeout();
  }

  /**
   * Get the client transport node sampler interval
   * 
   * @return
   */
  @Override
  public Long getClientTransportNodesSamplerInterval() {
    return getEsCoreConfig().getClientTransportNodesSamplerInterval();
  }


  /**
   * Returns the bulk actions setting for indexing the RuntimeRule
   * 
   * @return
   */
  @Override
  public Integer getMaxBulkActions() {
    return getEsCoreConfig().getMaxBulkActions();
  }

  /**
   * Returns the number of concurrent bulk requests used to index the RuntimeRule
   * 
   * @return
   */
  @Override
  public Integer getMaxConcurrentBulkRequests() {
    return getEsCoreConfig().getMaxConcurrentBulkRequests();
  }


  @Override
  public String getMaxBulkVolume() {
    return getEsCoreConfig().getMaxBulkVolume();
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
    return getEsCoreConfig().getFlushInterval();
  }

  @Override
  public String getTransportType() {
    return getEsCoreConfig().getTransportType();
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
    return getEsCoreConfig().getEnabledAllMapping();
  }

  @Override
  public Boolean getEnabledSourceMapping() {
    return getEsCoreConfig().getEnabledSourceMapping();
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

  @Override
  public String getIndexName(String defaultValue) {
    // Only null triggers the fallback; an empty name is returned unchanged.
    if (indexName == null)
      return defaultValue;
    return indexName;
  }

  @Override
  public String getType(String defaultValue) {
    if (type == null)
      return defaultValue;
    return type;
  }

  @Override
  public String getClusterName(String defaultValue) {
    // The default-taking variants pass the default straight through to EsCoreConfig, which decides
    // when to use it.
    return getEsCoreConfig().getClusterName(defaultValue);
  }

  @Override
  public String getHost(String defaultValue) {
    return getEsCoreConfig().getHost(defaultValue);
  }


  @Override
  public Integer getRemotePort(Integer defaultValue) {
    return getEsCoreConfig().getRemotePort(defaultValue);
  }


  @Override
  public Boolean isSniff(Boolean defaultValue) {
    return getEsCoreConfig().isSniff(defaultValue);
  }


  @Override
  public Boolean isAutodiscover(Boolean defaultValue) {
    return getEsCoreConfig().isAutodiscover(defaultValue);
  }


  @Override
  public Boolean isClientTransportIgnoreClusterName(Boolean defaultValue) {
    return getEsCoreConfig().isClientTransportIgnoreClusterName(defaultValue);
  }


  @Override
  public Long getClientTransportPingTimeout(Long defaultValue) {
    return getEsCoreConfig().getClientTransportPingTimeout(defaultValue);
  }

  @Override
  public TimeValue getClientTransportPingTimeoutAsTimeValue(Long defaultValue) {
    return getEsCoreConfig().getClientTransportPingTimeoutAsTimeValue(defaultValue);
  }

  @Override
  public Long getClientTransportNodesSamplerInterval(Long defaultValue) {
    return getEsCoreConfig().getClientTransportNodesSamplerInterval(defaultValue);
  }


  @Override
  public TimeValue getClientTransportNodesSamplerIntervalAsTimeValue(Long defaultValue) {
    return getEsCoreConfig().getClientTransportNodesSamplerIntervalAsTimeValue(defaultValue);
  }


  @Override
  public Integer getMaxBulkActions(Integer defaultValue) {
    return getEsCoreConfig().getMaxBulkActions(defaultValue);
  }


  @Override
  public Integer getMaxConcurrentBulkRequests(Integer defaultValue) {
    return getEsCoreConfig().getMaxConcurrentBulkRequests(defaultValue);
  }


  @Override
  public String getMaxBulkVolume(String defaultValue) {
    return getEsCoreConfig().getMaxBulkVolume(defaultValue);
  }


  @Override
  public ByteSizeValue getMaxBulkVolumeAsByteSizeValue(String defaultValue) {
    return getEsCoreConfig().getMaxBulkVolumeAsByteSizeValue(defaultValue);
  }


  @Override
  public Long getFlushInterval(Long defaultValue) {
    return getEsCoreConfig().getFlushInterval(defaultValue);
  }


  @Override
  public TimeValue getFlushIntervalAsTimeValue(Long defaultValue) {
    return getEsCoreConfig().getFlushIntervalAsTimeValue(defaultValue);
  }


  /**
   * Returns the RuntimeRule state file location
   * 
   * @return
   */
  public String getStateFileLocation() {
    return stateFileLocation;
  }


  @Override
  public File getStateFile() {
    // Uses a substring test, not a prefix test. With data path "/data", a location of
    // "/data/rules/state" is used as given, while "rules/state" becomes new File("/data",
    // "rules/state"). A null location throws NullPointerException here.
    if (stateFileLocation.contains(getServerDataPath())) {
      return new File(stateFileLocation);
    }
    return new File(getServerDataPath(), stateFileLocation);
  }

  @Override
  public String getTimeSeriesISOPeriod() {
    return timeSeriesISOPeriod;
  }

  @Override
  public Period getTimeSeriesISOPeriodAsPeriod() {
    // Parses on every call, so callers that need the value often should keep the result. For
    // example, "PT1H" yields a one-hour Period, and a malformed string throws
    // IllegalArgumentException.
    return Period.parse(timeSeriesISOPeriod);
  }

  /**
   * Get the initial lookback period
   * 
   * @return
   */
  @Override
  public String getTimeSeriesInitialLookbackISOPeriod() {
    return timeSeriesInitialLookbackISOPeriod;
  }

  /**
   * Get the initial lookback period
   * 
   * @return
   */
  @Override
  public Period getTimeSeriesInitialLookbackISOPeriodAsPeriod() {
    return Period.parse(timeSeriesInitialLookbackISOPeriod);
  }

  /**
   * Returns the ISO retention period for timeseries data
   * 
   * @return
   */
  @Override
  public String getTimeSeriesRetentionISOPeriod() {
    return timeSeriesRetentionISOPeriod;
  }

  /**
   * Returns the ISO retention period for timeseries data
   * 
   * @return
   */
  @Override
  public Period getTimeSeriesRetentionISOPeriodAsPeriod() {
    // Same parse-per-call behaviour as the other period getters, applied to the retention setting.
    return Period.parse(timeSeriesRetentionISOPeriod);
  }

  /**
   * Returns the minimum amount of time series data to keep regardless of the retention period
   * 
   * @return
   */
  @Override
  public int getTimeSeriesRetentionMinToKeep() {
    return timeSeriesRetentionMinToKeep;
  }


  public synchronized Map<String, SchemaField> getExploreFieldTypes() {
    // Returns a read-only view, not a copy, so later changes to the stored map show through it.
    // Calling this before setExploreFieldTypes throws NullPointerException, because the view
    // cannot wrap null.
    return Collections.unmodifiableMap(exploreFieldTypes);
  }

  @Override
  public synchronized Map<String, SchemaField> getNewExploreFieldTypes() {
    // Copies the current map and removes every key seen last time: current {a,b,c} with previous
    // {a,b} gives {c}. Removed keys and changed types of existing keys are not reported. An empty
    // difference returns null rather than an empty map, so callers must check for null.
    Map<String, SchemaField> diffedExploreFieldTypes = new HashMap<>(getExploreFieldTypes());
    if (prevExploreFieldTypes != null) {
      for (String key : prevExploreFieldTypes.keySet()) {
        diffedExploreFieldTypes.remove(key);
      }
    }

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

  public List<String> getDebugRuleIdList() {
    return debugRuleIdList;
  }

  @Override
  public boolean isIndexableTable(String tableName) {
    // Passes the two comma-split property lists to the superclass matcher, which decides whether
    // the table is indexed.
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

  @Override
  public boolean isCustomFieldIndexable(String fieldName, FieldType fieldType, FieldTypeModel model) {
    // Include every custom field and exclude none
    List<String> inclusions = Arrays.asList("*");
    List<String> exclusions = Collections.emptyList();
    // One "*" inclusion and no exclusions are passed to the superclass check, so the result
    // depends only on how that check treats the wildcard and the field's type and model.
    return checkCustomFieldIndexable(fieldName, fieldType, model, inclusions, exclusions);
  }


  public boolean isAccumulatorsByCurrentTimestamp() {
    return accumulatorsByCurrentTimestamp;
  }

  @Override
  public <V, PK extends Serializable> ReadableIndexResource<V, PK> newReadableResource(
          String schemaName, String name,
          Class<V> type) {
    // Passes this config so that the resource reads its index and cluster settings from here.
    return new FGAReadableIndexResource<V, PK>(schemaName, name, this, type);
  }

  @Override
  public <V, PK extends Serializable> WritableIndexResource<V, PK> newWritableResource(
          String schemaName,
          String name,
          Class<V> type) {
    return new FGAWritableIndexResource<V, PK>(schemaName, name, this, type);
  }

  @Override
  public <V, PK extends Serializable> WritableIndexDAO<V, PK> newReadWriteIndexDAO(
          WritableIndexResource<V, PK> resource,
          Class<V> type) {
    // Builds the Elasticsearch writable DAO over the given resource. The read-only and facet
    // factories in this class return null instead, so callers must not expect a DAO from them.
    return new ESWritableIndexDAO<V, PK>(resource, type);
  }

  @Override
  public <V, PK extends Serializable> ReadableIndexDAO<V, PK> newReadOnlyIndexDAO(ReadableIndexResource<V, PK> resource,
          Class<V> type) {
    // Returns null, so a caller that asks for a read-only DAO gets nothing to use.
    return null;
  }

  @Override
  public <V, PK extends Serializable> FacetReadableIndexResource<V, PK> newTaxoReadableResource(
          String schemaName, String name,
          Class<V> type) {
    return null; // Facets not supported for rules index
  }

  @Override
  public <V, PK extends Serializable> FacetWritableIndexResource<V, PK> newTaxoWritableResource(
          String schemaName, String name,
          Class<V> type) {
    return null; // Facets not supported for rules index
  }

  @Override
  public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetReadableIndexResource<V, PK> resource,
          Class<V> type) {
    return null; // Facets not supported for rules index
  }

  @Override
  public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetWritableIndexResource<V, PK> resource,
          Class<V> type) {
    return null; // Facets not supported for rules index
  }


  @Override
  public Settings getTemplateSettings() {

    // Build the configuration in a property bag, convert it to Settings and then call getAsSettings()

    Properties props = new Properties();
    // Every key shares the "es.core.index.rules.templates" prefix, which getAsSettings strips at
    // the end; "...templates.settings.number_of_shards" becomes "settings.number_of_shards".
    props.setProperty("es.core.index.rules.templates.name", "" + getTemplateName());
    props.setProperty("es.core.index.rules.templates.template", "" + getTemplate());
    props.setProperty("es.core.index.rules.templates.settings.refresh_interval", "" + getTemplateRefreshInterval());
    props.setProperty("es.core.index.rules.templates.settings.number_of_shards", "" + getTemplateNumberOfShards());
    props.setProperty("es.core.index.rules.templates.settings.number_of_replicas", "" + getTemplateNumberOfReplica());
    props.setProperty("es.core.index.rules.templates.settings.index.requests.cache.enable", "" + isRequestCache());

    // Index 0 of dynamic_templates is the "strings" template, built from the match,
    // match_mapping_type and mapping type/index values.
    props.setProperty(
            "es.core.index.rules.templates.mappings._default_.dynamic_templates.0.strings.match", ""
                    + getTemplateStringMatch());
    // The key is built with concat, but it follows the same dynamic_templates.0.strings pattern as
    // the keys around it.
    props.setProperty(
            "es.core.index.rules.templates.mappings._default_".concat(
                    ".dynamic_templates.0.strings.match_mapping_type"), ""
                    + getTemplateStringMatchMappingType());
    props.setProperty(
            "es.core.index.rules.templates.mappings._default_.dynamic_templates.0.strings.mapping.type", ""
                    + getTemplateStringMappingType());
    props.setProperty(
            "es.core.index.rules.templates.mappings._default_.dynamic_templates.0.strings.mapping.index", ""
                    + getTemplateStringMappingIndex());
    props.setProperty("es.core.index.rules.templates.mappings._default_._all.enabled", ""
            + getTemplateDefaultAllEnabled());
    props.setProperty("es.core.index.rules.templates.mappings._default_._source.enabled", ""
            + getTemplateDefaultSourceEnabled());
    props.setProperty("es.core.index.rules.templates.mappings._default_.properties.@timestamp.type", ""
            + getTemplateDefaultPropertiesTimestampType());
    props.setProperty("es.core.index.rules.templates.mappings._default_.properties.@timestamp.doc_values", ""
            + getTemplateDefaultPropertiesTimestampDocValues());


    // Maps the DBTABLE property with the configured type and index values.
    props.setProperty("es.core.index.rules.templates.mappings._default_.properties.DBTABLE.type", ""
            + getDbTableType());

    props.setProperty("es.core.index.rules.templates.mappings._default_.properties.DBTABLE.index", ""
            + getDbTableIndex());

    // Add default rule metrics with Not Analyzed
    RuntimeRule.RuleMetricType[] values = RuntimeRule.RuleMetricType.values();
    // Each metric enum constant, say one named M, adds properties.M.type=long,
    // properties.M.index=not_analyzed and properties.M.store=true, so every metric is stored as an
    // unanalyzed long.
    for (int i = 0; i < values.length; i++) {
      String property =
              "es.core.index.rules.templates.mappings._default_.properties." + values[i].name();
      props.setProperty(property + ".type", LONG);
      props.setProperty(property + ".index", NOT_ANALYZED);
      props.setProperty(property + ".store", Boolean.TRUE.toString());
    }
    // Builds flat Settings from the property bag; the dotted keys act as the nested structure.
    Settings ret = Settings.builder().put(props).build();

    // return the settings
    return ret.getAsSettings("es.core.index.rules.templates");
  }

  @Override
  public Settings getMappingSettings(Map<String, SchemaField> newFields) {


    // Keys carry no prefix, so the returned Settings start at "properties". An empty map yields
    // empty Settings, and a null map throws NullPointerException at entrySet.
    Properties props = new Properties();

    Set<Map.Entry<String, SchemaField>> entrySet = newFields.entrySet();

    for (Map.Entry<String, SchemaField> entry : entrySet) {
      String exploreField = entry.getKey();
      SchemaField lf = entry.getValue();

      // A field with no schema entry is skipped instead of being mapped.
      if (lf == null) {
        continue;
      }

      LuceneFieldType lft = LuceneFieldType.valueOf(lf);

      // Fields whose LuceneFieldType or data type name cannot be resolved get no mapping. A field
      // "f" that resolves to type T produces properties.f.index=not_analyzed and
      // properties.f.type=T.
      if (lft != null) {
        String dataTypeName = lft.toDataTypeName(lf);
        if (dataTypeName != null) {
          props.setProperty("properties." + exploreField + ".index", NOT_ANALYZED);
          props.setProperty("properties." + exploreField + ".type", dataTypeName);
        }
      }
    }

    Settings ret = Settings.builder().put(props).build();

    // return the settings
    return ret;


  }


  public Set<String> getExploreFields(SorDAO sorDAO, TypeModel typeModel) {
    
    // Ignores both arguments and returns the stored override set itself, not a copy. The set is
    // null if no override property value was ever applied.
    return getOverideExploreFields();
  }
  

  public Set<String> getOverrideExploreFields(TypeModel typeModel) {

    // Returns a copy, so callers may change it freely. typeModel is ignored, and a null override
    // set throws NullPointerException here.
    return new HashSet<>(overideExploreFields);
  }


  @Override
  public String getDefaultSchemaName() {
    // There is no default schema name for the rules index, so callers get null.
    return null;
  }


  @Override
  public boolean isSearchable(String fieldName) {
    return getEsCoreConfig().isSearchable(fieldName);
  }

  @Override
  public boolean isFacetable(String fieldName) {
    return getEsCoreConfig().isFacetable(fieldName);
  }

  @Override
  public boolean isStorable(String fieldName) {
    return getEsCoreConfig().isStorable(fieldName);
  }


  public Boolean getSniff() {
    // Unlike isSniff, isAutodiscover and isClientTransportIgnoreClusterName above, these three
    // call the get-style accessors on EsCoreConfig.
    return getEsCoreConfig().getSniff();
  }

  public Boolean getAutodiscover() {
    return getEsCoreConfig().getAutodiscover();
  }

  public Boolean getClientTransportIgnoreClusterName() {
    return getEsCoreConfig().getClientTransportIgnoreClusterName();
  }

  public Map<String, SchemaField> getPrevExploreFieldTypes() {
    return prevExploreFieldTypes;
  }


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
    return getEsCoreConfig().getIncludeIndexFacetFields();
  }


  public List<String> getExcludeIndexFacetFields() {
    return getEsCoreConfig().getExcludeIndexFacetFields();
  }


  public List<String> getIndexStoreFields() {
    return getEsCoreConfig().getIndexStoreFields();
  }


  public List<String> getIncludeSearchableFields() {
    return getEsCoreConfig().getIncludeSearchableFields();
  }


  public List<String> getExcludeSearchableFields() {
    return getEsCoreConfig().getExcludeSearchableFields();
  }


  @Override
  public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(
          ReadableIndexResource<V, PK> resource,
          Class<V> type) {
    // Returns null for both resource kinds, so doc-value facet DAOs are never produced for the
    // rules index.
    return null; // Facets not supported for rules index
  }


  @Override
  public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(
          WritableIndexResource<V, PK> resource,
          Class<V> type) {
    return null; // Facets not supported for rules index
  }


  @Value("${es.core.index.rules.enrich.max_bulk_actions.txt}")
  public void setEnrichmentBulkActions(int enrichmentBulkVolume) {
    this.enrichmentBulkActions = enrichmentBulkVolume;
  }

  @Value("${es.core.index.rules.enrich.threadpoolsize.txt}")
  public void setEnrichmentThreadPoolSize(int enrichmentThreadPoolSize) {
    this.enrichmentThreadPoolSize = enrichmentThreadPoolSize;
    // The pool size equals the property value. Executors.newFixedThreadPool throws
    // IllegalArgumentException for zero or a negative value, so the property must be positive.
    this.enrichPool = Executors.newFixedThreadPool(this.enrichmentThreadPoolSize);
  }

  @Value("${es.core.index.rules.timeseries.isoperiod.txt}")
  public void setTimeSeriesISOPeriod(String timeSeriesISOPeriod) {
    // A prefix test: "P0D" is rejected and "P1D" is accepted. A null value throws
    // NullPointerException here instead.
    if (timeSeriesISOPeriod.startsWith("P0"))
      throw new IllegalArgumentException("es.core.index.rules.timeseries.isoperiod must be >P0");
    this.timeSeriesISOPeriod = timeSeriesISOPeriod;
  }

  public synchronized void setExploreFieldTypes(Map<String, SchemaField> exploreFieldTypes) {
    // The current map is saved as the previous one before it is replaced, so the next
    // getNewExploreFieldTypes diffs against it. The method is synchronized with those getters, so
    // no reader sees one field updated without the other.
    this.prevExploreFieldTypes = this.exploreFieldTypes;
    this.exploreFieldTypes = exploreFieldTypes;
  }

  /**
   * The property defaults to an empty value when absent. The value is split on commas, so "a,b"
   * becomes [a, b]. On the early return the stored set stays unchanged, and it is null if never
   * set.
   */
  @Value("#{'${es.core.index.rules.fields.inclusions.txt:}'.split(',')}")
  public void setOverrideExploreFields(List<String> overideExploreFields) {

    if (overideExploreFields == null || isEmpty(overideExploreFields))
      return;

    List<String> overidenExploreFields = new ArrayList<>(overideExploreFields);

    // Copying into a HashSet drops duplicate entries, so "a,a,b" ends up as {a, b}.
    this.overideExploreFields = new HashSet<String>();
    for (String overideExploreField : overidenExploreFields) {
      this.overideExploreFields.add(overideExploreField);
    }
  }

  public void setPrevExploreFieldTypes(Map<String, SchemaField> prevExploreFieldTypes) {
    this.prevExploreFieldTypes = prevExploreFieldTypes;
  }

  /**
   * Replaces the pool behind execute; the pool it replaces is left as it was.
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



  @Value("${es.core.index.rules.name.txt}")
  public void setIndexName(String indexName) {
    this.indexName = indexName;
  }


  @Value("${es.core.index.rules.type.txt}")
  public void setType(String type) {
    this.type = type;
  }

  @Value("${es.core.index.rules.templates.name.txt}")
  public void setTemplateName(String templateName) {
    this.templateName = templateName;
  }

  @Value("${es.core.index.rules.templates.template.txt}")
  public void setTemplate(String template) {
    this.template = template;
  }

  @Value("${es.core.index.rules.templates.settings.index.refresh_interval.txt}")
  public void setTemplateRefreshInterval(String templateRefreshInterval) {
    this.templateRefreshInterval = templateRefreshInterval;
  }

  @Value("${es.core.index.rules.templates.settings.index.number_of_shards.txt}")
  public void setTemplateNumberOfShards(Integer templateNumberOfShards) {
    this.templateNumberOfShards = templateNumberOfShards;
  }

  @Value("${es.core.index.rules.templates.settings.index.number_of_replicas.txt}")
  public void setTemplateNumberOfReplica(Integer templateNumberOfReplica) {
    this.templateNumberOfReplica = templateNumberOfReplica;
  }

  @Value("${es.core.index.rules.templates.mappings._default_.dynamic_templates.strings.match.txt}")
  public void setTemplateStringMatch(String templateStringMatch) {
    this.templateStringMatch = templateStringMatch;
  }

  @Value("${es.core.index.rules.templates.mappings._default_.dynamic_templates.strings.match_mapping_type.txt}")
  public void setTemplateStringMatchMappingType(String templateStringMatchMappingType) {
    this.templateStringMatchMappingType = templateStringMatchMappingType;
  }

  @Value("${es.core.index.rules.templates.mappings._default_.dynamic_templates.strings.mapping.type.txt}")
  public void setTemplateStringMappingType(String templateStringMappingType) {
    this.templateStringMappingType = templateStringMappingType;
  }

  @Value("${es.core.index.rules.templates.mappings._default_.dynamic_templates.strings.mapping.index.txt}")
  public void setTemplateStringMappingIndex(String templateStringMappingIndex) {
    this.templateStringMappingIndex = templateStringMappingIndex;
  }

  @Value("${es.core.index.rules.templates.mappings._default_._all.enabled.txt}")
  public void setTemplateDefaultAllEnabled(Boolean templateDefaultAllEnabled) {
    this.templateDefaultAllEnabled = templateDefaultAllEnabled;
  }

  @Value("${es.core.index.rules.templates.mappings._default_._source.enabled.txt}")
  public void setTemplateDefaultSourceEnabled(Boolean templateDefaultSourceEnabled) {
    this.templateDefaultSourceEnabled = templateDefaultSourceEnabled;
  }

  @Value("${es.core.index.rules.templates.mappings._default_.properties.timestamp.type.txt}")
  public void setTemplateDefaultPropertiesTimestampType(String templateDefaultPropertiesTimestampType) {
    this.templateDefaultPropertiesTimestampType = templateDefaultPropertiesTimestampType;
  }

  @Value("${es.core.index.rules.templates.mappings._default_.properties.timestamp.doc_values.txt}")
  public void setTemplateDefaultPropertiesTimestampDocValues(Boolean templateDefaultPropertiesTimestampDocValues) {
    this.templateDefaultPropertiesTimestampDocValues = templateDefaultPropertiesTimestampDocValues;
  }

  @Value("${es.core.index.rules.statefile.location.txt}")
  public void setStateFileLocation(String stateFileLocation) {
    this.stateFileLocation = stateFileLocation;
  }

  @Value("${es.core.index.rules.timeseries.initialLookBack.isoperiod.txt}")
  public void setTimeSeriesInitialLookbackISOPeriod(String timeSeriesInitialLookbackISOPeriod) {
    this.timeSeriesInitialLookbackISOPeriod = timeSeriesInitialLookbackISOPeriod;
  }

  @Value("${es.core.index.rules.templates.mappings._default_.properties.DBTABLE.type.txt}")
  public void setDbTableType(String dbTableType) {
    this.dbTableType = dbTableType;
  }


  @Value("${es.core.index.rules.templates.mappings._default_.properties.DBTABLE.index.txt}")
  public void setDbTableIndex(String dbTableIndex) {
    this.dbTableIndex = dbTableIndex;
  }


  @Value("${es.core.index.rules.templates.settings.index.requests.cache.enable.txt}")
  public void setRequestCache(boolean requestCache) {
    this.requestCache = requestCache;
  }


  @Value("${es.core.index.rules.timeseries.retention.isoperiod.txt}")
  public void setTimeSeriesRetentionISOPeriod(String timeSeriesRetentionISOPeriod) {
    this.timeSeriesRetentionISOPeriod = timeSeriesRetentionISOPeriod;
  }


  @Value("${es.core.index.rules.timeseries.retention.minimumToKeep.txt}")
  public void setTimeSeriesRetentionMinToKeep(int timeSeriesRetentionMinToKeep) {
    this.timeSeriesRetentionMinToKeep = timeSeriesRetentionMinToKeep;
  }

  @Value("${es.core.index.rules.queue.size.txt}")
  public void setQueueSize(int queueSize) {
    this.queueSize = queueSize;
  }


  /**
   * String.split does not trim, so "t1, t2" gives "t1" and " t2", with a leading space, and the
   * space is part of the table name that gets compared.
   */
  @Value("#{'${es.core.index.rules.tables.inclusions.txt}'.split(',')}")
  public void setIncludeExplorableTables(List<String> includeExplorableTables) {
    this.includeExplorableTables = includeExplorableTables;
  }


  @Value("#{'${es.core.index.rules.tables.exclusions.txt}'.split(',')}")
  public void setExcludeExplorableTables(List<String> excludeExplorableTables) {
    this.excludeExplorableTables = excludeExplorableTables;
  }


  /**
   * Split on commas the same way as the table lists, without trimming.
   */
  @Value("#{'${es.core.index.rules.debug.id.txt}'.split(',')}")
  public void setDebugRuleIdList(List<String> debugRuleIdList) {
    this.debugRuleIdList = debugRuleIdList;
  }


  @Value("${es.core.index.rules.table.extract.querystrategy.single.txt}")
  public void setSingleQueryStrategy(boolean singleQueryStrategy) {
    this.singleQueryStrategy = singleQueryStrategy;
  }


  @Value("${es.core.index.rules.timeseries.retention.enabled.txt}")
  public void setPurge(boolean purge) {
    this.purge = purge;
  }


  @Value("${es.core.index.rules.timeseries.accumulators.nowtimestamp.enabled.txt}")
  public void setAccumulatorsByCurrentTimestamp(boolean accumulatorsByCurrentTimestamp) {
    this.accumulatorsByCurrentTimestamp = accumulatorsByCurrentTimestamp;
  }

  public String getURI() {

    return getEsCoreConfig().getURI();
  }

  public int getHttpPort() {
    return getEsCoreConfig().getHttpPort();
  }

  public Properties getServerProperties() {
    return getEsCoreConfig().getServerProperties();
  }


  /**
   * Package-private, and the single path through which every delegating getter reaches the shared
   * core config.
   */
  EsCoreConfig getEsCoreConfig() {
    return esCoreConfig;
  }


  /**
   * Ignored, because the host is always read from EsCoreConfig.
   */
  @Override
  public void setHost(String host) {
    // Do Not Set Anything

  }

  @Override
  public boolean isIndexable(String fieldName, FieldType fieldType, Application app, Collection<String> includedFields) {
    // Field indexability is decided entirely by EsCoreConfig, using the given app and included
    // fields.
    return getEsCoreConfig().isIndexable(fieldName, fieldType, app, includedFields);
  }


  /**
   * The ":2000" default applies when the property is missing, so quiescentTime is 2000 unless
   * configured.
   */
  @Value("${es.core.index.rules.close.quiescent.time.txt:2000}")
  public void setQuiescentTime(long quiescentTime) {
    this.quiescentTime = quiescentTime;
  }


  public long getQuiescentTime() {
    return quiescentTime;
  }

}
