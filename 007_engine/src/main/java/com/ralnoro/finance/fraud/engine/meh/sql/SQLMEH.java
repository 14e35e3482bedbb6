/*
 * Backs the MEH store with a JDBC database. The constructor builds per-table, per-segment timing
 * stats; `start()` then loads the driver, injects stored credentials, creates the maintenance
 * executor, schedules per-table commit tasks when local caching or locking is on, and checks the
 * connection. When a connect fails, `createConnection()` disables the store and schedules
 * `ConnectTask` on the same executor; the task retries until a connection opens, then clears the
 * disabled reason and cancels itself. Select SQL strings are built lazily and cached per table and
 * row count, and `fetch` goes either straight to the superclass or through a fresh local
 * connection wrapper.
 */
package com.ralnoro.finance.fraud.engine.meh.sql;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;
import com.ralnoro.finance.fraud.engine.meh.LocalLockMEHConnection;
import com.ralnoro.finance.fraud.engine.meh.LocalMEHConnection;
import com.ralnoro.finance.fraud.engine.meh.MEH;
import com.ralnoro.finance.fraud.engine.meh.MEHConnectException;
import com.ralnoro.finance.fraud.engine.meh.MEHConnection;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.meh.MEHException;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meh.PersistValue;
import com.ralnoro.finance.fraud.engine.meh.TableStats;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;
import com.ralnoro.finance.fraud.engine.util.ConcurrentList;
import com.ralnoro.finance.fraud.engine.util.UserType;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.beans.ConstructorProperties;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@SuppressWarnings("all")
public class SQLMEH extends MEH
{
	private final static Logger logger = Logger.getLogger( SQLMEH.class );	
	/**
	 * Holds 1,000,000 as a double so elapsed nanos divide into fractional milliseconds, e.g.
	 * 2,500,000 ns logs as 2.5ms.
	 */
	private final static double nanosPerMilli = TimeUnit.MILLISECONDS.toNanos( 1 );
	/**
	 * Static, so connection name suffixes are unique across every instance in the JVM, not just
	 * this one.
	 */
	private final static AtomicInteger nextConnectionId = new AtomicInteger();
	/**
	 * Indexed [table][rowCnt]; each row is sized in start() to segmentLimit+1 and filled lazily by
	 * getSelectSQL().
	 */
	private final String[][] selectSQL;
	private final ConnectTask connectTask;
	
	/**
	 * Two index schemes: select and batch arrays have segmentLimit+1 slots with slot 0 left null,
	 * while insert/update/delete arrays use slots 0..segmentLimit-1. For segmentLimit 3 that gives
	 * "Select (01)".."(03)" and ".00 Insert"..".02 Insert".
	 */
	final ElapsedTimeStats[][] selectStats, insertBatchStats, updateBatchStats, 
		deleteBatchStats, insertStats, updateStats, deleteStats;
	final ElapsedTimeStats connectStats, commitStats, rollbackStats;

	private ScheduledExecutorService maintenanceExecutor;
	private ScheduledFuture<?> scheduledFuture;
	private String stringValue;
	/**
	 * Sized [table][segmentLimit] and created only in start() when local cache or local lock is
	 * enabled; otherwise it stays null.
	 */
	public ConcurrentList<PersistValue>[][] pendingCommits;
	boolean insertStubRows;
	
