/*
 * Supplies the Lucene side of the index layer: it binds index, facet, merge and storage settings
 * from Spring properties, answers which tables and fields are indexed, searched, faceted or
 * stored, and builds the resources, DAOs, writer configs and storage directories that use them.
 * init creates the LuceneIndexType plus the database and search pools, while the enrichment pool
 * is created when Spring injects its size. Directory creation, snapshot checks and plugin priming
 * all go through snapshots held by that LuceneIndexType, so init must run before them or
 * getIndexType returns null. shutdown stops whichever pools exist.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.FacetWritableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexConfiguration;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexResource;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finance.fraud.txserver.plugins.IPlugin;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.TieredMergePolicy;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.FSLockFactory;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Constants;
import org.apache.lucene.util.PrintStreamInfoStream;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * Spring bean that also scans its own package, so the Lucene resource and DAO types it builds sit
 * beside it.
 */
@Component
@ComponentScan
public class LuceneConfiguration extends IndexConfiguration {
	private static final long serialVersionUID = -3616817168305902980L;

	private static final Logger trace = Logger.getLogger(LuceneConfiguration.class);

	/**
	 * Parsed by exact constant name from index.store.type.txt; MEMORY and DISK_FILE have their own
	 * branches in createDirectory, and any other constant takes the memory-mapped/FSDirectory
	 * branch.
	 */
	private enum StorageType {
		MEMORY, MEMORY_MAPPED, DISK_FILE
	}

	/**
	 * KeywordAnalyzer keeps each whole field value as a single token; the same analyzer feeds
	 * every writer config and the query parser, so indexed and queried terms match.
	 */
	private Analyzer analyzer = new KeywordAnalyzer();

	/**
	 * Opens an existing index at the directory or creates one if none is there.
	 */
	private IndexWriterConfig.OpenMode openMode = IndexWriterConfig.OpenMode.CREATE_OR_APPEND;

	/**
	 * Returned by canFacet(); createFacetDirectory sets it to true each time a facet directory is
	 * built.
	 */
	private boolean canFacet = true;

	/**
	 * Built in init with this configuration; null before init.
	 */
	private LuceneIndexType indexType;

	/**
	 * One thread, so Runnables given to execute run one at a time in submission order.
	 */
	private ExecutorService dbPool;

	/**
	 * Sized in init to the number of available processors.
	 */
	private ExecutorService searchPool;

	/**
	 * Created by setEnrichmentThreadPoolSize during injection, not by init; invokeAll runs on it.
	 */
	private ExecutorService enrichPool;

	private int enrichmentThreadPoolSize;

	/**
	 * When false, createDirectory returns directories whose fsync does nothing.
	 */
	@Value("${index.fsync.txt}")
	private boolean fsync;

	@Value("${index.dirname.txt}")
	private String indexDirName;

	@Value("${index.facet.dirname.txt}")
	private String facetDirName;

	/**
	 * Passed to IndexWriterConfig.setRAMBufferSizeMB, the buffer size that triggers a flush.
	 */
	@Value("${index.write.ram.size.mb.txt}")
	private double ramSizeMB;

	/**
	 * Must equal a StorageType constant name exactly, since getStorageType calls valueOf on every
	 * use and throws IllegalArgumentException otherwise.
	 */
	@Value("${index.store.type.txt}")
	private String storageType;

	@Value("${index.batch.size.txt}")
	private int batchSize;

	@Value("${index.enrich.batch.size.txt}")
	private int enrichmentBatchSize;

	@Value("${index.queue.size.txt}")
	private int queueSize;

	@Value("${index.table.rowsize.txt}")
	private int tableRowSize;

	@Value("${index.schema.prefix.txt}")
	private String schemaPrefix;

	/**
	 * Filled through setIncludeIndexFields, which runs the list through upCaseFields first.
	 */
	private List<String> includeIndexFields;

	private List<String> excludeIndexFields;

