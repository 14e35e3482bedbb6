/*
 * Holds the Elasticsearch client, embedded-server and mapping settings as a Spring component,
 * fills them through @Value setters from property keys, and hands them back either as stored or,
 * in the overloads taking a default, with that default used when the stored value is null. It also
 * builds index resources and the writable DAO: each resource receives this config, so later
 * lookups by those objects read these same fields. Field decisions (searchable, facetable,
 * storable, indexable) come from comma-split property lists. Mapping Settings for new schema
 * fields and Properties for an embedded node are derived here too. The schema registry arrives
 * through the constructor; the rule and FGA configurations arrive later through injected setters.
 */
package com.ralnoro.finance.fraud.analysis.core.es;

import com.ralnoro.finance.fraud.analysis.core.rules.RuleIndexConfig;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESWritableIndexDAO;
import com.ralnoro.finance.fraud.analysis.features.FGAConfiguration;
import com.ralnoro.finance.fraud.analysis.features.FGAReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.features.FGAWritableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.FacetWritableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneFieldType;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * Index configuration from Elastic Search
 */

@Component
@ComponentScan
public class EsCoreConfig extends BaseEsCoreConfig implements Serializable {

	/**
	 * Key prefix for getMappingSettings, so each field's attributes land under properties.<field>.
	 * in the flat Settings that are built.
	 */
	private static final String PROPERTIES = "properties.";
	private static final long serialVersionUID = 1751710910552254465L;
	
	// Client Settings
	private Integer maxBulkActions;
	/**
	 * Client settings are boxed types, so an unset value stays null and the defaulted getter
	 * overloads below can tell it apart from a real value.
	 */
	private Integer maxConcurrentBulkRequests;
	private String maxBulkVolume;
	private Long flushInterval;
	private String transportType;

	private Boolean sniff;
	private Boolean autodiscover;
	private Boolean clientTransportIgnoreClusterName;
	private Long clientTransportNodesSamplerInterval;
	private Long clientTransportPingTimeout;

	/**
	 * Cluster name and host are read both directly and with a fallback. getServerProperties falls
	 * back to FGDB for the cluster name.
	 */
	private String clusterName;
	private String host;

	private String localRestPortRanges;
	private String localIndexPortRanges;
	private Integer remotePort;

	// Settings for source mapping
	private Boolean enabledAllMapping;
	/**
	 * Mapping switches for the _all and _source fields, injected from the type_mapping properties.
	 */
	private Boolean enabledSourceMapping;

	// Indexing setting
	@Value("#{'${index.facet.fields.inclusions.txt}'.split(',')}")
	private List<String> includeIndexFacetFields;

	/**
	 * Each list is the property text split on commas by SpEL. Spaces are not trimmed, so a value
	 * "a, b" yields "a" and " b", and that second entry matches no field name.
	 */
	@Value("#{'${index.facet.fields.exclusions.txt}'.split(',')}")
	private List<String> excludeIndexFacetFields;

	/**
	 * isStorable matches field names against this list exactly.
	 */
	@Value("#{'${index.store.fields.txt}'.split(',')}")
	private List<String> indexStoreFields;

	@Value("#{'${index.searchable.fields.inclusions.txt}'.split(',')}")
	private List<String> includeSearchableFields;

	@Value("#{'${index.searchable.fields.exclusions.txt}'.split(',')}")
	private List<String> excludeSearchableFields;

	// Injected through the setters below
	private RuleIndexConfig ruleConfig;
	/**
	 * Set after construction by the injected setters, so they are null while the constructor runs.
	 */
	private FGAConfiguration fgaConfig;

	/**
	 * The registry goes to the base class first, before any setter injection happens.
	 */
	@Inject
	public EsCoreConfig(SchemaRegistry registry) {
		super.setRegistry(registry);
	}

	/**
	 * Nothing is prepared here; every value arrives through the constructor or the setters.
	 */
	@Override
	public void init() {
	}