	@ConstructorProperties( {"database"} )
	public SQLMEH( MEHDatabase db ) {
		super( db,new SQLMEHConfig( db ) );
		int tableCnt = db.tables.length;
		selectSQL = new String[tableCnt][];
		selectStats = new ElapsedTimeStats[tableCnt][];
		insertBatchStats = new ElapsedTimeStats[tableCnt][];
		updateBatchStats = new ElapsedTimeStats[tableCnt][];
		deleteBatchStats = new ElapsedTimeStats[tableCnt][];
		insertStats = new ElapsedTimeStats[tableCnt][];
		updateStats = new ElapsedTimeStats[tableCnt][];
		deleteStats = new ElapsedTimeStats[tableCnt][];
		
		for( int t=0; t<tableCnt; t++ ) {
			int lmt = db.tables[t].segmentLimit;
			String tblNm = db.tables[t].name;
			
	    insertStats[t] = new ElapsedTimeStats[lmt];
	    updateStats[t] = new ElapsedTimeStats[lmt];
	    deleteStats[t] = new ElapsedTimeStats[lmt];
			lmt++;//segment IDs are 1 or greater
			selectStats[t] = new ElapsedTimeStats[lmt];
			insertBatchStats[t] = new ElapsedTimeStats[lmt];
			updateBatchStats[t] = new ElapsedTimeStats[lmt];
			deleteBatchStats[t] = new ElapsedTimeStats[lmt];
			// Runs s from 0 through the original segmentLimit, so each family of stats skips
			// exactly one end of the range.
			for( int s=0; s<lmt; s++ ) {
				if( s != 0 ) {//no select or batch stats for segment 0
					String n = String.format( " (%02d)",s );
				  selectStats[t][s] = new ElapsedTimeStats( tblNm+" Select"+n );
				  insertBatchStats[t][s] = new ElapsedTimeStats( tblNm+" Insert Batch"+n );
				  updateBatchStats[t][s] = new ElapsedTimeStats( tblNm+" Update Batch"+n );
				  deleteBatchStats[t][s] = new ElapsedTimeStats( tblNm+" Delete Batch"+n );
				}
			  
			  if( s != (lmt-1) ) {//no insert, update or delete stats for last
			  	String n = String.format( ".%02d",s );
			  	insertStats[t][s] = new ElapsedTimeStats( tblNm+n+" Insert" );
			  	updateStats[t][s] = new ElapsedTimeStats( tblNm+n+" Update" );
			  	deleteStats[t][s] = new ElapsedTimeStats( tblNm+n+" Delete" );			    			  	
			  }
			}
		}
		
		// A single task instance is reused for every outage, so its attempt counter and start time
		// carry over between runs.
		connectTask = new ConnectTask( getConfig().reconnectDelayMillis );
		connectStats = new ElapsedTimeStats( db.schema+" Connect" );
		commitStats = new ElapsedTimeStats( db.schema+" Commit" );
		rollbackStats = new ElapsedTimeStats( db.schema+" Rollback" );
	}

	@Override public void accept( Stat.Visitor v ) {
		super.accept( v );
		v.visit( connectStats );
		v.visit( commitStats );
		v.visit( rollbackStats );
		v.visit( selectStats );
		v.visit( insertStats );
		v.visit( updateStats );
		v.visit( deleteStats );
		v.visit( insertBatchStats );
		v.visit( updateBatchStats );
		v.visit( deleteBatchStats );    
	}
  
  public void setInsertStubRows( boolean value ) {
  	insertStubRows = value;
  }
  
  	public @Override SQLMEHConfig getConfig()
  	{ return (SQLMEHConfig) config; }

	/**
	 * Scheduled at a fixed delay only after a connect failure. Each run tries one connection;
	 * success re-enables the store and cancels the schedule, and failure leaves it for the next
	 * run.
	 */
	private class ConnectTask implements Runnable
	{
		final int delayMillis;
		private long nanoTime;
		private int attempts;
		private final String name = "Connect Task";
		ConnectTask( int delayMillis ) {
			this.delayMillis = delayMillis;
		}

		@Override public void run() {
			try {
				attempts++;
				// The connection is released at once; opening it only proves the database is
				// reachable again.
				new SQLMEHConnection( SQLMEH.this,name,connect() ).release();
				disabledReason.set( null );
				scheduledFuture.cancel( false );
				logger.info( SQLMEH.this+" service restored" );
			}
			catch( SQLException e ) {
				// The attempt count is never reset, so the down-time message appears on every
				// tenth attempt overall. With a 5000 ms delay that is roughly every 50 seconds.
				if( (attempts % 10) == 0 ) {
					long elapsed = TimeUnit.NANOSECONDS.toSeconds( System.nanoTime() - connectTask.nanoTime );					
				  logger.fatal( SQLMEH.this+" down for "+elapsed+" seconds" );
				}
			}				
		}
	}//ConnectTask

	/**
	 * Null until start() sets it to the bracketed connection URL.
	 */
	@Override public String toString()
	{ return stringValue; }

