/*
 * Writes batches of records into an Elasticsearch-backed index and tracks per-table row counts in
 * a JSON state file. The constructor opens a write session and a read-write index resource, whose
 * DAO each callback uses. After a batch is created, optional purging runs, row bounds are updated
 * and the state file is rewritten. commit commits the index and then rewrites the state. close
 * rewrites the state before closing the resource and then the session.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.components.AbstractResultCallback;
import com.ralnoro.finance.fraud.analysis.components.PurgeableIndex;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.data.model.RowBound;
import com.ralnoro.finance.fraud.analysis.data.model.RowBounds;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.IndexDAO;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.SimpleIndexSession;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class ESIndexCallback extends AbstractResultCallback<IndexableMap> {

	private static final Logger trace = Logger.getLogger( ESIndexCallback.class );
	
	private ExploreConfigurable cfg;
	
	private IndexDAO<ESIndexableMap, Serializable> dao;
	
	private final SimpleIndexSession<ESIndexableMap, Serializable> sess;
	
	private final IndexResource<ESIndexableMap, Serializable> ir;
	
	private final File file;
	private final RowBounds rbs;
	private final PurgeableIndex<String> purgeable;

	public ESIndexCallback( IndexSessionFactory factory, ExploreConfigurable cfg, File stateFile, RowBounds rbs, PurgeableIndex<String> purgeable) throws IndexException {
		
		// If opening the resource fails, the session is closed before the exception is rethrown,
		// so a failed constructor leaves nothing open.
		this.sess = factory.openSimpleWriteSession( null, cfg.getIndexName(), ESIndexableMap.class );
		try {
			this.ir = this.sess.getReadWriteIndexResource( null, cfg.getIndexName(), ESIndexableMap.class ).open();
		} catch (IndexException e) {
			this.sess.close();
			throw e;
		}
		this.dao =  ir.getIndexDAO();
		
		this.cfg = cfg;
		this.file = stateFile;
		this.rbs = rbs;
		this.purgeable = purgeable;
		
	}
	
	@Override
	public void callback(IndexableMap data) {
		callback( Arrays.asList( data ) );
	}

	@Override
	public void callback(List<IndexableMap> data) {
		if( data.isEmpty() ) {
			return;
		}
		
		// Every element must be an ESIndexableMap. Otherwise this copy throws an
		// ArrayStoreException straight to the caller, since it runs outside the try.
		ESIndexableMap[] dataArr = data.toArray( new ESIndexableMap[0] );
		
		boolean created = false;
		try {
			this.dao.create( dataArr );
			// Set before purging. If the purge then fails, the error is still logged and the
			// method returns, but the finally block updates row bounds and the state file for the
			// batch already created.
			created = true;
			
			if(this.purgeable != null) {
				Collection<String> purgeIndices = this.purgeable.purgeIndices();
				this.ir.purgeAll( purgeIndices );
			}
			
		} catch (Exception e) {
			trace.error( e.getLocalizedMessage(), e );
			// The finally block still runs, but row bounds and the state file are only updated
			// once the batch was created.
			return;
		} finally
		{
			if(trace.isDebugEnabled())
				trace.info( "created index on disk" );
			
			// update rowbounds b4 flush
			// if there are actual row counts/dataItems
			if( created && rbs != null && ( dataArr != null || !data.isEmpty() ) ) {
				updateRowBounds(dataArr);
				trace.info("Writing to Disk....");
				writeStateFile();				
			}
		}

	}

	/**
	 * Within a batch, the first record of each table resets that table's subtotal and increments
	 * its counter, and every record adds one to the subtotal. Tables A, A, B give A one more
	 * counter and a subtotal of 2, and B one more counter and a subtotal of 1. Tables without a
	 * RowBound are skipped.
	 */
	private void updateRowBounds(ESIndexableMap[] dataArr) {
		
		// table-name based count aggregation updates
		
		Set<String> observedTable = new HashSet<>();

		for( ESIndexableMap dataItem : dataArr ) {
			// TODO validate tablename, or dataItem to not be null
			String tableName = dataItem.getTableName();
			RowBound rowBound = rbs.get(tableName);
			if (!observedTable.contains(tableName)) {
				observedTable.add(tableName);
				if (rowBound != null) {
					rowBound.resetSubTotal();
					rowBound.incrementCounter();
				}
			}
						
			if( rowBound != null )
				rowBound.incrementSubTotal();
		}
	}

	@Override
	public void flush() {

	}

	public void commit() throws IndexException {
		
		// The state file is written once the index commit has succeeded; a failed commit reaches
		// the caller.
		if( this.ir != null )
			this.ir.commit();
		
		writeStateFile();
	}

	public void close() {

		writeStateFile();
		
		if( this.ir != null ) {
			try {
				this.ir.close();
			} catch (IndexException e) {
				trace.warn( e.getLocalizedMessage() );
			}
		}
		
		if( this.sess != null ) {
			this.sess.close();
		}
		
	}

	/**
	 * Returns false when there are no row bounds or when an I/O error occurs. If the file exists
	 * but cannot be written, nothing is written and true is returned.
	 */
	private boolean writeStateFile()
	{
		boolean ret = true;

		if( rbs == null )
			return false;
		
		if( this.file.getParentFile() != null && !this.file.getParentFile().exists() )
		{
			this.file.getParentFile().mkdirs();
		}

		if( !this.file.exists() || this.file.canWrite() )
		{

			Writer[] out =
				{ null };
			try
			{
				// FileWriter truncates an existing file, so the state is replaced, not appended.
				out[0] = new FileWriter( this.file );

				Settings.Builder settingsBuilder = Settings.settingsBuilder();
				// Row bounds are flattened to dotted keys, and getAsStructuredMap nests them
				// again. A key like a.b becomes an object a holding b in the pretty-printed JSON.
				Map<String, Object> properties = rbs.toProperties( "." );

				settingsBuilder.put( properties );
				XContentBuilder builder = XContentFactory.jsonBuilder().prettyPrint();

				builder.map( settingsBuilder.build().getAsStructuredMap() );
				out[0].write( builder.string() );
				out[0].flush();

				// Checks the size on disk after flushing, to catch an empty write.
				if(this.file.length() > 0)
				{
					trace.info( "state persisted to {} " + this.file );
				}
				else
				{
					trace.error( "state file truncated!" );
				}
			}
			catch( IOException e )
			{
				trace.error( e.getLocalizedMessage(), e );
				ret = false;
			}
			finally
			{
				// The summary is logged whether or not the write succeeded.
				trace.info( "#Summary States:\n" + rbs.getSummary(true) );
				if( out[0] != null )
				{
					try
					{
						out[0].close();
					}
					catch (IOException e)
					{
						trace.warn( "unable to close file writer" );
					}
				}

			}
		}
		
		return ret;
		
	}
	

}