	/**
	 * The SpEL expression splits the comma-separated property into a list; an empty property gives
	 * a one-element list holding an empty string, not an empty list.
	 */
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

	/**
	 * Spring splits the property on commas and converts each part to a double.
	 */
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

	/**
	 * Fixed default; only a getter is shown.
	 */
	private LuceneFacetField.FacetType facetType = LuceneFacetField.FacetType.TAXO_DOCVALUE_FACET_FIELD;

	/**
	 * Spring injects the schema registry, which is handed to the parent class.
	 */
	@Inject
	public LuceneConfiguration(SchemaRegistry registry) {
		super.setRegistry(registry);
	}

	@Override
	public void init() {
		// Example: on an 8-processor machine the search pool gets 8 threads, while the database
		// pool always has 1.
		int nThreads = Runtime.getRuntime().availableProcessors();
		indexType = new LuceneIndexType(this);
		dbPool = Executors.newFixedThreadPool(1);
		searchPool = Executors.newFixedThreadPool(nThreads);
	}

	public int getEnrichmentThreadPoolSize() {
		return enrichmentThreadPoolSize;
	}

	@Value("${index.enrich.index.threadpoolsize.txt}")
	public void setEnrichmentThreadPoolSize(int enrichmentThreadPoolSize) {
		this.enrichmentThreadPoolSize = enrichmentThreadPoolSize;
		this.enrichPool = Executors.newFixedThreadPool(enrichmentThreadPoolSize);
	}