	/**
	 * Autocommit is turned off so work is committed only by explicit commits; the isolation level
	 * comes from config.
	 */
	private Connection connect() throws java.sql.SQLException
	{
		SQLMEHConfig cfg = getConfig();
		String url = cfg.connectionURL;
		if( logger.isDebugEnabled() ) {
			logger.debug( SQLMEH.this+"connecting" );
			if( logger.isTraceEnabled() ) {
				StringBuilder sb = new StringBuilder().append( SQLMEH.this );
				// Logs a copy so removing the password leaves the real connection properties
				// intact.
				Properties logged = new Properties();
				logged.putAll( cfg.connectionProperties );
				logged.remove( "password" );
				StringBuilders.append( sb,logged,"\n  " );
				logger.trace( sb );							
			}
		}
		Connection rv = DriverManager.getConnection( url,cfg.connectionProperties );
		rv.setAutoCommit( false );
		rv.setTransactionIsolation( cfg.transactionIsolation );
		if( logger.isInfoEnabled() )
			logger.info( SQLMEH.this+"connected" );
		return rv;
	}//connect()
	
	/**
	 * Times the connect and names the connection with the configured name plus the shared counter.
	 * Every failure records an error in connectStats and throws MEHConnectException.
	 */
	protected MEHConnection createConnection()
	{
		try {
			long t = System.nanoTime();
			String nm = getConfig().connectionName+nextConnectionId.getAndIncrement();
			MEHConnection rv = new SQLMEHConnection( this,nm,connect() );
			t = System.nanoTime() - t;
			if( logger.isInfoEnabled() ) {
				String msg = String.format( "created connection %selapsed=%1.1fms",rv,t/nanosPerMilli );
				logger.info( msg );
			}
			connectStats.addElapsedNanos( t );
			return rv;
		}
		catch( SQLException e ) {
			connectStats.error( e );
			String reason = this+" disabled, "+connectStats.getErrorCount()+" connect failures, "+e.getMessage();
			// Only the caller that moves the reason from null schedules the reconnect task, so
			// concurrent failures do not schedule duplicates; later failures are just
			// debug-logged.
			if( disabledReason.compareAndSet( null,reason ) ) {
				long delay = connectTask.delayMillis;
				logger.fatal( reason,e );
				connectTask.nanoTime = System.nanoTime();
				// Depends on start() having created maintenanceExecutor.
				scheduledFuture = maintenanceExecutor.scheduleWithFixedDelay( connectTask,delay,delay,TimeUnit.MILLISECONDS );
			}
			else if( logger.isDebugEnabled() )
				logger.debug( "connect() failed",e );
			throw new MEHConnectException( reason );
		}
	}//createConnection()
	
	private void logTableStats( Logger logger,Level level )
	{
		// Checks the level first because fetchStats() opens a connection and queries every table.
		if( logger.isEnabledFor( level ) ) {
			TableStats[] tstats = fetchStats();
			StringBuilder sb = new StringBuilder( "\n  " );
			StringBuilders.append( sb,tstats,"\n  " );
			logger.log( level,sb );
		}
	}//logTableStats()
	