	@Override
	public String getClusterName() {
		return clusterName;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public String[] getHostArray() {
		// Always a one-element array holding the single configured host.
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
	public Long getFlushInterval() {
		return flushInterval;
	}

	@Override
	public String getTransportType() {
		return transportType;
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
	public String getClusterName(String defaultValue) {
		// Each defaulted getter follows the same rule: the default is used only when the stored
		// value is null. For example, with clusterName unset, getClusterName("FGDB") returns
		// "FGDB"; once set, the stored name wins.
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
	 * The stored number or the default is read as seconds, so a stored 30 becomes a 30-second
	 * TimeValue.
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

	/**
	 * Converted the same way as the ping timeout: the number counts seconds.
	 */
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
	 * The chosen string is parsed by Elasticsearch's ByteSizeValue, so a text such as "5mb" turns
	 * into a byte count. The setting name passed for error messages is empty.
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
	 * Seconds again: a flush interval of 5 gives a five-second TimeValue.
	 */
	@Override
	public TimeValue getFlushIntervalAsTimeValue(Long defaultValue) {
		if (flushInterval == null) {
			return TimeValue.timeValueSeconds(defaultValue);
		}
		return TimeValue.timeValueSeconds(flushInterval);
	}

	/**
	 * Method to check the custom field on whether it is indexable or not. It
	 * will look for two categories:inclusions and exclusions.
	 * 
	 * @param fieldType
	 * @param fieldName
	 * @return
	 */
	@Override
	public boolean isCustomFieldIndexable(String fieldName, FieldType fieldType, FieldTypeModel model) {
		// For ES, all custom fields will be index
		List<String> inclusions = Arrays.asList(new String[] { "*" });

		// A "*" inclusion and an empty exclusion list are handed to the base-class check for every
		// custom field. The fieldName, type and model pass through unchanged.
		List<String> exclusions = Collections.emptyList();

		return checkCustomFieldIndexable(fieldName, fieldType, model, inclusions, exclusions);
	}

	@Override
	public <V, PK extends Serializable> ReadableIndexResource<V, PK> newReadableResource(String schemaName, String name, Class<V> type) {
		// The resource keeps this config, so later reads through it use the settings held here.
		return new FGAReadableIndexResource<V, PK>(schemaName, name, this, type);
	}

	@Override
	public <V, PK extends Serializable> WritableIndexResource<V, PK> newWritableResource(String schemaName, String name, Class<V> type) {
		return new FGAWritableIndexResource<V, PK>(schemaName, name, this, type);
	}

	@Override
	public <V, PK extends Serializable> WritableIndexDAO<V, PK> newReadWriteIndexDAO(WritableIndexResource<V, PK> resource, Class<V> type) {
		// Writes go through the Elasticsearch DAO built on the given writable resource.
		return new ESWritableIndexDAO<V, PK>(resource, type);
	}

	@Override
	public <V, PK extends Serializable> ReadableIndexDAO<V, PK> newReadOnlyIndexDAO(ReadableIndexResource<V, PK> resource, Class<V> type) {
		return null;
	}

	@Override
	public <V, PK extends Serializable> com.ralnoro.finance.fraud.analysis.index.FacetReadableIndexResource<V, PK> newTaxoReadableResource(String schemaName, String name, Class<V> type) {
		return null;
	}

	@Override
	public <V, PK extends Serializable> com.ralnoro.finance.fraud.analysis.index.FacetWritableIndexResource<V, PK> newTaxoWritableResource(String schemaName, String name, Class<V> type) {
		return null;
	}

	@Override
	public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(com.ralnoro.finance.fraud.analysis.index.FacetReadableIndexResource<V, PK> resource, Class<V> type) {
		return null;
	}

	@Override
	public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(com.ralnoro.finance.fraud.analysis.index.FacetWritableIndexResource<V, PK> resource, Class<V> type) {
		return null;
	}

	@Override
	public Settings getMappingSettings(Map<String, SchemaField> newFields) {
		// Fields whose SchemaField is null, whose LuceneFieldType cannot be resolved, or whose
		// data type name is null add no keys. An empty map yields empty Settings.
		Properties props = new Properties();
		for (Map.Entry<String, SchemaField> entry : newFields.entrySet()) {
			String exploreField = entry.getKey();
			SchemaField lf = entry.getValue();

			if (lf == null) {
				continue;
			}
			
			// The Lucene field type is looked up from the schema field itself, and its data type
			// name becomes the mapping type.
			LuceneFieldType lft = LuceneFieldType.valueOf(lf);
			if (lft != null) {
				String dataTypeName = lft.toDataTypeName(lf);
				if (dataTypeName != null) {
					// One mapping field produces three dotted keys. A field "amount" whose type
					// name is "double" gives properties.amount.index=not_analyzed,
					// properties.amount.type=double and properties.amount.store=true or false.
					props.setProperty(PROPERTIES + exploreField + ".index", "not_analyzed");
					props.setProperty(PROPERTIES + exploreField + ".type", dataTypeName);
					// store comes from the schema field, not from the indexStoreFields list used
					// by isStorable.
					props.setProperty(PROPERTIES + exploreField + ".store", String.valueOf(lf.store()));
				}
			}
		}
		// The flat dotted keys are loaded into one Settings object. A key set twice keeps its last
		// value, as in java.util.Properties.
		return Settings.builder().put(props).build();
	}

	@Override
	public boolean isSearchable(String fieldName) {
		// Decided by the base-class inclusion/exclusion check, using the searchable lists from the
		// properties.
		return checkInclusionAndExclusion(fieldName, includeSearchableFields, excludeSearchableFields);
	}

	@Override
	public boolean isFacetable(String fieldName) {
		// Same check as isSearchable, but with the facet inclusion and exclusion lists.
		return checkInclusionAndExclusion(fieldName, includeIndexFacetFields, excludeIndexFacetFields);
	}

	@Override
	public boolean isStorable(String fieldName) {
		boolean isStorable = false;
		// The match is exact and case-sensitive; a null list makes every field non-storable.
		if (indexStoreFields != null && indexStoreFields.contains(fieldName)) {
			isStorable = true;
		}

		return isStorable;
	}

	@Override
	public boolean isIndexableTable(String tableName) {
		// Every table name is accepted.
		return true;
	}

	/**
	 * Method to check the field on whether it is indexable or not. It will
	 * check on the inclusions list and field types.
	 * 
	 * @param fieldType
	 * @param fieldName
	 * @return
	 */
	@Override
	public boolean isIndexable(String fieldName, FieldType fieldType, Application app, Collection<String> inclusions) {
		// A null name or type is rejected before the inclusions are read; the inclusions
		// collection itself is dereferenced and must not be null.
		if (fieldName == null || fieldType == null) {
			return false;
		}

		boolean isRuleAccessible = fieldType.isRuleAccessible();
		// && binds tighter than ||, so "@RULEACCESSIBLE" admits a field only if its type is rule
		// accessible, while "*" or an exact name match admits it either way. With inclusions
		// ["@RULEACCESSIBLE"] and a type that is not rule accessible, the result is false.
		if (inclusions.contains("*") || inclusions.contains(fieldName) || inclusions.contains("@RULEACCESSIBLE") && isRuleAccessible == true) {
			return true;
		}

		return false;
	}

	@Override
	public String getDefaultSchemaName() {
		// A fixed name, independent of the configured cluster name.
		return "fmcore";
	}

	/**
	 * Plain getters returning the same fields as the is* methods, without a default.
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

	@Override
	public <V, PK extends Serializable> com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO newDocValueFacetIndexDAO(ReadableIndexResource<V, PK> resource, Class<V> type) {
		return null;
	}

	@Override
	public <V, PK extends Serializable> com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO newDocValueFacetIndexDAO(WritableIndexResource<V, PK> resource, Class<V> type) {
		return null;
	}

	/**
	 * The text property is converted to Boolean by Spring when injected.
	 */
	@Value("${es.core.client.sniff.txt}")
	public void setSniff(Boolean sniff) {
		this.sniff = sniff;
	}

	@Value("${es.core.client.autodiscover.txt}")
	public void setAutodiscover(Boolean autodiscover) {
		this.autodiscover = autodiscover;
	}

	@Value("${es.core.client.client.transport.ignore_cluster_name.txt}")
	public void setClientTransportIgnoreClusterName(Boolean clientTransportIgnoreClusterName) {
		this.clientTransportIgnoreClusterName = clientTransportIgnoreClusterName;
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

	@Value("${es.core.server.cluster.name.txt}")
	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	@Override
	@Value("${es.core.server.host.txt}")
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Has no property binding, so remotePort stays null unless this is called.
	 */
	public void setRemotePort(Integer remotePort) {
		this.remotePort = remotePort;
	}

	@Value("${es.core.client.client.transport.ping_timeout.txt}")
	public void setClientTransportPingTimeout(Long clientTransportPingTimeout) {
		this.clientTransportPingTimeout = clientTransportPingTimeout;
	}

	@Value("${es.core.client.client.transport.nodes_sampler_interval.txt}")
	public void setClientTransportNodesSamplerInterval(Long clientTransportNodesSamplerInterval) {
		this.clientTransportNodesSamplerInterval = clientTransportNodesSamplerInterval;
	}

	@Value("${es.core.client.max_bulk_actions.txt}")
	public void setMaxBulkActions(Integer maxBulkActions) {
		this.maxBulkActions = maxBulkActions;
	}

	@Value("${es.core.client.max_concurrent_bulk_requests.txt}")
	public void setMaxConcurrentBulkRequests(Integer maxConcurrentBulkRequests) {
		this.maxConcurrentBulkRequests = maxConcurrentBulkRequests;
	}

	@Value("${es.core.client.max_bulk_volume.txt}")
	public void setMaxBulkVolume(String maxBulkVolume) {
		this.maxBulkVolume = maxBulkVolume;
	}

	@Value("${es.core.client.flush_interval.txt}")
	public void setFlushInterval(Long flushInterval) {
		this.flushInterval = flushInterval;
	}

	@Value("${es.core.client.transport.type.txt}")
	public void setTransportType(String transportType) {
		this.transportType = transportType;
	}

	@Value("${es.core.index.type_mapping._all.enabled.txt}")
	public void setEnabledAllMapping(Boolean enabledAllMapping) {
		this.enabledAllMapping = enabledAllMapping;
	}

	@Value("${es.core.index.type_mapping._source.enabled.txt}")
	public void setEnabledSourceMapping(Boolean enabledSourceMapping) {
		this.enabledSourceMapping = enabledSourceMapping;
	}

	public String getLocalRestPortRanges() {
		return localRestPortRanges;
	}

	@Value("${es.core.server.rest.local.port.range.txt}")
	public void setLocalRestPortRanges(String localRestPortRanges) {
		this.localRestPortRanges = localRestPortRanges;
	}

	public String getLocalIndexPortRanges() {
		return localIndexPortRanges;
	}

	@Value("${es.core.server.index.local.port.range.txt}")
	public void setLocalIndexPortRanges(String localIndexPortRanges) {
		this.localIndexPortRanges = localIndexPortRanges;
	}

	public String getURI() {
		return "http://" + getHost() + ":" + getHttpPort();
	}
	
	/**
	 * returns the standard properties for the embedded node server. 
	 * @return
	 */
	public Properties getServerProperties() {
		// Only the cluster name, data path and the two port ranges vary; the remaining keys are
		// fixed strings.
		Properties props = new Properties();

		String homePath = ".";
		// get the server properties
		String fClusterName = this.getClusterName("FGDB");
		String dataPath = this.getServerDataPath();
		String httpRange = this.getLocalRestPortRanges();
		String transportRange = this.getLocalIndexPortRanges();

		props.setProperty("node.name", "FMCORE");
		props.setProperty("path.home", homePath);
		props.setProperty("path.data", dataPath);
		// The HTTP and transport ports take the configured range strings, so the node can bind any
		// port within them.
		props.setProperty("http.port", httpRange);
		props.setProperty("http.enabled", "true");
		props.setProperty("transport.tcp.port", transportRange);
		// The transport and HTTP types are fixed to netty here; the transportType field does not
		// affect these properties.
		props.setProperty("transport.type", "netty");
		props.setProperty("discovery.type", "zen");
		props.setProperty("http.type", "netty");
		props.setProperty("script.inline", "true");
		props.setProperty("cluster.name", fClusterName);
		props.setProperty("node.local", "false");
		
		return props;
	}

	/**
	 * change the embedded http port.
	 * @param port
	 */
	public void setHttpPort(int port) {
		// The port is stored in the base class, which is where getHttpPort and getURI read it
		// back.
		super.setPort(port);
	}

	/**
	 * get the embedded http port.
	 * @return
	 */
	public int getHttpPort() {
		return super.getPort();
	}

	public RuleIndexConfig getRuleConfig() {
		return ruleConfig;
	}

	public FGAConfiguration getFgaConfig() {
		return fgaConfig;
	}

	/**
	 * Injected by Spring after the constructor, so ruleConfig is unset during construction.
	 */
	@Inject
	public void setRuleConfig(RuleIndexConfig ruleConfig) {
		this.ruleConfig = ruleConfig;
	}

	@Inject
	public void setFgaConfig(FGAConfiguration fgaConfig) {
		this.fgaConfig = fgaConfig;
	}
	
}
