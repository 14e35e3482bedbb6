/*
 * Holds the settings for one Elasticsearch time-series index as a Spring bean. Most fields are
 * filled by property-injected setters, and cluster connection and field-capability questions are
 * passed to the injected EsCoreConfig. The bean owns two executors: a single-thread pool that runs
 * index tasks from execute in order, and an enrichment pool sized by a property that serves
 * invokeAll. It keeps the current and previous explore field-type maps, and the difference between
 * them gives the newly added fields. From these values it builds Elasticsearch index-template and
 * put-mapping Settings.
 */
package com.ralnoro.finance.fraud.analysis.features;

import com.ralnoro.finance.fraud.analysis.core.es.EsCoreConfig;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESWritableIndexDAO;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ExploreConfigurable;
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

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.joda.time.Period;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * Serializable, but the pools and field-type maps are transient; after Java deserialization they
 * come back null because this class's constructor is not run.
 */
@Component
@ComponentScan
public class FGAConfiguration extends IndexConfiguration implements ExploreConfigurable,Serializable{
	private static final long serialVersionUID = 1751710910552254465L;
	private String indexName;
	private String type;
	/**
	 * Bulk batch size for enrichment, taken from its property and only stored and returned here.
	 */
	private int enrichmentBulkActions;
	/**
	 * Mirrors the size of enrichPool, because the setter that stores it also rebuilds that pool.
	 */
	private int enrichmentThreadPoolSize;
	private int numberOfShards;
	private int numberOfReplicas;
	private Boolean ignoreNullValues;
	private String templateName;
	private String template;
	/**
	 * The template* values are copied by getTemplateSettings into the index template, each under
	 * its matching key.
	 */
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
	 * May be absolute under the server data path or relative to it; getStateFile resolves the two
	 * cases.
	 */
	private String stateFileLocation;
	/**
	 * The three ISO-8601 period strings are parsed on demand by the matching AsPeriod getters.
	 */
	private String timeSeriesInitialLookbackISOPeriod;
	private String timeSeriesRetentionISOPeriod;
	private int timeSeriesRetentionMinToKeep;
	/**
	 * Type and index settings for the DBTABLE and FRAUD_IND properties in the template's default
	 * mapping.
	 */
	private String dbTableType;
	private String dbTableIndex;
	private String dbFraudIndType;
	private String dbFraudIndIndex;
	private int queueSize;
	private String timeSeriesISOPeriod;
	private boolean singleQueryStrategy;
	private boolean purge;
	private boolean requestCache;
	/**
	 * Final delegate that every cluster, bulk and field-capability getter reads through
	 * getEsCoreConfig.
	 */
	private final EsCoreConfig esCoreConfig;
	/**
	 * Filled by splitting the property text on commas and passed to the inherited
	 * inclusion/exclusion check for tables.
	 */
	private List<String> includeExplorableTables;
	private List<String> excludeExplorableTables;
	
	/**
	 * Current field-name to schema-field map; it stays null until setExploreFieldTypes runs, and
	 * getters that read it need it set.
	 */
	private transient Map<String, SchemaField> exploreFieldTypes;
	/**
	 * The map that setExploreFieldTypes replaced most recently, kept so getNewExploreFieldTypes
	 * can report only the keys added since then.
	 */
	private transient Map<String, SchemaField> prevExploreFieldTypes;
	/**
	 * One worker thread, so tasks given to execute run one after another in submission order.
	 */
	private transient ExecutorService idxPool;
	/**
	 * Null until setEnrichmentThreadPoolSize or setEnrichPool runs, so invokeAll depends on one of
	 * them having been called.
	 */
	private transient ExecutorService enrichPool;	
	/**
	 * Field names from the inclusions property; this stays null when that property yields nothing.
	 */
	private Set<String> overideExploreFields;
	
	
	/**
	 * Creates only the index pool here; the enrichment pool waits for its size property, and the
	 * schema registry is handed to the superclass.
	 */
	@Inject
	public FGAConfiguration(SchemaRegistry registry,EsCoreConfig esCoreConfig) {
		super();
		this.idxPool = Executors.newFixedThreadPool(1);
		this.prevExploreFieldTypes = null;
		this.esCoreConfig = esCoreConfig;
		super.setRegistry(registry);
	}