	@SuppressWarnings("unchecked")
	public void start(final ServerContext ctx)
	throws Exception
	{
		Configurations.ensureNotEmpty( "connectionURL", getConfig().connectionURL );		
		SqlUtils.loadDriver( getConfig().driver, logger );

		stringValue = "[" + getConfig().connectionURL + "] ";
		Properties props = getConfig().connectionProperties;

		// Writes the stored credentials into the config's own properties object, overriding any
		// configured user or password.
		OmrHelper.Credential c = ctx.ose.getCredentialsStore().getCredentials(UserType.MEH);
		props.put("user", c._username);
		props.put("password", c._decodedPasswd);

		MEHTable[] tables = database.tables;
		int tableCnt = tables.length;
		for( int t=0; t<tableCnt; t++ ) {
			int segLmt = tables[t].segmentLimit;
			selectSQL[t] = new String[segLmt+1];//segment IDs are 1 or greater
		}
		
		// One thread without a cache; otherwise one per table plus one, e.g. 4 tables gives 5
		// threads for 4 commit tasks and the reconnect task.
		int maintNumberOfThreads = (cache==null) ? 1 : (tableCnt+1);
		// Reuses an existing executor if start() runs again.
		if( maintenanceExecutor == null ) {
			NamedThreadFactory tf = new NamedThreadFactory( getConfig().connectionName+" Commit",false );
			maintenanceExecutor = Executors.newScheduledThreadPool( maintNumberOfThreads,tf );
		}

		if( config.localCacheEnabled || config.localLockEnabled ) {
			pendingCommits = new ConcurrentList[tableCnt][];
			int initialCapacity = cacheConfig.pendingListInitialCapacity;
			long m = cacheConfig.commitIntervalMillis;
			for( int t=0; t<tableCnt; t++ ) {
				int lmt = database.tables[t].segmentLimit;
				pendingCommits[t] = new ConcurrentList[lmt];
				for( int s=0; s<lmt; s++ )
					pendingCommits[t][s] = new ConcurrentList<PersistValue>( new PersistValue[initialCapacity] );
				CommitTask commitTask = new CommitTask( this,t,cacheConfig );
				// Each table's commit task first runs one interval after start, then every
				// commitIntervalMillis.
				maintenanceExecutor.scheduleAtFixedRate( commitTask,m,m,TimeUnit.MILLISECONDS );
			}
		}
		super.start(ctx);
		logTableStats( logger,Level.INFO );

		assessConnectionProperties();
	}//start()

	/**
	 * At debug level, dumps the database metadata, the connection properties and the client-info
	 * defaults. The two capability assertions only take effect when assertions are enabled, and
	 * the connection is released in every case.
	 */
	private void assessConnectionProperties()
	throws SQLException
	{
		SQLMEHConnection cnxn = getSQLConnection();
		try {
			Connection c = cnxn.getConnection();
			java.sql.DatabaseMetaData meta = c.getMetaData();
			if( logger.isDebugEnabled() ) {
				StringBuilder sb = new StringBuilder( 16000 );
				sb.append( this ).append( "Connection Metadata" );
				Properties p = Utils.getProperties( meta );
				StringBuilders.append( sb,p,"\n  " );
				logger.debug( sb );
				sb.setLength( 0 );
				sb.append( this ).append( "Connection" );
				p = Utils.getProperties( c );
				StringBuilders.append( sb,p,"\n  " );
				logger.debug( sb );
				sb.setLength( 0 );
				p.clear();
				sb.append( this ).append( "Client Connection Properties" );
				java.sql.ResultSet rs = meta.getClientInfoProperties();
				while( rs.next() ) {
					String name = rs.getString( "NAME" );
					String dflt = rs.getString( "DEFAULT_VALUE" );
					p.setProperty( name,dflt );
				}
				rs.close();
				StringBuilders.append( sb,p,"\n  " );
				logger.debug( sb );
			}
			assert( meta.supportsSelectForUpdate() );
			assert( meta.supportsBatchUpdates() );
		}
		finally {
			cnxn.release();
		}
	}//assessConnectionProperties

	/**
	 * Stopping the executor ends further commit-task and reconnect runs.
	 */
	public void shutdown()
	{
		super.shutdown();
		if( maintenanceExecutor != null )
			maintenanceExecutor.shutdown();
	}

	/**
	 * Accepts null, and logs close failures as warnings instead of throwing them.
	 */
	static void close( Connection cnxn,Logger logger )
	{
		if( cnxn != null ) {
			try { cnxn.close(); }
			catch( SQLException x ) {
				logger.warn( x,x );
			}
		}
	}//close()

