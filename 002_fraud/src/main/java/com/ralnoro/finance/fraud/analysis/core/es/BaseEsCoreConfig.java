/*
 * Gives a base for configuration classes that extend IndexConfiguration and implement
 * ExploreConfigurable, where every override returns null, zero or false or does nothing, so a
 * subclass only overrides the settings it supplies. Any value read without an override gets that
 * neutral result, never an exception from this class.
 */
package com.ralnoro.finance.fraud.analysis.core.es;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ExploreConfigurable;
import com.ralnoro.finance.fraud.analysis.index.IndexConfiguration;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.joda.time.Period;

public abstract class BaseEsCoreConfig extends IndexConfiguration implements ExploreConfigurable {
	private static final long serialVersionUID = -7682071870081539664L;

	/**
	 * Accepts the Runnable without running it, so work passed here has no effect unless a subclass
	 * overrides this.
	 */
	@Override
	public void execute(Runnable r) {

	}

	/**
	 * None of the callables is called and the result is null, not an empty list, so callers must
	 * check for null before iterating.
	 */
	@Override
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> cbs) throws InterruptedException {
		return null;
	}

	/**
	 * The connection and index identity getters below all return null; a caller building a client
	 * from them needs an overriding subclass or its own values.
	 */
	@Override
	public String getIndexName() {
		return null;
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public String getClusterName() {
		return null;
	}

	@Override
	public String getHost() {
		return null;
	}

	@Override
	public String[] getHostArray() {
		return null;
	}

	@Override
	public Integer getRemotePort() {
		return null;
	}

	/**
	 * Boolean wrapper results here are null, not false; unboxing one into a primitive boolean
	 * throws NullPointerException.
	 */
	@Override
	public Boolean isSniff() {
		return null;
	}

	@Override
	public Boolean isAutodiscover() {
		return null;
	}

	@Override
	public Boolean isClientTransportIgnoreClusterName() {
		return null;
	}

	@Override
	public Long getClientTransportPingTimeout() {
		return null;
	}

	@Override
	public Long getClientTransportNodesSamplerInterval() {
		return null;
	}

	@Override
	public Integer getMaxBulkActions() {
		return null;
	}

	@Override
	public Integer getMaxConcurrentBulkRequests() {
		return null;
	}

	@Override
	public String getMaxBulkVolume() {
		return null;
	}

	/**
	 * Primitive-typed getters cannot return null, so they give 0; an enrichment bulk size or
	 * thread pool size of 0 reaches the caller as is.
	 */
	@Override
	public int getEnrichmentBulkActions() {
		return 0;
	}

	@Override
	public int getEnrichmentThreadPoolSize() {
		return 0;
	}

	@Override
	public Long getFlushInterval() {
		return null;
	}

	@Override
	public String getTransportType() {
		return null;
	}

	/**
	 * Shard and replica counts both come back as 0 rather than any Elasticsearch default.
	 */
	@Override
	public int getNumberOfShards() {
		return 0;
	}

	@Override
	public int getNumberOfReplicas() {
		return 0;
	}

	@Override
	public Boolean getIgnoreNullValues() {
		return null;
	}

	@Override
	public Boolean getEnabledAllMapping() {
		return null;
	}

	@Override
	public Boolean getEnabledSourceMapping() {
		return null;
	}

	@Override
	public String getTemplateName() {
		return null;
	}

	@Override
	public String getTemplate() {
		return null;
	}

	@Override
	public String getTemplateRefreshInterval() {
		return null;
	}

	@Override
	public Integer getTemplateNumberOfShards() {
		return null;
	}

	@Override
	public Integer getTemplateNumberOfReplica() {
		return null;
	}

	@Override
	public String getTemplateStringMatch() {
		return null;
	}

	@Override
	public String getTemplateStringMatchMappingType() {
		return null;
	}

	@Override
	public String getTemplateStringMappingType() {
		return null;
	}

	@Override
	public String getTemplateStringMappingIndex() {
		return null;
	}

	@Override
	public Boolean getTemplateDefaultAllEnabled() {
		return null;
	}

	@Override
	public Boolean getTemplateDefaultSourceEnabled() {
		return null;
	}

	@Override
	public String getTemplateDefaultPropertiesTimestampType() {
		return null;
	}

	@Override
	public Boolean getTemplateDefaultPropertiesTimestampDocValues() {
		return null;
	}

	/**
	 * Each overload taking defaultValue ignores it and still returns null; for example
	 * getIndexName("x") yields null, not "x".
	 */
	@Override
	public String getIndexName(String defaultValue) {
		return null;
	}

	@Override
	public String getType(String defaultValue) {
		return null;
	}

	@Override
	public String getClusterName(String defaultValue) {
		return null;
	}

	@Override
	public String getHost(String defaultValue) {
		return null;
	}

	/**
	 * The host is discarded, so a later getHost() still returns null.
	 */
	@Override
	public void setHost(String host) {
		
	}

	@Override
	public Integer getRemotePort(Integer defaultValue) {
		return null;
	}

	@Override
	public Boolean isSniff(Boolean defaultValue) {
		return null;
	}

	@Override
	public Boolean isAutodiscover(Boolean defaultValue) {
		return null;
	}

	@Override
	public Boolean isClientTransportIgnoreClusterName(Boolean defaultValue) {
		return null;
	}

	@Override
	public Long getClientTransportPingTimeout(Long defaultValue) {
		return null;
	}

	/**
	 * The AsTimeValue, AsByteSizeValue and AsPeriod conversions also return null without reading
	 * their argument or the matching plain getter.
	 */
	@Override
	public TimeValue getClientTransportPingTimeoutAsTimeValue(Long defaultValue) {
		return null;
	}

	@Override
	public Long getClientTransportNodesSamplerInterval(Long defaultValue) {
		return null;
	}

	@Override
	public TimeValue getClientTransportNodesSamplerIntervalAsTimeValue(Long defaultValue) {
		return null;
	}

	@Override
	public Integer getMaxBulkActions(Integer defaultValue) {
		return null;
	}

	@Override
	public Integer getMaxConcurrentBulkRequests(Integer defaultValue) {
		return null;
	}

	@Override
	public String getMaxBulkVolume(String defaultValue) {
		return null;
	}

	@Override
	public ByteSizeValue getMaxBulkVolumeAsByteSizeValue(String defaultValue) {
		return null;
	}

	@Override
	public Long getFlushInterval(Long defaultValue) {
		return null;
	}

	@Override
	public TimeValue getFlushIntervalAsTimeValue(Long defaultValue) {
		return null;
	}

	/**
	 * No state file is provided; callers receive null, not a File.
	 */
	@Override
	public File getStateFile() {
		return null;
	}

	@Override
	public String getTimeSeriesISOPeriod() {
		return null;
	}

	@Override
	public Period getTimeSeriesISOPeriodAsPeriod() {
		return null;
	}

	@Override
	public String getTimeSeriesInitialLookbackISOPeriod() {
		return null;
	}

	@Override
	public Period getTimeSeriesInitialLookbackISOPeriodAsPeriod() {
		return null;
	}

	@Override
	public String getTimeSeriesRetentionISOPeriod() {
		return null;
	}

	@Override
	public Period getTimeSeriesRetentionISOPeriodAsPeriod() {
		return null;
	}

	@Override
	public int getTimeSeriesRetentionMinToKeep() {
		return 0;
	}

	@Override
	public String getDbTableType() {
		return null;
	}

	@Override
	public String getDbTableIndex() {
		return null;
	}

	@Override
	public int getQueueSize() {
		return 0;
	}

	/**
	 * Returns null rather than an empty list of explorable table names.
	 */
	@Override
	public List<String> getIncludeExplorableTables() {
		return null;
	}

	/**
	 * Every table and field predicate in this class answers false, so without an override no table
	 * is indexable and no field is searchable, facetable, storable or indexable.
	 */
	@Override
	public boolean isIndexableTable(String tableName) {
		return false;
	}

	@Override
	public boolean isSingleQueryStrategy() {
		return false;
	}

	@Override
	public boolean isPurge() {
		return false;
	}

	@Override
	public boolean isRequestCache() {
		return false;
	}

	@Override
	public boolean isCustomFieldIndexable(String fieldName, FieldType fieldType, FieldTypeModel model) {
		return false;
	}

	/**
	 * Settings-returning methods give null rather than an empty Settings, so a caller merging them
	 * must handle null.
	 */
	@Override
	public Settings getTemplateSettings() {
		return null;
	}

	/**
	 * The newFields map is not read.
	 */
	@Override
	public Settings getMappingSettings(Map<String, SchemaField> newFields) {

		return null;
	}

	@Override
	public String getDefaultSchemaName() {

		return null;
	}

	@Override
	public boolean isSearchable(String fieldName) {

		return false;
	}

	@Override
	public boolean isFacetable(String fieldName) {

		return false;
	}

	@Override
	public boolean isStorable(String fieldName) {

		return false;
	}

	@Override
	public boolean isIndexable(String fieldName, FieldType fieldType, Application app,
			Collection<String> inclusions) {

		return false;
	}

	/**
	 * Returns null rather than an empty map of explore field types.
	 */
	@Override
	public Map<String, SchemaField> getNewExploreFieldTypes() {

		return null;
	}

}
