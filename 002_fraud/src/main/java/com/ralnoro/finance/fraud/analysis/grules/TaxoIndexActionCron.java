/*
 * Builds, checks and warms per-table Lucene indexes for a filtered set of transaction types. A
 * build writes into a standby schema directory and times each table. If any documents result, it
 * swaps standby into the primary directory by way of a `.OLD` backup and replaces the
 * configuration snapshot. A read-only run instead checks the primary schema, and both paths then
 * prime caches by issuing a query over the configured prime fields and priming facet indexes.
 */
package com.ralnoro.finance.fraud.analysis.grules;

import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.grules.actions.GRIndexAction;
import com.ralnoro.finance.fraud.analysis.index.IndexDAO;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexSession;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndex;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class TaxoIndexActionCron implements Runnable {
	/**
	 * Suffix for the backup of the primary schema directory, placed beside it.
	 */
	private static final String SUFFIX_OLD = ".OLD";
	private static final Logger trace = Logger.getLogger(TaxoIndexActionCron.class);
	private final List<TransactionType> list;
	private final LuceneConfiguration cfg;
	private final GRIndexAction action;
	private final IndexSessionFactory factory;
	
	public TaxoIndexActionCron(IndexSessionFactory factory, GRIndexAction action,
			LuceneConfiguration cfg, 
			List<TransactionType> list ) {
		this.action = action;
		this.factory = factory;
		this.cfg = cfg;
		// `cfg` must be assigned before `filter`, which consults it. A null list becomes an empty
		// one, so runs index nothing.
		this.list = (list == null) ? Collections.<TransactionType>emptyList() : filter(list);
	}
	
	/**
	 * indexes built on separate directory structure and then "swapped" out when built
	 */
	private String getStandbyDefaultSchemaName() {
		return cfg.getStandbyDefaultSchemaName();	//name only
	}
	
	private String getPrimaryDefaultSchemaName() {
		return cfg.getDefaultSchemaName();	//name only
	}
	
	private File getStandbySchemaFilePath(){
		String schemaName = getStandbyDefaultSchemaName();
		String path = cfg.getPath( schemaName );
		return new File( path );		
	}

	private File getSchemaFilePath(){
		String schemaName = getPrimaryDefaultSchemaName();
		String path = cfg.getPath( schemaName );
		return new File(path);		
	}	

	public boolean initiate() {
		// True only when no primary schema directory exists yet.
		return !this.getSchemaFilePath().exists();
	}
	private File getOldDir() {
		// The primary schema's absolute path with `.OLD` appended, next to the primary directory.
		return new File(getSchemaFilePath().getAbsolutePath() 	+ SUFFIX_OLD);
	}
	
	private boolean deleteOldDir() {
		boolean ret = false;
		File oldDir = getOldDir();
		
		if (oldDir.exists()){
            // Returns false when no backup existed or deletion failed.
            ret = FileUtils.deleteQuietly( oldDir );
		}
		
		return ret;
	}
	
	/**
	 * Keeps types whose table is indexable, first occurrence per table name. For example, A(t1),
	 * B(t1), C(t2, not indexable) yields [A].
	 */
	private final List<TransactionType> filter(List<TransactionType> incomingList) {
		List<TransactionType> ret = new ArrayList<TransactionType>();
		Set<String> checkDups = new HashSet<String>();
		for( TransactionType transactionType : incomingList) {
			String  tableName = transactionType.getDbTableName();
			if (  cfg.isIndexableTable( tableName  ) && !checkDups.contains( tableName ) ) {
				//add if not a duplicate
				ret.add(transactionType);
				checkDups.add(tableName);
			}
		}
		return ret;
	}
	
	@Override
	public void run() {
		// Builds into standby so the primary index stays readable until the swap.
		run( getStandbyDefaultSchemaName(), true ); //build index on standby
	}
	
	public void readOnlyRun(){
		run(getPrimaryDefaultSchemaName(), false );	//testindex on primary, no build	
	}
	
	private void run( final String schemaName, boolean createIndex ) {
		final long start = System.currentTimeMillis();
        // The standby directory is cleared on every run, including read-only runs, so each build
        // starts from nothing.
        boolean deleteQuietly = FileUtils.deleteQuietly(getStandbySchemaFilePath());
        trace.debug("Delete " + getStandbySchemaFilePath() + ":" + deleteQuietly );
		int indexChanges = indexChanges( schemaName , this.list, createIndex);
		if(createIndex) {
			commitChanges(indexChanges);
		}
		// Priming passes a null schema name, so each context it builds carries no schema.
		primeChanges( null, this.list);
		
		final long stop = System.currentTimeMillis();
		final long diff = stop - start;		
		displayIntervalMS( diff );
	}

	
	private void displayIntervalMS(final long diff) {
		// For example, 3723000 ms gives 3 s (3723 mod 60), 2 min (62 mod 60), 1 h and 0 days.
		long diffSeconds = diff / 1000 % 60;
		long diffMinutes = diff / (60 * 1000) % 60;
		long diffHours = diff / (60 * 60 * 1000) % 24;
		long diffDays = diff / (24 * 60 * 60 * 1000);
		StringBuilder builder = new StringBuilder();
		builder.append(diffDays);
		builder.append(" days,");
		builder.append(diffHours);
		builder.append(" hrs,");
		builder.append(diffMinutes);
		builder.append(" mins,");		
		builder.append(diffSeconds);
		builder.append(" secs");

		trace.info("#Rock On! (" + diff + ") " + builder.toString());
	}
	
	/**
	 * warmup memory cache
	 */
	private void primeChanges(final String schemaName,
			List<TransactionType> list) {
		final ActionContext ctx = new ActionContext();

		for( TransactionType ttype : list) {
			
			boolean retVal = setActionContext(ctx, schemaName, ttype, null);
			if(!retVal){
				continue;
			}
	        primeIndex(ctx);	        
	        primeFacetIndex(ctx);
		}  
	}
	
	/**
	 * returns number of documents indexed==sum of all index docs
	 */
	private int indexChanges(String schemaName, List<TransactionType> list, boolean createIndex) {
		final ActionContext ctx = new ActionContext();
		// Passed into each context for building. The read-only check ignores them.
		final Set<String> inclusionFields = this.cfg.getIndexType().getRegisteredFieldNames(true);
		int cummulativeDocs = 0;
		float cummulativeTps = 0;
		int numOfIndexes = 0;
		for( TransactionType ttype : list) { 
			// One context is reused across types; each call overwrites its fields, and types
			// without a table are skipped.
			boolean retVal = setActionContext(ctx, schemaName, ttype, inclusionFields);
			if(!retVal){
				continue;
			}
			try {
				long timeToIndex = 0;
				
				if (createIndex)
				{
					trace.info("Begin Index of " + ttype.getDbTableName());
					long start = System.currentTimeMillis();
					action.execute(ctx);
					long stop = System.currentTimeMillis();
					timeToIndex = stop - start;
					trace.info("End Index of " + ttype.getDbTableName() + " in (ms)" + timeToIndex );
				}
				
				long start = System.currentTimeMillis();
				// Runs whether or not a build happened, so read-only runs still load metadata. An
				// exception here skips this table's counts, and the loop continues.
				LuceneIndex index = testIndexStats(ctx);
				long stop = System.currentTimeMillis();
				int numOfDocs = index.getNumDocuments();
				cummulativeDocs += numOfDocs;	
				
				// Documents per second of build time. For example, 5000 docs in 2500 ms gives
				// 2000. With no build, time is 0 and tps is 0.
				float tps = timeToIndex == 0 ? 0 : numOfDocs / (timeToIndex/1000f) ;				
				cummulativeTps += tps;
				// Only tables that ended with documents count toward the average.
				if (numOfDocs > 0)
				{
					numOfIndexes += 1;
				}				
				trace.info("#Stats:" + ttype.getDbTableName() + ",idxTimeMS:" + timeToIndex +
						",idxStatsMS:" + (stop - start) + ",total:" + index.getNumDocuments()
						+ ",tps:" + tps );
				
			} catch (Exception e) {
				trace.error(e.getLocalizedMessage(), e);
			}
		}
		// The cast truncates the float total before integer division. For example, 2000.7 + 999.6
		// over 2 indexes gives 3000 / 2 = 1500.
		int avgTps = numOfIndexes > 0 ? (int) cummulativeTps / numOfIndexes : 0;
		
		trace.info("#Summary:" + list.size() + ",totalDocs:" + cummulativeDocs + " Avg tps:" + avgTps);
		// This total decides in `commitChanges` whether the standby build replaces primary.
		return cummulativeDocs;		
	}
	
	private boolean setActionContext(ActionContext ctx, final String schemaName, TransactionType ttype, final Set<String> inclusionFields) {
		// A null table name leaves the context untouched and makes callers skip the type.
		if(ttype.getDbTableName()==null){
			return false;	//nothing to index on because no db table name
		}
		// The table name serves as both the database type and the index name.
		ctx.setDbType( ttype.getDbTableName() );
		ctx.setSchemaName(  schemaName );
		ctx.setIndexName( ttype.getDbTableName() );
		ctx.setInclusionFields(inclusionFields);
		return true;
	}	

	
	public final LuceneIndex testIndexStats( ActionContext ctx) throws Exception {
		LuceneIndex luceneIndex = null;
		// The session closes even if opening the resource fails. The index comes from the
		// configuration snapshot for this schema and has its metadata initialized through the DAO.
		try( IndexSession sess = factory.openDefaultSession() ) {
	        IndexResource<IndexableMap, Serializable> ir = sess.getReadOnlyIndexResource(ctx.getSchemaName(), ctx.getIndexName(), IndexableMap.class);
	        IndexDAO<IndexableMap, Serializable> idao = ir.getIndexDAO();
			luceneIndex = cfg.getIndexType().getSnapshot(ctx.getSchemaName()).getLuceneIndex(ctx.getIndexName());
			idao.initMetadata(luceneIndex);
		}
		return luceneIndex;
	}	

	
    public final void primeIndex(ActionContext ctx) {
    	// With no prime fields configured, no session is opened.
    	if (cfg.getPrimeFields().isEmpty()){
    		return;
    	}
        IndexSession sess = null;
        try {
	        sess = factory.openDefaultSession();
	        IndexResource<IndexableMap, Serializable> ir = sess.getReadOnlyIndexResource(ctx.getSchemaName(), ctx.getIndexName(), IndexableMap.class);
	        IndexDAO<IndexableMap, Serializable> idao = ir.getIndexDAO();
	        
	        // A query with no criteria over the prime fields, run to load them. Failures are only
	        // logged as warnings.
	        idao.find(null, cfg.getPrimeFields().toArray(new String[0]) );
        } catch( Exception e) {
        	trace.warn( e.getMessage(), null);
        } finally {
        	if(sess!=null) {
        		sess.close();
        	}
        }

    }    
    
    public final void primeFacetIndex( ActionContext ctx ) {
    	action.primeFacetIndex(ctx);
    }    
	
	private void commitChanges( final int indexChanges){
		try {
			// An empty build is discarded by moving standby to `.OLD` and deleting it, so the
			// primary index stays untouched.
			if( indexChanges == 0 ) {
	            if( getStandbySchemaFilePath().exists() ) {
					Files.move(
							Paths.get(getStandbySchemaFilePath().getAbsolutePath() ), 
							Paths.get(getOldDir().getAbsolutePath())
							);
	            } 
	            deleteOldDir();
				return;
			} 
			
			// Any leftover backup is removed first, because `Files.move` without the replace
			// option fails if the target exists.
			deleteOldDir();
			
			// Primary is moved aside to `.OLD` before standby takes its place. On an IOException
			// the remaining steps are skipped, and the error is logged.
			if( getSchemaFilePath().exists() ) {
				Files.move(
						Paths.get(getSchemaFilePath().getAbsolutePath() ), 
						Paths.get(getOldDir().getAbsolutePath())
						);
			}
            if( getStandbySchemaFilePath().exists() ) {
				Files.move(
						Paths.get(getStandbySchemaFilePath().getAbsolutePath() ), 
						Paths.get(getSchemaFilePath().getAbsolutePath())
						);
            }
            // Points the in-memory snapshot at the newly promoted index, then drops the backup.
            cfg.replaceSnapshot( getStandbyDefaultSchemaName() , getPrimaryDefaultSchemaName()  );
            deleteOldDir();
            
		} catch (IOException e) {
			trace.error( e.getLocalizedMessage(), e);
		}
	}
}
