package com.ralnoro.finance.fraud.txserver.index;

import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.txserver.plugins.IPlugin;
import com.ralnoro.finserv.common.model.domain.FieldType;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

/**
 * Spring binds each comma-separated property to a list. An entry of "*" acts as a wildcard
 * wherever lists are checked below. Subclasses supply the concrete index resources and DAOs.
 */
@Component
@Configuration
public abstract class IndexConfiguration {
	private static final String RULE_ACCESSIBLE = "@ruleAccessible";
	public static final String WILDCARD = "*";

	@Value("#{'${server.connector.types.txt}'.split(',')}")
	private List<String> connectorTypes;

	protected enum StorageType {
		MEMORY,
		MEMORY_MAPPED,
		DISK_FILE
	}

	@Value("${index.fsync.txt}")
	private boolean fsync;

	@Value("${index.location.txt}")
	private String indexLocation;

	@Value("${index.dirname.txt}")
	private String indexDirName;

	@Value("${index.facet.dirname.txt}")
	private String facetDirName;

	@Value("${index.write.ram.size.mb.txt}")
	private double ramSizeMB;

	@Value("${index.store.type.txt}")
	private String storageType;

	@Value("${index.batch.size.txt}")
	private int batchSize;

	@Value("${index.queue.size.txt}")
	private int queueSize;

	@Value("${index.table.rowsize.txt}")
	private int tableRowSize;

	@Value("${web.port.txt}")
	private int port;

	@Value("${web.ssl.txt}")
	private boolean ssl;

	@Value("${index.schema.prefix.txt}")
	private String schemaPrefix;

	@Value("#{'${index.fields.inclusions.txt}'.split(',')}")
	private List<String> includeIndexFields;

	@Value("#{'${index.fields.exclusions.txt}'.split(',')}")
	private List<String> excludeIndexFields;

	@Value("#{'${index.facet.fields.inclusions.txt}'.split(',')}")
	private List<String> includeIndexFacetFields;

	@Value("#{'${index.facet.fields.exclusions.txt}'.split(',')}")
	private List<String> excludeIndexFacetFields;

	@Value("#{'${index.store.fields.txt}'.split(',')}")
	private List<String> indexStoreFields;

	@Value("#{'${index.prime.fields.txt}'.split(',')}")
	private List<String> primeFields;

	@Value("#{'${index.searchable.fields.inclusions.txt}'.split(',')}")
	private List<String> includeSearchableFields;

	@Value("#{'${index.searchable.fields.exclusions.txt}'.split(',')}")
	private List<String> excludeSearchableFields;

	@Value("#{'${index.tables.inclusions.txt}'.split(',')}")
	private List<String> includeIndexableTables;

	@Value("#{'${index.tables.exclusions.txt}'.split(',')}")
	private List<String> excludeIndexableTables;

	@Value("${index.merge.policy.maxMergeAtOnce.txt}")
	private int maxMergeAtOnce;

	@Value("${index.merge.policy.segmentsPerTier.txt}")
	private double segmentsPerTier;

	@Value("${index.merge.policy.maxMergedSegmentMB.txt}")
	private double maxMergedSegmentMB;

	@Value("${index.merge.policy.noCFSRatio.txt}")
	private double noCFSRatio;

	@Value("${index.debug.component.txt}")
	private String debug;

	@Value("${index.searchable.topn.txt}")
	private int searchableTopN;

	@Value("${index.facet.topn.txt}")
	private int facetTopN;

	@Value("#{'${index.score.ranges.txt}'.split(',')}")
	private double[] scoreRanges;

	@Value("${index.merge.scheduler.io_throttle.txt}")
	private boolean autoIOThrottle;

	@Value("${index.merge.scheduler.max_thread_count.txt}")
	private int maxThreadCount;

	@Value("${index.merge.scheduler.max_merge_count.txt}")
	private int maxMergeCount;

	@Value("${index.table.lookback.days.txt}")
	private int lookbackDays;

	// Obtained through reflection
	private List<IPlugin> plugins;
	/**
	 * Volatile so a set made on one thread is seen by readers on others. The shown code only ever
	 * sets it to true.
	 */
	private volatile boolean startedConnector = false;

	public void setStartedConnector() {
		this.startedConnector = true;
	}

	public boolean isStartedConnector() {
		return startedConnector;
	}

	public boolean isFSync() {
		return fsync;
	}

	public String getSchemaPrefix() {
		return schemaPrefix;
	}

	public String getIndexDirName() {
		return indexDirName;
	}

	public String getFacetDirName() {
		return facetDirName;
	}