	/**
	 * Synchronized because it fills the shared selectSQL and selectStats arrays lazily. rowCnt
	 * must not exceed the table's segmentLimit.
	 */
	public synchronized String getSelectSQL( int tbl,int rowCnt )
	{
		String rv=selectSQL[tbl][rowCnt];
		if( rv == null ) {
			MEHTable mehTbl = database.tables[tbl];
			rv = mehTbl.getSelectSQL( rowCnt );
			
			// Row locks are taken in SQL only when there is no local cache, local locking is off
			// or SQL locking is explicitly enabled, and the table type supports database row
			// locks.
			if( (!config.localCacheEnabled) &&
				((!config.localLockEnabled) || config.sqlLockEnabled) &&
				mehTbl.type.supportsDatabaseRowLocks
			)
				rv += " FOR UPDATE";

			selectSQL[tbl][rowCnt]=rv;
			String nm = String.format( "%s Select (%02d)",mehTbl.name,rowCnt );
			// Replaces the stats object made in the constructor for this slot on the first build
			// of each statement.
			selectStats[tbl][rowCnt] = new ElapsedTimeStats( nm );
		}
		
		return rv;
	}//getSelectSQL()

	@Override
	public void fetch( ServerTransaction txn ) {
		// Without a cache the superclass fetches directly. Otherwise each call gets a new local
		// connection, the cache variant when localCacheEnabled and the lock variant if not, stored
		// on txn.meh.
		if( cache == null ) {
			super.fetch( txn );
		}
		else {
			LocalMEHConnection _sqlConnection = config.localCacheEnabled ? 
				new LocalMEHConnection(this) : new LocalLockMEHConnection(this);

			txn.meh = _sqlConnection;
			_sqlConnection.fetch( txn );
		}
	}

	/**
	 * Retries only failures caused by SQLException; any other cause, or an exhausted count, is
	 * wrapped and rethrown.
	 */
	public void sqlFetch( ServerTransaction txn ) {
		int retryCnt = getConfig().fetchRetryLimit;
		for(;;) {
			try {
				super.fetch( txn );
				return;
			}
			catch( MEHException e ) {
				// Post-decrement means a limit of 2 allows retries while the count is 2 and 1, for
				// up to 3 attempts.
				if( (e.getCause() instanceof SQLException) && retryCnt-- > 0 )
					continue;
				throw new MEHException( "fetch failed",e );
			}
		}
	}//sqlFetch()

	/**
	 * Queries every table's row count through one statement on one pooled connection.
	 */
	public
	TableStats[] fetchStats()
	{
		MEHTable[] tables = database.tables;
		int tableCnt = tables.length;
		TableStats[] rv = new TableStats[tableCnt];

		SQLMEHConnection cnxn = getSQLConnection();
		try
		{
			Statement stmt = cnxn.connection.createStatement();
			try {
				for( int t=0; t<tableCnt; t++ )
					rv[t] = fetchStats( tables[t],stmt );
			}
			finally {
				stmt.close();
			}
		}
		catch( java.sql.SQLException e ) {
			// The connection is shut down before the finally block releases it, so a connection
			// that hit an error is not handed out as-is.
			cnxn.shutdown();
			throw new MEHException( "An error occurred fetching the MEH table row counts.",e );
		}
		finally { cnxn.release(); }

		return rv;
	}

	/**
	 * tableStatsSQL must return exactly one row whose first column is the row count; no result
	 * set, an empty one or extra rows each raise ConfigurationException.
	 */
	private TableStats fetchStats( MEHTable tbl,Statement stmt )
	throws SQLException
	{
		String sql = tbl.tableStatsSQL;
		if( logger.isTraceEnabled() )
			logger.trace( sql );
		if( !stmt.execute( sql ) )
			throw new com.ralnoro.finance.fraud.engine.client.ConfigurationException( "Bad SQL (no result set): "+sql );
		ResultSet rs = stmt.getResultSet();
		try {
			if( !rs.next() )
				throw new com.ralnoro.finance.fraud.engine.client.ConfigurationException( "Bad SQL (empty result set): "+sql );
			TableStats rv = new TableStats( tbl );
			rv.rows = rs.getLong( 1 );
			if( rs.next() )
				throw new com.ralnoro.finance.fraud.engine.client.ConfigurationException( "Bad SQL (multiple row result set): "+sql );
			return rv;
		}
		finally {
			rs.close();
		}
	}//fetchStats()
	
	/**
	 * The cast holds because createConnection() here always builds an SQLMEHConnection.
	 */
	public SQLMEHConnection getSQLConnection()
	{ return (SQLMEHConnection) super.getConnection(); }
}//SQLMEH