	/**
	 * Does nothing; all setup happens in the constructor and the injected setters.
	 */
	@Override
	public void init() {
		
	}
	
	/**
	 * Queues the task and returns at once; with one worker, a slow task delays every task queued
	 * after it.
	 */
	@Override
	public void execute(Runnable task ){
		this.idxPool.execute(task);
	}
	/**
	 * Blocks until every callable has finished on the enrichment pool and returns their futures in
	 * input order.
	 */
	@Override
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> cbs) throws InterruptedException {
		return this.enrichPool.invokeAll(cbs);
	}
	
	/**
	 * Package-private so that the connection getters below share one route to the core config.
	 */
	EsCoreConfig getEsCoreConfig() {
		return esCoreConfig;
	}
	
	public String getIndexName() {
		return indexName;
	}
	public String getType() {
		return type;
	}
	/**
	 * These no-argument connection and bulk getters return whatever EsCoreConfig holds, with no
	 * fallback applied here.
	 */
	public String getClusterName() {
		return getEsCoreConfig().getClusterName();
	}
	public String getHost() {
		return getEsCoreConfig().getHost();
	}
	
	public String[] getHostArray() {
		return getEsCoreConfig().getHostArray();
	}
	
	public Integer getRemotePort() {
		return getEsCoreConfig().getRemotePort();
	}
	
	public Boolean isSniff() {
		return getEsCoreConfig().isSniff();
	}
	public Boolean isAutodiscover() {
		return getEsCoreConfig().isAutodiscover();
	}
	public Boolean isClientTransportIgnoreClusterName() {
		return getEsCoreConfig().isClientTransportIgnoreClusterName();
	}
	public Long getClientTransportPingTimeout() {
		return getEsCoreConfig().getClientTransportPingTimeout();
	}

	public Long getClientTransportNodesSamplerInterval() {
		return getEsCoreConfig().getClientTransportNodesSamplerInterval();
	}

	public Integer getMaxBulkActions() {
		return getEsCoreConfig().getMaxBulkActions();
	}

	public Integer getMaxConcurrentBulkRequests() {
		return getEsCoreConfig().getMaxConcurrentBulkRequests();
	}

	public String getMaxBulkVolume() {
		return getEsCoreConfig().getMaxBulkVolume();
	}
	
	public int getEnrichmentBulkActions() {
		return enrichmentBulkActions;
	}
	public int getEnrichmentThreadPoolSize() {
		return enrichmentThreadPoolSize;
	}

	public Long getFlushInterval() {
		return getEsCoreConfig().getFlushInterval();
	}

	public String getTransportType() {
		return getEsCoreConfig().getTransportType();
	}

	public int getNumberOfShards() {
		return numberOfShards;
	}

	public int getNumberOfReplicas() {
		return numberOfReplicas;
	}

	public Boolean getIgnoreNullValues() {
		return ignoreNullValues;
	}

	public Boolean getEnabledAllMapping() {
		return getEsCoreConfig().getEnabledAllMapping();
	}
	public Boolean getEnabledSourceMapping() {
		return getEsCoreConfig().getEnabledSourceMapping();
	}
	public String getTemplateName() {
		return templateName;
	}
	public String getTemplate() {
		return template;
	}
	public String getTemplateRefreshInterval() {
		return templateRefreshInterval;
	}
	public Integer getTemplateNumberOfShards() {
		return templateNumberOfShards;
	}
	public Integer getTemplateNumberOfReplica() {
		return templateNumberOfReplica;
	}
	public String getTemplateStringMatch() {
		return templateStringMatch;
	}
	public String getTemplateStringMatchMappingType() {
		return templateStringMatchMappingType;
	}
	public String getTemplateStringMappingType() {
		return templateStringMappingType;
	}
	public String getTemplateStringMappingIndex() {
		return templateStringMappingIndex;
	}
	public Boolean getTemplateDefaultAllEnabled() {
		return templateDefaultAllEnabled;
	}
	public Boolean getTemplateDefaultSourceEnabled() {
		return templateDefaultSourceEnabled;
	}
	public String getTemplateDefaultPropertiesTimestampType() {
		return templateDefaultPropertiesTimestampType;
	}
	public Boolean getTemplateDefaultPropertiesTimestampDocValues() {
		return templateDefaultPropertiesTimestampDocValues;
	}
	/**
	 * Falls back only when the injected name is null; an empty string is returned as it is.
	 */
	public String getIndexName(String defaultValue) {
		if (indexName == null) {
			return defaultValue;
		}
		return indexName;
	}
	public String getType(String defaultValue) {
		if (type == null) {
			return defaultValue;		
		}
		return type;
	}
	/**
	 * The default-taking variants pass the fallback to EsCoreConfig, which decides when to use it.
	 */
	public String getClusterName(String defaultValue) {
		return getEsCoreConfig().getClusterName(defaultValue);
	}
	public String getHost(String defaultValue) {
		return getEsCoreConfig().getHost(defaultValue);
	}
	public Integer getRemotePort(Integer defaultValue) {
		return getEsCoreConfig().getRemotePort(defaultValue);
	}
	public Boolean isSniff(Boolean defaultValue) {
		return getEsCoreConfig().isSniff(defaultValue);
	}
	public Boolean isAutodiscover(Boolean defaultValue) {
		return getEsCoreConfig().isAutodiscover(defaultValue);
	}
	public Boolean isClientTransportIgnoreClusterName(Boolean defaultValue) {
		return getEsCoreConfig().isClientTransportIgnoreClusterName(defaultValue);
	}
	public Long getClientTransportPingTimeout(Long defaultValue) {
		return getEsCoreConfig().getClientTransportPingTimeout(defaultValue);
	}
	/**
	 * The TimeValue and ByteSizeValue conversions of ping timeout, sampler interval, bulk volume
	 * and flush interval are done by EsCoreConfig.
	 */
	public TimeValue getClientTransportPingTimeoutAsTimeValue(Long defaultValue) {
		return getEsCoreConfig().getClientTransportPingTimeoutAsTimeValue(defaultValue);
	}
	public Long getClientTransportNodesSamplerInterval(Long defaultValue) {
		return getEsCoreConfig().getClientTransportNodesSamplerInterval(defaultValue);
	}
	public TimeValue getClientTransportNodesSamplerIntervalAsTimeValue(Long defaultValue) {
		return getEsCoreConfig().getClientTransportNodesSamplerIntervalAsTimeValue(defaultValue);
	}
	public Integer getMaxBulkActions(Integer defaultValue) {
		return getEsCoreConfig().getMaxBulkActions(defaultValue);
	}
	public Integer getMaxConcurrentBulkRequests(Integer defaultValue) {
		return getEsCoreConfig().getMaxConcurrentBulkRequests(defaultValue);
	}
	public String getMaxBulkVolume(String defaultValue) {
		return getEsCoreConfig().getMaxBulkVolume(defaultValue);
	}
	public ByteSizeValue getMaxBulkVolumeAsByteSizeValue(String defaultValue) {
		return getEsCoreConfig().getMaxBulkVolumeAsByteSizeValue(defaultValue);
	}
	public Long getFlushInterval(Long defaultValue) {
		return getEsCoreConfig().getFlushInterval(defaultValue);
	}
	public TimeValue getFlushIntervalAsTimeValue(Long defaultValue) {
		return getEsCoreConfig().getFlushIntervalAsTimeValue(defaultValue);
	}
	public String getStateFileLocation() {
		return stateFileLocation;
	}

	/**
	 * Checks containment anywhere in the string, not only as a prefix. With data path /srv/data,
	 * "state/fga.json" resolves to /srv/data/state/fga.json, while "/srv/data/state/fga.json" is
	 * used unchanged; stateFileLocation must be set first.
	 */
	public File getStateFile() {
		if (this.stateFileLocation.contains(this.getServerDataPath())) {
			return new File(this.stateFileLocation);
		}
		return new File(this.getServerDataPath(), this.stateFileLocation);
	}

	public String getTimeSeriesISOPeriod() {
		return this.timeSeriesISOPeriod;
	}

	/**
	 * Parses again on every call; a malformed string makes Joda throw IllegalArgumentException,
	 * while "P1D" gives a one-day period.
	 */
	public Period getTimeSeriesISOPeriodAsPeriod() {
		return Period.parse(this.timeSeriesISOPeriod);
	}
	
	public String getTimeSeriesInitialLookbackISOPeriod() {
		return timeSeriesInitialLookbackISOPeriod;
	}
	
	public Period getTimeSeriesInitialLookbackISOPeriodAsPeriod() {
		return Period.parse(timeSeriesInitialLookbackISOPeriod);
	}
	
	public String getTimeSeriesRetentionISOPeriod() {
		return timeSeriesRetentionISOPeriod;
	}
	
	public Period getTimeSeriesRetentionISOPeriodAsPeriod() {
		return Period.parse(timeSeriesRetentionISOPeriod);
	}
	
	public int getTimeSeriesRetentionMinToKeep() {
		return timeSeriesRetentionMinToKeep;
	}
	
	/**
	 * Wraps the map that is current at call time; a later setExploreFieldTypes swaps the field, so
	 * an earlier view keeps showing the old map. A null map makes the wrapper throw, so the types
	 * must be set first.
	 */
	public synchronized Map<String, SchemaField> getExploreFieldTypes() {
		return Collections.unmodifiableMap(this.exploreFieldTypes);
	}
	
	/**
	 * Copies the current map and removes every key of the previous snapshot, comparing keys only,
	 * so a field whose type changed under the same key is not reported. With previous {A,B} and
	 * current {A,B,C} the result is {C}; with current {A} it is null rather than an empty map.
	 */
	public synchronized Map<String, SchemaField> getNewExploreFieldTypes(){
		Map<String,SchemaField> diffedExploreFieldTypes = new HashMap<String, SchemaField>(getExploreFieldTypes());
		if(this.prevExploreFieldTypes !=null){
			for(String key: this.prevExploreFieldTypes.keySet()){
				diffedExploreFieldTypes.remove(key);
			}
		}
		if(diffedExploreFieldTypes.isEmpty()){
			return null;
		}
		return diffedExploreFieldTypes;
	}
	public String getDbTableType() {
		return dbTableType;
	}

	public String getDbTableIndex() {
		return dbTableIndex;
	}

	public String getDbFraudIndType() {
		return dbFraudIndType;
	}

	public String getDbFraudIndIndex() {
		return dbFraudIndIndex;
	}

	public int getQueueSize() {
		return queueSize;
	}
	
	public List<String> getIncludeExplorableTables() {
		return includeExplorableTables;
	}
	
	public List<String> getExcludeExplorableTables() {
		return excludeExplorableTables;
	}
	
	/**
	 * Table names are tested against the comma-split inclusion and exclusion lists by the
	 * inherited checker.
	 */
	@Override
	public boolean isIndexableTable(String tableName) {
		return checkInclusionAndExclusion(tableName,getIncludeExplorableTables(),getExcludeExplorableTables());
	}

	public boolean isSingleQueryStrategy() {
		return singleQueryStrategy;
	}
	
	public boolean isPurge() {
		return purge;
	}
	
	public boolean isRequestCache() {
		return requestCache;
	}
	
	/**
	 * Passes a single "*" inclusion and no exclusions to the inherited check, whatever field is
	 * asked about.
	 */
	@Override
	public boolean isCustomFieldIndexable(String fieldName, FieldType fieldType, FieldTypeModel model) {
		List<String> inclusions = Arrays.asList(new String[]{"*"});
		List<String> exclusions =  Collections.emptyList();
		return checkCustomFieldIndexable(fieldName, fieldType, model, inclusions, exclusions);
	}

	/**
	 * Returns null; this class produces no readable resource.
	 */
	@Override
	public <V, PK extends Serializable> ReadableIndexResource<V, PK> newReadableResource(String schemaName, String name,
			Class<V> type) {
		return null;
	}

	/**
	 * Each call builds a new writable resource bound to this configuration, so it reads index
	 * name, templates and pools from here.
	 */
	@Override
	public <V, PK extends Serializable> WritableIndexResource<V, PK> newWritableResource(String schemaName, String name,
			Class<V> type) {
		return new FGAWritableIndexResource<V, PK>(schemaName, name, this, type);
	}

	/**
	 * Wraps the resource from newWritableResource in the Elasticsearch writable DAO.
	 */
	@Override
	public <V, PK extends Serializable> WritableIndexDAO<V, PK> newReadWriteIndexDAO(WritableIndexResource<V, PK> resource,
			Class<V> type) {
		return new ESWritableIndexDAO<V, PK>(resource, type);
	}

	/**
	 * The read-only, taxonomy-facet and doc-value factories in this class all return null.
	 */
	@Override
	public <V, PK extends Serializable> ReadableIndexDAO<V, PK> newReadOnlyIndexDAO(ReadableIndexResource<V, PK> resource,
			Class<V> type) {
		return null;
	}

	@Override
	public <V, PK extends Serializable> FacetReadableIndexResource<V, PK> newTaxoReadableResource(String schemaName, String name,
			Class<V> type) {
		return null;
	}

	@Override
	public <V, PK extends Serializable> FacetWritableIndexResource<V, PK> newTaxoWritableResource(String schemaName, String name,
			Class<V> type) {
		return null;
	}

	@Override
	public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetReadableIndexResource<V, PK> resource,
			Class<V> type) {
		return null;
	}

	@Override
	public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetWritableIndexResource<V, PK> resource,
			Class<V> type) {
		return null;
	}

	/**
	 * Builds flat dotted keys under the "fga.templates" prefix and returns the sub-settings with
	 * that prefix removed, so a key reads like "settings.number_of_shards". Concatenating with ""
	 * turns each value into text, so an unset value becomes the text null.
	 */
	public Settings getTemplateSettings(){
		
		Properties props = new Properties();
		
		props.setProperty("fga.templates.name", ""+getTemplateName());
		props.setProperty("fga.templates.template", ""+getTemplate());
		props.setProperty("fga.templates.settings.refresh_interval", ""+getTemplateRefreshInterval());
		props.setProperty("fga.templates.settings.number_of_shards", ""+getTemplateNumberOfShards());
		props.setProperty("fga.templates.settings.number_of_replicas", ""+getTemplateNumberOfReplica());
		props.setProperty("fga.templates.settings.index.requests.cache.enable",""+isRequestCache());
		// The 0 segment addresses the first entry of the dynamic_templates list in flat settings
		// form.
		props.setProperty("fga.templates.mappings._default_.dynamic_templates.0.strings.match", ""+getTemplateStringMatch());
		props.setProperty("fga.templates.mappings._default_.dynamic_templates.0.strings.match_mapping_type",""+getTemplateStringMatchMappingType());
		props.setProperty("fga.templates.mappings._default_.dynamic_templates.0.strings.mapping.type",""+getTemplateStringMappingType());
		props.setProperty("fga.templates.mappings._default_.dynamic_templates.0.strings.mapping.index", ""+getTemplateStringMappingIndex());
		props.setProperty("fga.templates.mappings._default_._all.enabled", ""+getTemplateDefaultAllEnabled());
		props.setProperty("fga.templates.mappings._default_._source.enabled", ""+getTemplateDefaultSourceEnabled());
		
		props.setProperty("fga.templates.mappings._default_.properties.@timestamp.type",""+getTemplateDefaultPropertiesTimestampType());
		props.setProperty("fga.templates.mappings._default_.properties.@timestamp.doc_values",""+getTemplateDefaultPropertiesTimestampDocValues());
		props.setProperty("fga.templates.mappings._default_.properties.DBTABLE.type", ""+getDbTableType());
		props.setProperty("fga.templates.mappings._default_.properties.DBTABLE.index", ""+getDbTableIndex());
		props.setProperty("fga.templates.mappings._default_.properties.FRAUD_IND.type", ""+getDbFraudIndType());
		props.setProperty("fga.templates.mappings._default_.properties.FRAUD_IND.index", ""+getDbFraudIndIndex());
		// Requires exploreFieldTypes to be set. Entries with no schema field, no Lucene type or no
		// data-type name are skipped, and each remaining field adds an index and a type key; field
		// AMOUNT gives keys ending "properties.AMOUNT.index" and "properties.AMOUNT.type".
		for(Map.Entry<String,SchemaField> entry: exploreFieldTypes.entrySet()){
			String exploreField = entry.getKey();
			SchemaField schemaField = entry.getValue();
			if(schemaField==null){
				continue;
			}
			LuceneFieldType luceneFieldType = LuceneFieldType.valueOf(schemaField);
			if(luceneFieldType==null){
				continue;
			}
			String dataTypeName = luceneFieldType.toDataTypeName(schemaField);
			if(dataTypeName==null){
				continue;
			}
			props.setProperty("fga.templates.mappings._default_.properties."+exploreField+".index", "not_analyzed");
			props.setProperty("fga.templates.mappings._default_.properties."+exploreField+".type", dataTypeName);
		}
		Settings ret = Settings.builder().put(props).build();
		// getAsSettings keeps only the keys under the prefix and strips it, which drops the
		// "fga.templates." part from every key set above.
		return ret.getAsSettings("fga.templates");
	}
	
	/**
	 * Uses the same filtering as the template loop, but keys start at "properties." with no
	 * prefix, giving a mapping body for the given fields. newFields must not be null, and
	 * getNewExploreFieldTypes returns null when nothing is new, so callers check that first.
	 */
	public Settings getMappingSettings(Map<String,SchemaField> newFields){
		Properties props = new Properties();
		
		for(Map.Entry<String,SchemaField> entry: newFields.entrySet()){
			String exploreField = entry.getKey();
			SchemaField schemaField = entry.getValue();
			if(schemaField==null){
				continue;
			}
			LuceneFieldType luceneFieldType = LuceneFieldType.valueOf(schemaField);
			if(luceneFieldType==null){
				continue;
			}
			String dataTypeName = luceneFieldType.toDataTypeName(schemaField);
			if(dataTypeName==null){
				continue;
			}
			props.setProperty("properties."+exploreField+".index", "not_analyzed");
			props.setProperty("properties."+exploreField+".type", dataTypeName);
		}

		return Settings.builder().put(props).build();
	}
	
	
	/**
	 * Ignores both arguments and returns the stored override set itself, not a copy, so it can be
	 * null.
	 */
	public Set<String> getExploreFields(SorDAO sorDAO, TypeModel typeModel) {
		return getOverideExploreFields();
	}
	
	/**
	 * Returns a fresh copy that callers may change freely, and ignores typeModel; it needs the
	 * override set to be non-null.
	 */
	public Set<String> getOverrideExploreFields(TypeModel typeModel){
		return new HashSet<String>(this.overideExploreFields);
	}
	
	
	@Override
	public String getDefaultSchemaName() {
		return null;
	}
	
	/**
	 * Searchable, facetable, storable and indexable decisions are all made by EsCoreConfig.
	 */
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
	
	@Override
	public boolean isIndexable(String fieldName, FieldType fieldType, Application app,
			Collection<String> includedFields) {
		return getEsCoreConfig().isIndexable(fieldName,fieldType,app,includedFields);
			
	}
	
	public Boolean getSniff() {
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

	/**
	 * Gives out the pools that execute and invokeAll use, so shutting one down from outside also
	 * stops those methods.
	 */
	public ExecutorService getIdxPool() {
		return idxPool;
	}

	public ExecutorService getEnrichPool() {
		return enrichPool;
	}

	/**
	 * Returns the live set, which is the same object getExploreFields returns.
	 */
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
	public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(ReadableIndexResource<V, PK> resource,
			Class<V> type) {
		return null;
	}

	@Override
	public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(WritableIndexResource<V, PK> resource,
			Class<V> type) {
		return null;
	}

	@Value("${fga.enrich.index.max_bulk_actions.txt}")
	public void setEnrichmentBulkActions(int enrichmentBulkVolume) {
		this.enrichmentBulkActions = enrichmentBulkVolume;
	}
	
	/**
	 * Builds the new pool before shutting down the old one, so invokeAll always has a pool. The
	 * old pool's queued work still finishes because shutdown only refuses new tasks. A size of
	 * zero or less makes newFixedThreadPool throw IllegalArgumentException, and bean creation then
	 * fails.
	 */
	@Value("${fga.enrich.index.threadpoolsize.txt}")
	public void setEnrichmentThreadPoolSize(int enrichmentThreadPoolSize) {
		this.enrichmentThreadPoolSize = enrichmentThreadPoolSize;
		ExecutorService previousPool = this.enrichPool;
		this.enrichPool = Executors.newFixedThreadPool(enrichmentThreadPoolSize);
		if (previousPool != null) {
			previousPool.shutdown();
		}
	}

	/**
	 * Called by Spring when the context closes; shutdown neither waits for running tasks nor
	 * interrupts them.
	 */
	@PreDestroy
	private void shutdownPools() {
		if (this.idxPool != null) {
			this.idxPool.shutdown();
		}
		if (this.enrichPool != null) {
			this.enrichPool.shutdown();
		}
	}
	/**
	 * Checks only the text prefix: "P1D" is accepted, while "P0D" throws and stops bean creation.
	 */
	@Value("${fga.index.timeseries.isoperiod.txt}")
	public void setTimeSeriesISOPeriod(String timeSeriesISOPeriod){
		if(timeSeriesISOPeriod.startsWith("P0")){
			throw new IllegalArgumentException("fga.index.timeseries.isoperiod must be >P0");
		}
		this.timeSeriesISOPeriod = timeSeriesISOPeriod;
	}
	
	/**
	 * Moves the current map into the previous slot before replacing it, so the diff covers only
	 * this call. Setting {A,B} and then {A,B,C} makes getNewExploreFieldTypes return {C}, and
	 * setting the same keys twice makes it return null.
	 */
	public synchronized void setExploreFieldTypes(Map<String, SchemaField> exploreFieldTypes) {
		this.prevExploreFieldTypes = this.exploreFieldTypes;
		this.exploreFieldTypes = exploreFieldTypes;
	}

	/**
	 * The SpEL expression splits the property text on commas, and the ":" gives an empty default
	 * when the property is missing. On early return the existing set, possibly null, is kept;
	 * otherwise a new HashSet replaces it and duplicates collapse.
	 */
	@Value("#{'${fga.index.fields.inclusions.txt:}'.split(',')}")
	public void setOverrideExploreFields(List<String> overideExploreFields) {
		if(overideExploreFields==null || isEmpty(overideExploreFields)){
			return;
		}
		List<String> overidenExploreFields = new ArrayList<String>(overideExploreFields);
		this.overideExploreFields = new HashSet<String>();
		for(String overideExploreField:overidenExploreFields){
			this.overideExploreFields.add(overideExploreField);
		}
	}
	
	/**
	 * This setter and the pool setters below replace fields directly; unlike
	 * setEnrichmentThreadPoolSize, setEnrichPool does not shut down the pool it replaces.
	 */
	public void setPrevExploreFieldTypes(Map<String, SchemaField> prevExploreFieldTypes) {
		this.prevExploreFieldTypes = prevExploreFieldTypes;
	}

	public void setIdxPool(ExecutorService idxPool) {
		this.idxPool = idxPool;
	}

	public void setEnrichPool(ExecutorService enrichPool) {
		this.enrichPool = enrichPool;
	}

	public void setOverideExploreFields(Set<String> overideExploreFields) {
		this.overideExploreFields = overideExploreFields;
	}

	@Value("${fga.index.name.txt}")
	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	@Value("${fga.index.type.txt}")
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The host argument is dropped; getHost always reads from EsCoreConfig.
	 */
	public void setHost(String host) {
	}

	@Value("${fga.index.ignore_null_values.txt}")
	public void setIgnoreNullValues(Boolean ignoreNullValues) {
		this.ignoreNullValues = ignoreNullValues;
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
	public void setTemplateDefaultPropertiesTimestampType(String templateDefaultPropertiesTimestampType) {
		this.templateDefaultPropertiesTimestampType = templateDefaultPropertiesTimestampType;
	}

	@Value("${fga.templates.mappings._default_.properties.timestamp.doc_values.txt}")
	public void setTemplateDefaultPropertiesTimestampDocValues(Boolean templateDefaultPropertiesTimestampDocValues) {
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
	 * String.split does not trim, so "A, B" yields "A" and " B" with a leading space; the
	 * exclusions setter below splits the same way.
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

	/**
	 * This flag is set from the timeseries retention-enabled property, not from a property named
	 * after purge.
	 */
	@Value("${fga.index.timeseries.retention.enabled.txt}")
	public void setPurge(boolean purge) {
		this.purge = purge;
	}

	@Value("${fga.templates.settings.index.requests.cache.enable.txt}")
	public void setRequestCache(boolean requestCache) {
		this.requestCache = requestCache;
	}
	
	/**
	 * The URI, server properties and HTTP port all come from EsCoreConfig, so this bean and the
	 * core config report the same cluster endpoint.
	 */
	public String getURI(){
		return getEsCoreConfig().getURI();
	}

	public Properties getServerProperties() {
		return getEsCoreConfig().getServerProperties();
	}

	public int getHttpPort() {
		return getEsCoreConfig().getHttpPort();
	}
	
	
}
