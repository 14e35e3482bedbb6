/*
 * Declares the configuration that ESWritableIndexResource reads after casting its
 * IndexConfiguration, covering connection, bulk, template, mapping, time-series retention and
 * field-indexing settings. Overloads that take a default value let callers supply a fallback for a
 * setting that is not configured.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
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

public interface ExploreConfigurable
{

	public void execute(Runnable c);

	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException;

	/**
	 * The index name is suffixed with "*" when mappings are updated, so it acts as a prefix for
	 * concrete index names.
	 */
	public String getIndexName();

	public String getType();

	public String getClusterName();

	public String getHost();

	public String[] getHostArray();

	public Integer getRemotePort();

	public Boolean isSniff();

	public Boolean isAutodiscover();

	public Boolean isClientTransportIgnoreClusterName();

	public Long getClientTransportPingTimeout();

	public Long getClientTransportNodesSamplerInterval();
	
	public Integer getMaxBulkActions();

	public Integer getMaxConcurrentBulkRequests();

	public String getMaxBulkVolume();
	
	public int getEnrichmentBulkActions();
	
	public int getEnrichmentThreadPoolSize();

	public Long getFlushInterval();

	/**
	 * May be null, in which case no transport.type setting is added to the client.
	 */
	public String getTransportType();

	public int getNumberOfShards();

	public int getNumberOfReplicas();

	public Boolean getIgnoreNullValues();

	public Boolean getEnabledAllMapping();

	public Boolean getEnabledSourceMapping();

	/**
	 * destroy uses this name to delete the template.
	 */
	public String getTemplateName();

	/**
	 * destroy passes this value as the index names to delete.
	 */
	public String getTemplate();

	public String getTemplateRefreshInterval();

	public Integer getTemplateNumberOfShards();

	public Integer getTemplateNumberOfReplica();

	public String getTemplateStringMatch();

	public String getTemplateStringMatchMappingType();

	public String getTemplateStringMappingType();

	public String getTemplateStringMappingIndex();

	public Boolean getTemplateDefaultAllEnabled();

	public Boolean getTemplateDefaultSourceEnabled();

	public String getTemplateDefaultPropertiesTimestampType();

	public Boolean getTemplateDefaultPropertiesTimestampDocValues();

	/**
	 * ESWritableIndexResource passes fallbacks through these overloads, for example
	 * "elasticsearch" for the cluster name and 9300 for the port.
	 */
	public String getIndexName(String defaultValue);

	public String getType(String defaultValue);

	public String getClusterName(String defaultValue);

	public String getHost(String defaultValue);

	public void setHost(String string);

	public Integer getRemotePort(Integer defaultValue);

	public Boolean isSniff(Boolean defaultValue);

	public Boolean isAutodiscover(Boolean defaultValue);

	public Boolean isClientTransportIgnoreClusterName(Boolean defaultValue);

	public Long getClientTransportPingTimeout(Long defaultValue);

	/**
	 * These TimeValue variants supply the ping timeout, sampler interval and flush interval
	 * directly to the client settings.
	 */
	public TimeValue getClientTransportPingTimeoutAsTimeValue(Long defaultValue);

	public Long getClientTransportNodesSamplerInterval(Long defaultValue);

	public TimeValue getClientTransportNodesSamplerIntervalAsTimeValue(Long defaultValue);

	public Integer getMaxBulkActions(Integer defaultValue);

	public Integer getMaxConcurrentBulkRequests(Integer defaultValue);

	public String getMaxBulkVolume(String defaultValue);

	public ByteSizeValue getMaxBulkVolumeAsByteSizeValue(String defaultValue);

	public Long getFlushInterval(Long defaultValue);

	public TimeValue getFlushIntervalAsTimeValue(Long defaultValue);

	public File getStateFile();

	public String getTimeSeriesISOPeriod();

	public Period getTimeSeriesISOPeriodAsPeriod();

	public String getTimeSeriesInitialLookbackISOPeriod();

	public Period getTimeSeriesInitialLookbackISOPeriodAsPeriod();

	public String getTimeSeriesRetentionISOPeriod();

	/**
	 * When isPurge is true, close passes this period and the minimum to keep to purge.
	 */
	public Period getTimeSeriesRetentionISOPeriodAsPeriod();

	public int getTimeSeriesRetentionMinToKeep();

	public String getDbTableType();

	public String getDbTableIndex();

	public int getQueueSize();

	public List<String> getIncludeExplorableTables();

	public boolean isIndexableTable(String name);

	public boolean isSingleQueryStrategy();

	public boolean isPurge();

	public boolean isRequestCache();

	public boolean isCustomFieldIndexable(String fieldName, FieldType fieldType, FieldTypeModel fieldTypeModel);

	/**
	 * A null result makes template creation skip entirely. Otherwise its "name" and "template"
	 * keys and its whole structured map are used for the put request.
	 */
	public Settings getTemplateSettings();

	/**
	 * Turns a map of field names to SchemaField into the mapping settings that updateMappings
	 * sends.
	 */
	public Settings getMappingSettings(Map<String, SchemaField> fieldTypes);


	public String getDefaultSchemaName();

	boolean isSearchable(String fieldName);

	boolean isFacetable(String fieldName);

	boolean isStorable(String fieldName);

	boolean isIndexable(String fieldName, FieldType fieldType, Application app, Collection<String> idFields);

	/**
	 * A null result means there are no new fields, and no mapping update is sent.
	 */
	public Map<String, SchemaField> getNewExploreFieldTypes();
	
	
}