	/**
	 * Blocks until every callable finishes; the futures come back in the collection's iteration
	 * order, and any callable's exception surfaces only from its Future.get.
	 */
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> cbs) throws InterruptedException {
		return enrichPool.invokeAll(cbs);
	}

	/**
	 * Queues the task on the single database thread, so database tasks never run concurrently with
	 * each other.
	 */
	public void execute(Runnable r) {
		dbPool.execute(r);
	}

	/**
	 * Lets the queued database, search and enrichment tasks finish, then ends their threads.
	 */
	public void shutdown() {
		// Null checks cover pools not yet built; ExecutorService.shutdown returns at once, so a
		// caller needing the tasks done must await termination itself.
		for (ExecutorService pool : new ExecutorService[] {dbPool, searchPool, enrichPool}) {
			if (pool != null) {
				pool.shutdown();
			}
		}
	}

	public ExecutorService getSearchPool() {
		return searchPool;
	}

	public LuceneIndexType getIndexType() {
		return indexType;
	}

	public Analyzer getAnalyzer() {
		return analyzer;
	}

	public void setAnalyzer(Analyzer analyzer) {
		this.analyzer = analyzer;
	}

	public IndexWriterConfig.OpenMode getOpenMode() {
		return openMode;
	}

	public void setOpenMode(IndexWriterConfig.OpenMode openMode) {
		this.openMode = openMode;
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
		// Index data lives under the server data path given by the parent class.
		return getServerDataPath();
	}

	/**
	 * A null schema becomes "0"; with a data path "/d" and schema "s0" the result is "/d/s0/" with
	 * a trailing separator.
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
		// Re-parsed on every call; createDirectory calls it up to twice per directory.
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

	public int getEnrichmentBatchSize() {
		return enrichmentBatchSize;
	}

	public void setEnrichmentBatchSize(int enrichmentBatchSize) {
		this.enrichmentBatchSize = enrichmentBatchSize;
	}

	@Value("#{'${index.fields.inclusions.txt}'.split(',')}")
	public void setIncludeIndexFields(List<String> indexableFields) {
		// Stores the list after upCaseFields; isIndexable then matches field names against these
		// stored entries exactly.
		this.includeIndexFields = upCaseFields(indexableFields);
	}

	@Value("#{'${index.fields.exclusions.txt}'.split(',')}")
	public void setExcludeIndexFields(List<String> excludeIndexFields) {
		this.excludeIndexFields = upCaseFields(excludeIndexFields);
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
	 * Negative means no limit: -1 becomes 2147483647, while 0 stays 0.
	 */
	private int getTopN(int topN) {
		if (topN < 0)
			topN = Integer.MAX_VALUE;
		return topN;
	}

	public int getSearchableTopN() {
		return getTopN(searchableTopN);
	}

	public int getFacetTopN() {
		return getTopN(facetTopN);
	}

	public double[] getScoreRanges() {
		return scoreRanges;
	}

	protected void setScoreRanges(double scoreRanges[]) {
		this.scoreRanges = scoreRanges;
	}

	/**
	 * Token usable in the field include and exclude lists to match every field whose type is rule
	 * accessible.
	 */
	public static String getRuleAccessible() {
		return "@RULEACCESSIBLE";
	}

	public static String getWildcard() {
		return "*";
	}

	public boolean isFsync() {
		return fsync;
	}

	public int getLookbackDays() {
		return lookbackDays;
	}

	@Override
	public boolean isIndexableTable(String tableName) {
		return checkInclusionAndExclusion(tableName, getIncludeIndexableTables(), getExcludeIndexableTables());
	}

	@Override
	public boolean isSearchable(String fieldName) {
		return checkInclusionAndExclusion(fieldName, getIncludeSearchableFields(), getExcludeSearchableFields());
	}

	@Override
	public boolean isCustomFieldIndexable(String fieldName, FieldType fieldType, FieldTypeModel model) {
		return checkCustomFieldIndexable(fieldName, fieldType, model, getIncludeIndexFields(), getExcludeIndexFields());
	}

	@Override
	public boolean isIndexable(String fieldName, FieldType fieldType, Application app, Collection<String> includedFields) {
		// Null name or type is never indexable, before any list is consulted.
		if (fieldName == null || fieldType == null)
			return false;
		boolean isRuleAccessible = fieldType.isRuleAccessible();

		List<String> exclusions = getExcludeIndexFields();

		// Exclusions are checked first, so a field matched by both lists is not indexed; example:
		// exclusions "@RULEACCESSIBLE" with inclusions "*" rejects a rule-accessible field and
		// accepts every other one.
		if (exclusions.contains(getWildcard())
				|| exclusions.contains(fieldName)
				|| (exclusions.contains(getRuleAccessible()) && isRuleAccessible)) {
			return false;
		}

		List<String> inclusions = getIncludeIndexFields();

		if (inclusions.contains(getWildcard())
				|| inclusions.contains(fieldName)
				|| (inclusions.contains(getRuleAccessible()) && isRuleAccessible)) {
			return true;
		}

		// A field matched by neither list is not indexed.
		return false;
	}

	@Override
	public boolean isFacetable(String fieldName) {
		return checkInclusionAndExclusion(fieldName, getIncludeIndexFacetFields(), getExcludeIndexFacetFields());
	}

	@Override
	public boolean isStorable(String fieldName) {
		// Exact, case-sensitive match against index.store.fields.txt; a null list means nothing is
		// stored.
		boolean isStorable = false;
		List<String> idxStoreFields = getIndexStoreFields();
		if (idxStoreFields != null) {
			if (idxStoreFields.contains(fieldName)) {
				isStorable = true;
			}
		}
		return isStorable;
	}

	public List<String> getIndexStoreFields() {
		return indexStoreFields;
	}

	public List<String> getPrimeFields() {
		return primeFields;
	}

	/**
	 * @return the default schema name
	 */
	@Override
	public String getDefaultSchemaName() {
		// Prefix plus "0", e.g. prefix "schema_" gives "schema_0".
		return getSchemaPrefix() + String.valueOf(0);
	}

	public String getStandbyDefaultSchemaName() {
		// Prepends a dot to the default name, e.g. "schema_0" becomes ".schema_0".
		return new StringBuilder(".").append(getDefaultSchemaName()).toString();
	}

	/**
	 * Returns the root directory of the lucene index
	 * 
	 * @param schemaName
	 * @return the root directory of {@link LuceneIndex} directory
	 */
	public File getSchemaFile(String schemaName) {
		// A null schema maps to the default schema name here, so getPath's "0" fallback is not
		// reached through this method.
		if (schemaName == null)
			schemaName = getDefaultSchemaName();
		String path = getPath(schemaName);
		return new File(path);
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

	public LuceneFacetField.FacetType getFacetType() {
		return facetType;
	}

	@Override
	public <V, PK extends Serializable> WritableIndexDAO<V, PK> newReadWriteIndexDAO(
			WritableIndexResource<V, PK> resource, Class<V> cls) {
		return new LuceneWritableIndexDAO<V, PK>(resource, cls);
	}

	@Override
	public <V, PK extends Serializable> ReadableIndexDAO<V, PK> newReadOnlyIndexDAO(
			ReadableIndexResource<V, PK> resource, Class<V> cls) {
		return new LuceneReadableIndexDAO<V, PK>(resource, cls);
	}

	@Override
	public <V, PK extends Serializable> FacetReadableIndexResource<V, PK> newTaxoReadableResource(String schemaName,
			String name, Class<V> type) {
		/*
		 * BUILT TOP OF MAIN LUCENE INDEX
		 */
		LuceneReadableIndexResource<V, PK> indexResource = new LuceneReadableIndexResource<V, PK>(schemaName, name,
				this, type);
		// The taxonomy resource wraps a read-only resource over the main index for the same schema
		// and name.
		return new TaxoReadableIndexResource<V, PK>(schemaName, name, this, type, indexResource);
	}

	@Override
	public <V, PK extends Serializable> FacetWritableIndexResource<V, PK> newTaxoWritableResource(String schemaName,
			String name, Class<V> type) {
		/*
		 * BUILT TOP OF MAIN LUCENE INDEX
		 */
		LuceneWritableIndexResource<V, PK> indexResource = new LuceneWritableIndexResource<V, PK>(schemaName, name,
				this, type);
		// The main writable resource is built first and wrapped by the taxonomy resource.
		TaxoWritableIndexResource<V, PK> taxoRes = new TaxoWritableIndexResource<V, PK>(schemaName, name, this, type,
				indexResource);
		// Back-reference so the main writable resource and its taxonomy resource each know the
		// other.
		indexResource.setTaxonomyResource(taxoRes);
		return taxoRes;
	}

	@Override
	public <V, PK extends Serializable> ReadableIndexResource<V, PK> newReadableResource(String schemaName, String name,
			Class<V> type) {
		return new LuceneReadableIndexResource<V, PK>(schemaName, name, this, type);
	}

	@Override
	public <V, PK extends Serializable> WritableIndexResource<V, PK> newWritableResource(String schemaName, String name,
			Class<V> type) {
		return new LuceneWritableIndexResource<V, PK>(schemaName, name, this, type);
	}

	/**
	 * Returns a default {@link IndexWriterConfig} configuration
	 * 
	 * @return {@link IndexWriterConfig}
	 */
	IndexWriterConfig createIndexWriterConfig() {
		IndexWriterConfig iwc = new IndexWriterConfig(getAnalyzer());
		iwc.setRAMBufferSizeMB(getRamSizeMB());
		iwc.setOpenMode(getOpenMode());
		// A non-empty debug value sends Lucene's info stream to standard output; "*" enables every
		// component, anything else enables only the component with exactly that name.
		if (getDebug() != null && !getDebug().isEmpty()) {
			iwc.setInfoStream(new PrintStreamInfoStream(System.out) {
				@Override
				public boolean isEnabled(String component) {
					if (component == null) {
						return false;
					}
					if (getWildcard().equals(getDebug())) {
						return true;
					} else {
						return component.equals(getDebug());
					}
				}

			});
		}
		// Both helpers cast the config's default TieredMergePolicy and ConcurrentMergeScheduler,
		// so replacing either before these calls would cause a ClassCastException.
		initializeMergePolicy(iwc);
		initializeMergeScheduler(iwc);
		return iwc;
	}

	private void initializeMergeScheduler(IndexWriterConfig iwc) {
		ConcurrentMergeScheduler ms = (ConcurrentMergeScheduler) iwc.getMergeScheduler();
		int maxMCnt = ms.getMaxMergeCount();
		int maxTCnt = ms.getMaxThreadCount();
		// Both ternaries end up with the configured value whether or not it differs from Lucene's
		// default; setMaxMergesAndThreads rejects a merge count below the thread count with
		// IllegalArgumentException.
		int activeMergeCount = maxMCnt != getMaxMergeCount() ? getMaxMergeCount() : maxMCnt;
		int activeMaxThreadCount = maxTCnt != getMaxThreadCount() ? getMaxThreadCount() : maxTCnt;
		ms.setMaxMergesAndThreads(activeMergeCount, activeMaxThreadCount);
		boolean aIOThrottle = ms.getAutoIOThrottle();
		// Toggles auto IO throttling only when the configured flag differs from the scheduler's
		// current one.
		if (aIOThrottle != getAutoIOThrottle()) {
			if (getAutoIOThrottle()) {
				ms.enableAutoIOThrottle();
			} else {
				ms.disableAutoIOThrottle();
			}
		}
		// Each log line shows the applied value followed by the scheduler's previous default in
		// parentheses, e.g. "=4 (1)".
		trace.info("index.merge.scheduler.max_thread_count.txt=" + ms.getMaxThreadCount() + " (" + maxTCnt + ")");
		trace.info("index.merge.scheduler.max_merge_count.txt=" + ms.getMaxMergeCount() + " (" + maxMCnt + ")");
		trace.info("index.merge.scheduler.io_throttle.txt=" + ms.getAutoIOThrottle() + " (" + aIOThrottle + ")");
	}

	private void initializeMergePolicy(IndexWriterConfig iwc) {
		TieredMergePolicy policy = (TieredMergePolicy) iwc.getMergePolicy();
		// Each policy setting is replaced only when it differs from the default, and the logs
		// below show applied value then previous value.
		int mxMergeAtOnce = policy.getMaxMergeAtOnce();
		if (mxMergeAtOnce != getMaxMergeAtOnce()) {
			policy.setMaxMergeAtOnce(getMaxMergeAtOnce());
		}
		double segsPerTier = policy.getSegmentsPerTier();
		if (segsPerTier != getSegmentsPerTier()) {
			policy.setSegmentsPerTier(getSegmentsPerTier());
		}
		double mxMergedSegmentMB = policy.getMaxMergedSegmentMB();
		if (mxMergedSegmentMB != getMaxMergedSegmentMB()) {
			policy.setMaxMergedSegmentMB(getMaxMergedSegmentMB());
		}
		double nCFSRatio = policy.getNoCFSRatio();
		if (nCFSRatio != getNoCFSRatio()) {
			policy.setNoCFSRatio(getNoCFSRatio());
		}
		trace.info("index.merge.policy.segmentsPerTier=" + policy.getSegmentsPerTier() + " (" + segsPerTier + ")");
		trace.info("index.merge.policy.maxMergeAtOnce=" + policy.getMaxMergeAtOnce() + " (" + mxMergeAtOnce + ")");
		trace.info("index.merge.policy.maxMergedSegmentMB=" + policy.getMaxMergedSegmentMB() + " (" + mxMergedSegmentMB
				+ ")");
		trace.info("index.merge.policy.noCFSRatio=" + policy.getNoCFSRatio() + " (" + nCFSRatio + ")");
	}

	/**
	 * Never creates a snapshot; true only when the schema's snapshot exists and the index
	 * subdirectory under that index's root is already on disk.
	 */
	public boolean isSnapshotAvailable(String schemaName, String name) throws IOException {
		boolean ret = false;
		LuceneSnapshot snapshot = createOrGetSnapshot(schemaName, name, false);
		if (snapshot != null) {
			LuceneIndex luceneIndex = snapshot.getLuceneIndex(name);
			File indexPath = new File(luceneIndex.getIndexRootDir(), getIndexDirName());
			if (indexPath.exists()) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Looks up the schema's snapshot and creates it only when isCreate is true; otherwise it may
	 * return null.
	 */
	private LuceneSnapshot createOrGetSnapshot(String schemaName, String name, boolean isCreate) throws IOException {
		LuceneIndexType idxType = getIndexType();
		LuceneSnapshot snapshot = idxType.getSnapshot(schemaName);
		if (snapshot == null && isCreate) {
			snapshot = idxType.createSnapshot(schemaName);
		}
		return snapshot;
	}

	/**
	 * With isCreate false and no existing snapshot this throws IllegalStateException; the
	 * directory is the index's root plus index.dirname.txt.
	 */
	Directory createIndexDirectory(String schemaName, String name, boolean isCreate) throws IOException {
		LuceneSnapshot snapshot = createOrGetSnapshot(schemaName, name, isCreate);
		if (snapshot == null) {
			throw new IllegalStateException("snapshot cannot be null");
		}
		LuceneIndex luceneIndex = snapshot.getLuceneIndex(name);
		File indexPath = new File(luceneIndex.getIndexRootDir(), getIndexDirName());
		return createDirectory(indexPath.getAbsolutePath());
	}

	/**
	 * Same lookup as createIndexDirectory but under index.facet.dirname.txt, and it marks faceting
	 * available.
	 */
	Directory createFacetDirectory(String schemaName, String name, boolean isCreate) throws IOException {
		LuceneSnapshot snapshot = createOrGetSnapshot(schemaName, name, isCreate);
		if (snapshot == null) {
			throw new IllegalStateException("snapshot cannot be null");
		}
		LuceneIndex luceneIndex = snapshot.getLuceneIndex(name);
		File facetPath = new File(luceneIndex.getIndexRootDir(), getFacetDirName());
		Directory dir = createDirectory(facetPath.getAbsolutePath());
		canFacet = true;
		return dir;
	}

	public boolean canFacet() {
		return canFacet;
	}

	/**
	 * The path is ignored for MEMORY storage, since RAMDirectory keeps everything on the heap.
	 */
	private Directory createDirectory(String pathStr) throws IOException {
		Directory dir = null;
		Path path = Paths.get(pathStr);
		FSLockFactory factory = FSLockFactory.getDefault();
		if (getStorageType() == StorageType.MEMORY) {
			dir = new RAMDirectory();
		} else if (getStorageType() == StorageType.DISK_FILE) {
			// With fsync off, commits skip forcing files to stable storage, so recent commits can
			// be lost if the machine fails.
			if (!isFsync()) {
				return new NIOFSDirectory(path, factory) {
					@Override
					protected void fsync(String name) throws IOException {
					}
				};
			} else {
				dir = new NIOFSDirectory(path);
			}

		} else {
			if (!isFsync()) {
				// Memory mapping is used only on a 64-bit JVM whose mapped buffers can be
				// unmapped; Windows falls back to SimpleFSDirectory and other systems to
				// NIOFSDirectory.
				if (Constants.JRE_IS_64BIT && MMapDirectory.UNMAP_SUPPORTED) {
					return new MMapDirectory(path, factory) {
						@Override
						protected void fsync(String name) throws IOException {
						}
					};
				}
				if (Constants.WINDOWS) {
					return new SimpleFSDirectory(path, factory) {
						@Override
						protected void fsync(String name) throws IOException {
						}
					};
				}
				return new NIOFSDirectory(path, factory) {
					@Override
					protected void fsync(String name) throws IOException {
					}
				};
			} else {
				// With fsync on, FSDirectory.open picks the file directory implementation for the
				// platform.
				dir = FSDirectory.open(path);
			}
		}
		// Only the branches that assign dir reach this log; the early returns skip it.
		trace.info("Using directory:" + dir);
		return dir;
	}

	/**
	 * Facet dimension and its path components as produced by getPaths.
	 */
	class LabelAndValues {
		// 0th element is label
		public String dim;

		// the rest points for the above dimension
		public String[] paths;

	}

	/**
	 * Example: "region:eu/de/berlin" gives dim "region" and paths ["eu","de","berlin"]; input with
	 * no colon throws ArrayIndexOutOfBoundsException.
	 */
	public LabelAndValues getPaths(String facetDimWithValues) {
		LabelAndValues ret = new LabelAndValues();
		List<String> values = new ArrayList<String>();
		String[] fvs = facetDimWithValues.split("\\:");
		ret.dim = fvs[0];
		// Only the part between the first and second colon is split into paths; empty middle parts
		// are kept ("a//b" gives "a","","b"), trailing empty ones are dropped by split.
		String[] vals = fvs[1].split("\\/");
		if (vals != null) {
			for (int i = 0; i < vals.length; i++) {
				String val = vals[i];
				if (val != null) {
					values.add(val);
				}
			}
		}
		ret.paths = values.toArray(new String[0]);
		return ret;
	}

	public Query getQuery(String defaultField, String queryStr) throws ParseException {
		// Null, empty or "*" queries match every document; anything else goes through
		// CustomQueryParser, which may throw ParseException.
		Query query = new MatchAllDocsQuery();
		if (queryStr != null && (queryStr.length() > 0) && (!queryStr.equals(getWildcard()))) {
			CustomQueryParser parser = new CustomQueryParser(" ", this.getAnalyzer(), this);
			query = parser.parse(queryStr, true);
		}
		return query;
	}

	/**
	 * Taxonomy facet DAOs exist only for readable resources; the writable overload below throws
	 * UnsupportedOperationException.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(
			FacetReadableIndexResource<V, PK> resource, Class<V> type) {
		return new TaxoReadableIndexDAO<V, PK>(resource, type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(
			FacetWritableIndexResource<V, PK> resource, Class<V> type) {
		throw new UnsupportedOperationException();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(ReadableIndexResource<V, PK> resource,
			Class<V> type) {
		// Doc-value facet DAOs likewise exist only for readable resources.
		return new DocValuesReadableIndexDAO<V, PK>(resource, type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(WritableIndexResource<V, PK> resource,
			Class<V> type) {
		throw new UnsupportedOperationException();
	}

	public void replaceSnapshot(String standbyDefaultSchemaName, String primaryDefaultSchemaName) {
		// Delegates to the index type, which holds the snapshots by schema name.
		getIndexType().replaceSnapshot(standbyDefaultSchemaName, primaryDefaultSchemaName);
	}

	public void callOnRegisterFields() {
		// Every plugin gets the index type to register fields; an exception from one stops the
		// loop and propagates, unlike callOnPrime.
		for (IPlugin plugin : getPlugins()) {
			plugin.onRegisterFields(this.getIndexType());
		}
	}

	public void callOnPrime(FacetIndexDAO idao, String schemaName, String idxName) {
		// Throws NullPointerException if the schema has no snapshot; each plugin's exception is
		// logged and the remaining plugins still run.
		LuceneIndex idx = this.getIndexType().getSnapshot(schemaName).getLuceneIndex(idxName);
		for (IPlugin plugin : getPlugins()) {
			try {
				plugin.onPrime(idao, idx);
			} catch (Exception e) {
				trace.error(e.getLocalizedMessage(), e);
			}
		}
	}

}