	public String getIndexLocation() {
		return indexLocation;
	}

	/**
	 * A null schema maps to a directory named "0". The result ends with a separator, e.g. location
	 * "/idx" and schema "tx0" give "/idx/tx0/" where the separator is "/".
	 */
	public String getPath(String schemaName) {
		if (schemaName == null) {
			schemaName = String.valueOf(0);
		}
		return getIndexLocation() + File.separator + schemaName + File.separator;
	}

	public double getRamSizeMB() {
		return ramSizeMB;
	}

	public StorageType getStorageType() {
		// The property must exactly match an enum constant name such as MEMORY_MAPPED. Otherwise
		// valueOf throws IllegalArgumentException on every call.
		return StorageType.valueOf(storageType);
	}

	public int getQueueSize() {
		return queueSize;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public int getPort() {
		return port;
	}

	public boolean isSsl() {
		return ssl;
	}

	public List<String> getIncludeIndexFields() {
		return includeIndexFields;
	}

	public List<String> getExcludeIndexFields() {
		return excludeIndexFields;
	}

	public List<String> getIncludeIndexFacetFields() {
		return includeIndexFacetFields;
	}

	public List<String> getExcludeIndexFacetFields() {
		return excludeIndexFacetFields;
	}

	public List<String> getIncludeSearchableFields() {
		return includeSearchableFields;
	}

	public List<String> getExcludeSearchableFields() {
		return excludeSearchableFields;
	}

	public List<String> getIncludeIndexableTables() {
		return includeIndexableTables;
	}

	public List<String> getExcludeIndexableTables() {
		return excludeIndexableTables;
	}

	/**
	 * A negative configured value means no limit and becomes Integer.MAX_VALUE. Zero is passed
	 * through unchanged.
	 */
	private int getTopN(int topN) {
		if (topN < 0) {
			return Integer.MAX_VALUE;
		}
		return topN;
	}

	public int getSearchableTopN() {
		return getTopN(searchableTopN);
	}

	public int getFacetTopN() {
		return getTopN(facetTopN);
	}

	public List<String> getConnectorTypes() {
		return connectorTypes;
	}

	/**
	 * "*" in the connector list enables every connector type.
	 */
	public boolean isConnectorTypeEnabled(ConnectorType type) {
		boolean ret = false;
		if (connectorTypes.contains(WILDCARD) || connectorTypes.contains(type.typeName())) {
			ret = true;
		}
		return ret;
	}

	/**
	 * A name listed explicitly in inclusions is accepted even if it also appears in exclusions.
	 * Exclusions only narrow a "*" inclusion. A null name is always rejected.
	 */
	protected boolean checkInclusionAndExclusion(String name, List<String> inclusions, List<String> exclusions) {
		boolean ret = false;
		if (name != null) {
			if (inclusions.contains(name)) {
				ret = true;
			}
			if (inclusions.contains(WILDCARD) && !exclusions.contains(name)) {
				ret = true;
			}
		}
		return ret;
	}

	public boolean isIndexableTable(String tableName) {
		boolean isIndexableTable =
		        checkInclusionAndExclusion(tableName, getIncludeIndexableTables(), getExcludeIndexableTables());
		return isIndexableTable;
	}

	public boolean isSearchable(String fieldName) {
		boolean isSearchable =
		        checkInclusionAndExclusion(fieldName, getIncludeSearchableFields(), getExcludeSearchableFields());
		return isSearchable;
	}

	public boolean isIndexable(String fieldName, FieldType fieldType) {
		if (fieldName == null || fieldType == null) {
			return false;
		}
		boolean isRuleAccessible = fieldType.isRuleAccessible();
		List<String> exclusions = getExcludeIndexFields();
		if (exclusions.contains(WILDCARD) || exclusions.contains(fieldName)
		        || (exclusions.contains(RULE_ACCESSIBLE) && isRuleAccessible)) {
			return false;
		}
		List<String> inclusions = getIncludeIndexFields();
		if (inclusions.contains(WILDCARD) || inclusions.contains(fieldName)
		        || (inclusions.contains(RULE_ACCESSIBLE) && isRuleAccessible)) {
			return true;
		}
		return false;
	}

	public boolean isFacetable(String fieldName) {
		boolean isFacetable =
		        checkInclusionAndExclusion(fieldName, getIncludeIndexFacetFields(), getExcludeIndexFacetFields());
		return isFacetable;
	}

	public boolean isStorable(String fieldName) {
		boolean isStorable = false;
		List<String> indexStoreFields = getIndexStoreFields();
		// A field is stored only if it is named explicitly. No wildcard applies here.
		if (indexStoreFields != null && indexStoreFields.contains(fieldName)) {
			isStorable = true;
		}
		return isStorable;
	}

	// TODO Spring properties coming out as [""] when there is an empty
	// list
	public List<String> getIndexStoreFields() {
		return indexStoreFields;
	}

	public List<String> getPrimeFields() {
		return primeFields;
	}

	@SuppressWarnings("boxing")
	public String getDefaultSchemaName() {
		// Default schema is the prefix followed by "0", e.g. prefix "tx" gives "tx0".
		return getSchemaPrefix() + String.valueOf(0);
	}

	public String getStandbyDefaultSchemaName() {
		// The standby name is the default name with a leading dot, e.g. ".tx0".
		return new StringBuilder(".").append(getDefaultSchemaName()).toString();
	}

	public File getSchemaFile(String schemaName) {
		// A null name resolves to the default schema, so getPath's own null branch is not reached
		// from here.
		if (schemaName == null) {
			schemaName = getDefaultSchemaName();
		}
		String path = getPath(schemaName);
		File schemaFile = new File(path);
		return schemaFile;
	}

	public File getDefaultSchemaFile() {
		String schemaName = getDefaultSchemaName();
		return getSchemaFile(schemaName);
	}

	public int getTableRowSize() {
		return tableRowSize;
	}

	public int getMaxMergeAtOnce() {
		return maxMergeAtOnce;
	}

	public double getSegmentsPerTier() {
		return segmentsPerTier;
	}

	public double getMaxMergedSegmentMB() {
		return maxMergedSegmentMB;
	}

	public double getNoCFSRatio() {
		return noCFSRatio;
	}

	public String getDebug() {
		return debug;
	}

	public boolean getAutoIOThrottle() {
		return autoIOThrottle;
	}

	public int getMaxThreadCount() {
		return maxThreadCount;
	}

	public int getMaxMergeCount() {
		return maxMergeCount;
	}

	/**
	 * Each entry is a fully qualified class name, loaded and instantiated through its no-argument
	 * constructor. Each call appends to the existing list rather than replacing it. A missing or
	 * non-instantiable class propagates its exception and fails the binding.
	 */
	@Value("#{'${plugins.txt}'.split(',')}")
	public void setPlugins(List<String> plugins) throws ClassNotFoundException, InstantiationException,
	        IllegalAccessException {
		if (this.plugins == null) {
			this.plugins = new ArrayList<>();
		}
		for (String plugin : plugins) {
			@SuppressWarnings("unchecked")
			Class<IPlugin> clazz = (Class<IPlugin>) Class.forName(plugin);
			IPlugin pluginInstance = clazz.newInstance();
			this.plugins.add(pluginInstance);
		}
	}

	public List<IPlugin> getPlugins() {
		return plugins;
	}

	public double[] getScoreRanges() {
		return scoreRanges;
	}

	protected void setScoreRanges(double[] scoreRanges) {
		this.scoreRanges = scoreRanges;
	}

	public static String getRuleAccessible() {
		return RULE_ACCESSIBLE;
	}

	public static String getWildcard() {
		return WILDCARD;
	}

	public boolean isFsync() {
		return fsync;
	}

	public int getLookbackDays() {
		return lookbackDays;
	}

	public abstract <V, PK extends Serializable> ReadableIndexResource<V, PK> newReadableResource(String schemaName,
	        String resourceName, Class<V> valueType);

	public abstract <V, PK extends Serializable> WritableIndexResource<V, PK> newWritableResource(String schemaName,
	        String resourceName, Class<V> valueType);

	public abstract <V, PK extends Serializable> WritableIndexDAO<V, PK> newReadWriteIndexDAO(
	        WritableIndexResource<V, PK> resource, Class<V> valueType);

	public abstract <V, PK extends Serializable> ReadableIndexDAO<V, PK> newReadOnlyIndexDAO(
	        ReadableIndexResource<V, PK> resource, Class<V> valueType);

	public abstract <V, PK extends Serializable> FacetReadableIndexResource<V, PK> newTaxoReadableResource(String schemaName,
	        String resourceName, Class<V> valueType);

	public abstract <V, PK extends Serializable> FacetWritableIndexResource<V, PK> newTaxoWritableResource(String schemaName,
	        String resourceName, Class<V> valueType);

	public abstract <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(
	        FacetReadableIndexResource<V, PK> resource, Class<V> valueType);

	public abstract <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(
	        FacetWritableIndexResource<V, PK> resource, Class<V> valueType);

}
