/*
 * Loads, stub-inserts, updates and deletes MEH segment rows for a server transaction over one JDBC
 * connection, keeping that connection's prepared statements and a per-table segment status map.
 * fetch(txn) walks the tables through the visitor, which calls initMap and then the per-table
 * fetch for each table; if some rows were not found and the local cache is off, insertMissing
 * inserts stub rows table by table. store(txn) later writes updates or deletes only for segments
 * whose map entry shows the row exists (-3) or was stubbed (-5), then commits or rolls back. The
 * status map is written by initMap and insertMissing and read by store, so store depends on a
 * fetch on this connection for the same transaction. Cached statements are created on first use
 * and cleared before each reuse.
 */
package com.ralnoro.finance.fraud.engine.meh.sql;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.meh.MEHConnection;
import com.ralnoro.finance.fraud.engine.meh.MEHException;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A client connection to an SQLMEH 
 */
public class SQLMEHConnection extends MEHConnection
{
  private static final Logger logger = Logger.getLogger(SQLMEHConnection.class);
  /**
   * Holds "[name] ", which prefixes every log message from this connection.
   */
  public final String stringValue; // for toString()
  private final PreparedStatement[] inserts;    // indexed by tableIndex
  private final PreparedStatement[] updates;    // indexed by tableIndex
  private final PreparedStatement[] deletes;// indexed by tableIndex
  /**
   * The second index is the number of segments requested in one SELECT, so each table keeps one
   * statement per batch size from 0 to segmentLimit.
   */
  private final PreparedStatement[][] selects;  // indexed by tableIndex, rowCnt
  /**
   * Prepared from the SQL passed on the first call only; later calls reuse it whatever SQL they
   * pass.
   */
  private PreparedStatement transactionIdSelect;
  /**
   * Each inner array is indexed by seg.index, not by the segment's position in the transaction's
   * array, and is sized to the largest table's segment count.
   */
  private final int[][] segmentToMEHSegment;    // indexed by tableIndex, segment.index
  //
  // mapping constants for above segmentToMEHSegment
  //   >= 0 index of a segment that is missing and has a key value
  //   -5   stub row inserted into MEH
  //   -3   exists in MEH
  //   -2   mapped out due to missing key value
  //   -1   unused
  //
  final SQLMEH meh;
  final Connection connection;
  /**
   * A failed close is logged at info level and not rethrown, so shutdown always goes on to the
   * base shutdown.
   */
  private void close(Connection cnxn)
  {
                if (cnxn == null) return;
    try {
          cnxn.close();
      }
      catch (SQLException x) {
            if (logger.isInfoEnabled())logger.info(stringValue+"Connection.close() failed", x);
      }
    }
    @Override
    synchronized public void shutdown()
    {
                // The connection is closed before the base class shuts down.
                close();
                super.shutdown();
    }
  private void close(ResultSet rs)
  {
    if (rs == null) return;    try  {
          rs.close();
      }  catch (SQLException e)    {
            logger.error(stringValue+"ResultSet.close() failed", e);
    }
  }
  /**
   * Resets bound values, warnings and batched rows so a cached statement carries nothing over from
   * its previous use.
   */
  private static void clear(PreparedStatement ps) throws SQLException
  {
        ps.clearParameters();
        ps.clearWarnings();
        ps.clearBatch();
  }
  SQLMEHConnection(SQLMEH meh, String name, Connection connection)
  {
    this.meh = meh;
        stringValue = '['+name+"] ";
        this.connection = connection;
        MEHTable[] tables = meh.database.tables;
        int tableCnt = tables.length;
        selects = new PreparedStatement[tableCnt][];
        segmentToMEHSegment = new int[tableCnt][];
        for (int t = 0; t < tableCnt; t++)
        {
         // One extra slot lets rowCnt itself be an index: with segmentLimit 4 the array has 5
         // slots, 0 to 4.
         selects[t] = new PreparedStatement[tables[t].segmentLimit+1];
         segmentToMEHSegment[t] = new int[meh.database.maximumTableSegmentCount];
         // -1 marks every segment unused until initMap writes a status for it.
         Arrays.fill(segmentToMEHSegment[t], -1);
        }
        updates = new PreparedStatement[tableCnt];
        deletes = new PreparedStatement[tableCnt];
        inserts = new PreparedStatement[tableCnt];
  }
  @Override
  public String toString()
  {
    return stringValue;
  }
  public void close()
  {
        close(connection);
  }
  /**
   * Returns true only when the local cache is off and at least one segment is still missing with a
   * key value (map entry >= 0) in a table type that supports insert.
   */
  private boolean requiresInsert(MEHSegment[][] segs)
  {
        if (!meh.config.localCacheEnabled) {
          int tlen = segs.length;
          for (int t = 0; t < tlen; t++)
          {
           int[] map = segmentToMEHSegment[t];
           MEHSegment[] tsegs = segs[t];
           for (MEHSegment seg : tsegs) {
                  if (map[seg.index] >= 0
                        && seg.table.type.supportsInsert)
                     return true;
              }
          }
        }
        return false;
  }  
  @Override
  public void fetch(ServerTransaction txn)
  {
        // Retries the whole fetch after a constraint violation, which the log reports as key
        // contention. Whether or not the commit that ends the failed attempt succeeds, the loop
        // continues. Any other SQLException shuts the connection down and is wrapped in
        // MEHException.
        MEHSegment[][] segs = txn.getMEHSegments();
        while (true) {
          try  {
            // Set again on each attempt because every failure path clears it.
            txn.meh = this;
            if (!fetch(txn, segs))                {
              // A subset of the segments were fetched, insert the missing stubs
              if (requiresInsert(segs))
                  insertMissing(txn, segs);
            }     
            break;
          } catch (RuntimeException | Error e)
          {
            txn.meh = null;
            throw e;
          } catch (SQLException e)
          {
            txn.meh = null;
            if (meh.database.type.isConstraintViolation(e))
            {
              if (logger.isInfoEnabled()) logger.info(this+"constraint error (key contention): " + e);
              try
              {
                // Ends the current transaction so the retry starts a fresh one.
                commit();
                continue;
              }
              catch (SQLException ee)
              {
                logger.warn(this+"commit failed", ee);
              }
              continue;
            }
            logger.error(this+"fetch failed", e);
            shutdown();
            throw new MEHException("fetch failed", e);
          }
        }
  }
    /**
     * Writes the segments of one table whose entry is -3 or -5 and that need persisting. The
     * timestamp is created at the first write and passed back out, so every row in one store(txn)
     * call gets the same value; null comes back when nothing was written.
     */
    private Timestamp store(ServerTransaction txn, int tbl, MEHSegment[] segs, Timestamp ts) throws SQLException
    {
        int[] map = segmentToMEHSegment[tbl];
        if (meh.getConfig().batchEnabled)
        {
         PreparedStatement updatePs = null;
         PreparedStatement deletePs = null;
         int deleteCnt = 0;
         int updateCnt = 0;
         for (MEHSegment seg : segs)
         {
            // Both -3 (row found or known from the cache) and -5 (stub inserted) count as existing
            // rows.
            if (map[seg.index] <= -3 && seg.persistRequired(txn)) {
                boolean isDelete = seg.getPersistInd(txn).op == PersistInd.Op.DELETE;
                if (ts == null)
                    ts = new Timestamp(System.currentTimeMillis());
                if (isDelete) {
                   deleteCnt++;
                   if (deletePs == null)
                     deletePs = getDeleteStatement(tbl);
                   seg.setWhereParameters(deletePs, 1, txn);
                   deletePs.addBatch();
                } else {
                   updateCnt++;
                   if (updatePs == null)
                     updatePs = getUpdateStatement(tbl);
                   seg.store(updatePs, txn, ts);
                   updatePs.addBatch();
                }
            }
         }
         if (updatePs != null)
         {
            // Batch statistics are indexed by how many rows the batch held, for example
            // updateBatchStats[tbl][3] for three updated segments.
            ElapsedTimeStats stat = meh.updateBatchStats[tbl][updateCnt];
            try  {
              long t = stat.nanoTime();
              int[] updateReturnVals = updatePs.executeBatch();
              // One EXECUTE_FAILED entry fails the whole batch: every warning on the statement is
              // logged before MEHException is thrown.
              for (int urv : updateReturnVals)
                  if (urv == Statement.EXECUTE_FAILED) {
                    SQLWarning warning;
                    for (warning = updatePs.getWarnings(); warning != null; warning = warning.getNextWarning()) 
                    {
                      String msg = warning.getMessage();
                      msg = msg == null ? null:msg.trim();
                      logger.error(stringValue+msg);
                    }
                    throw new MEHException("executeBatch() failed "+Arrays.toString(updateReturnVals), updatePs.getWarnings());
                  }
             stat.addElapsedTime(t);
            } catch (SQLException|MEHException e) {stat.error(e); throw e;}
         }
         // The update batch runs before the delete batch.
         if (deletePs != null)
         {
            ElapsedTimeStats stat = meh.deleteBatchStats[tbl][deleteCnt];
            try  {
              long t = stat.nanoTime();
              int[] deleteReturnVals = deletePs.executeBatch();
              for (int urv : deleteReturnVals)
                  if (urv == Statement.EXECUTE_FAILED) {
                    SQLWarning warning;
                    for (warning = deletePs.getWarnings(); warning != null; warning = warning.getNextWarning()) 
                    {
                      String msg = warning.getMessage();
                      msg = msg == null ? null:msg.trim();
                      logger.error(stringValue+msg);
                    }
                    throw new MEHException("executeBatch() delete failed "+Arrays.toString(deleteReturnVals), deletePs.getWarnings());
                  }
             stat.addElapsedTime(t);
            } catch (SQLException|MEHException e) {stat.error(e); throw e;}
         }
      } else {
         // Without batching, each segment runs its own statement, and its statistics are indexed
         // by seg.index.
         for (MEHSegment seg : segs)
         {
            if (map[seg.index] <= -3 && seg.persistRequired(txn)) {
               boolean delete = seg.getPersistInd(txn).op == PersistInd.Op.DELETE;
               ElapsedTimeStats stat = delete ? meh.deleteStats[tbl][seg.index] 
                                              : meh.updateStats[tbl][seg.index];
               if (ts == null)
                  ts = new Timestamp(System.currentTimeMillis());
               try  {
                  long t = stat.nanoTime();
                  PreparedStatement ps;
                  if (delete) {
                     ps = getDeleteStatement(tbl);
                     seg.setWhereParameters(ps, 1, txn);
                  } else             {
                     ps = getUpdateStatement(tbl);
                     seg.store(ps, txn, ts);
                  }
                  int cnt = ps.executeUpdate();
                  // An update or delete that touches anything other than exactly one row is
                  // treated as an error, including zero rows.
                  if (cnt != 1) {
                     throw new OSEAssertionException("UPDATE failed: " + cnt);
                  }
                  stat.addElapsedTime(t);
               } catch (SQLException|OSEAssertionException e) {stat.error(e); throw e;}
            }
         }
      }
        return ts;
    }
   
  @Override
  public void store(ServerTransaction txn)
  {
        MEHSegment[][] segs = txn.getMEHSegments();
        // The timestamp is threaded through the tables, so it stays null only if no table wrote a
        // row.
        int tableCnt = segs.length;
        Timestamp timestamp = null;
        try
      {
            for (int t = 0; t < tableCnt; t++)
            {
           timestamp = store(txn, t, segs[t], timestamp);
            }
            // Nothing was written: with insertStubRows off the transaction is rolled back, while
            // with it on the commit also keeps any stub rows inserted during fetch.
            if (timestamp == null && !meh.insertStubRows)
                rollback();
            else
                   commit();
      }
      catch (SQLException e)
      {
            // The connection is shut down before the SQLException is wrapped, so no partial work
            // is committed through it afterwards.
            shutdown();
            throw new MEHException("store failed", e);
      }
  }
    /**
     * Insert stub rows for the segments still missing and return the timestamp used. 
     */
    private Timestamp insertMissing(ServerTransaction txn, int tbl, MEHSegment[] segs, Timestamp ts) throws SQLException
    {
        // Table types that do not support insert are skipped, and their map entries keep their >=
        // 0 values.
        if (!meh.database.tables[tbl].type.supportsInsert)
            return ts;
        int missingCnt = 0;         // number of segments that need inserting
        int[] map = segmentToMEHSegment[tbl];
        int segCnt = segs.length;
        for (int s = 0; s < segCnt; s++)
            if (map[segs[s].index] >= 0)
                missingCnt++;
        if (missingCnt == 0)
            return ts;
            PreparedStatement ps = getInsertStatement(tbl);
        if (ts == null)
            ts = new Timestamp(System.currentTimeMillis());
        boolean insertSerially = true;
        // Tries one batch first. On failure it rolls back and falls through to inserting the rows
        // one by one.
        if (meh.getConfig().batchEnabled)
        {
            ElapsedTimeStats stats = meh.insertBatchStats[tbl][missingCnt];
            try
            {
                long t = stats.nanoTime();
                // Try completely batched - on failure we roll back and
                // insert the rows one at a time.
                for (int s = 0;s < segCnt;s++)
                    if (map[segs[s].index] >= 0) {
                        MEHSegment seg = segs[s];
                        // Each stub segment is registered with the transaction and initialised
                        // before its values are bound.
                        seg.addSegmentIfAbsent(txn);
                        seg.initStubSegment(txn);
                        seg.setParameters(ps, ts, txn);
                        ps.addBatch();
                    }
                ps.executeBatch();
                stats.addElapsedTime(t);
                insertSerially = false;     // All OK
            } catch (SQLException e)   {
              stats.error(e);
              // The rollback also drops rows inserted for earlier tables in this fetch, not just
              // this batch.
              rollback();
              // A constraint violation means another connection inserted the same key, so it is
              // logged at debug; other failures are logged as warnings.
              Level logLvl = meh.database.type.isConstraintViolation(e) ? Level.DEBUG:Level.WARN;
              if (logger.isEnabledFor(logLvl)) logger.log(logLvl, this+"batch insert failed", e);
              // The rollback also discarded the stub rows of earlier tables, so insert them again.
              MEHSegment[][] all = txn.getMEHSegments();
              for (int p = 0; p < tbl; p++) {
                  int[] pmap = segmentToMEHSegment[p];
                  for (int s = 0; s < all[p].length; s++)
                      if (pmap[all[p][s].index] == -5)
                          pmap[all[p][s].index] = s;
                  // The recursive call may batch again and, if it fails, repeat this recovery for
                  // the tables before p.
                  insertMissing(txn, p, all[p], ts);
              }
          }
        }
        if (insertSerially)
        {
            for (int s = 0;s < segCnt;s++) 
            {
                // segIdx is the segment's position in segs, as set by initMap, and indexes the
                // per-segment insert statistics.
                int segIdx = map[segs[s].index]; 
                if (segIdx >= 0) {
                    // Try to insert a stub row
                    ElapsedTimeStats stats = meh.insertStats[tbl][segIdx];
                    long t = stats.nanoTime();
                    MEHSegment seg = segs[s];
                    seg.addSegmentIfAbsent(txn);
                    seg.initStubSegment(txn);
                    try  {
                      seg.setParameters(ps, ts, txn);
                      int rowCnt = ps.executeUpdate();
                      // A row count other than 1 is only logged, and the loop goes on; only an
                      // SQLException stops it.
                      if (rowCnt == 1)
                          stats.addElapsedTime(t);
                      else{
                           String msg = this+"insert failed";
                           if (rowCnt != 0) msg+=", rc="+rowCnt;
                           logger.warn(msg);
                        }
                    } catch (SQLException e) { stats.error(e); throw e;}
                }
            }
        }
        // Mark the inserted segments as existing in the MEH
        for (int s = 0;s < segCnt;s++)
        {
            if (map[segs[s].index] >= 0)
                map[segs[s].index] = -5;
        }
        return ts;
    }
   
  /**
   * Called from fetch(txn) only when requiresInsert returned true. Tables are processed in order
   * and share one timestamp.
   */
  private void insertMissing(ServerTransaction txn, MEHSegment[][] segs) throws SQLException
  {
    assert (meh.config.localCacheEnabled == false);
        int tableCnt = segs.length;
            Timestamp timestamp = null;
            for (int t= 0; t < tableCnt; t++)
          timestamp = insertMissing(txn, t, segs[t], timestamp);
          // The shared timestamp is set only by a table that had something to insert.
          assert timestamp != null: "inserted nothing";
  }
    
  /**
   * Commit time is recorded in commitStats; a failure is counted and rethrown.
   */
  public void commit() throws SQLException
  {
    if (logger.isTraceEnabled()) logger.trace(stringValue+"COMMIT");
        try  {long t = meh.commitStats.nanoTime();
                connection.commit();
            meh.commitStats.addElapsedTime(t);
        }  catch (SQLException e) {meh.commitStats.error(e); throw e;}
  }
  
  @Override
  public void rollback()
  {
    if (logger.isTraceEnabled()) logger.trace(stringValue+"ROLLBACK");
    try {long t = meh.rollbackStats.nanoTime();
            connection.rollback();
        meh.rollbackStats.addElapsedTime(t);
        }  catch (SQLException e) {meh.rollbackStats.error(e); logger.error(stringValue+"rollback failed", e); }
  }

  /**
   * One visitor instance is reused for every fetch on this connection, so fetches on the same
   * connection must not overlap.
   */
  private final FetchTableVisitor fetchTableVisitor = new FetchTableVisitor();
  private class FetchTableVisitor extends MEHTable.Visitor<Void>
  {
        public ServerTransaction txn;
        public MEHSegment[][] segs;
        public boolean fetchedAll;
        @Override
        public Void visitTable(MEHTable table) throws SQLException
        {
         // Segments are looked up by table.index, so segs must have one array for each table the
         // database visits.
         MEHSegment[] tsegs = segs[table.index];
         // A table with no segments in this transaction is skipped, and its map is not reset.
         if (tsegs.length > 0)
         {
          initMap(txn, table, tsegs);
          if (!fetch(txn, tsegs, table))
                  fetchedAll = false;
         }
         return null;
        }
  }
    
  /** 
     * Fetch what needs fetched, and return true if all segments are loaded.
     */
    private boolean fetch(ServerTransaction txn, MEHSegment[][] segs) throws SQLException
    {
        // The visitor fields are set before the walk and cleared in finally, so it holds no
        // transaction reference between calls.
        fetchTableVisitor.txn = txn;
        fetchTableVisitor.segs = segs;
        fetchTableVisitor.fetchedAll = true;
        try {
         meh.database.visitTables(fetchTableVisitor);
         return fetchTableVisitor.fetchedAll;
        } finally {
         fetchTableVisitor.txn = null;
         fetchTableVisitor.segs = null;
      }
    }
    
  /**
   * Gives each segment its status for this transaction. A row already known from the local cache
   * becomes -3 and its flag is cleared. A segment with a key value gets its position s. A segment
   * without one becomes -2. Entries for segments absent from segs keep their earlier values.
   */
  void initMap(ServerTransaction txn, MEHTable tbl, MEHSegment[] segs)
  {
        int[] map = segmentToMEHSegment[tbl.index];
        int segCnt = segs.length;
     boolean cacheUsed = txn.segmentRowsExists != 0;
     // The transaction's row-exists flags may be set only when the local cache is enabled.
     assert (!cacheUsed || meh.config.localCacheEnabled);
        for (int s=0; s < segCnt;s++)
        {
         MEHSegment seg = segs[s];
         int val;
         if (cacheUsed && txn.isSegmentRowExists(seg, s))
         {
                   txn.unsetSegmentRowExists(seg, s);
                   val = -3;
         }
            else if (seg.hasKeyValue(txn))
            val = s;
         else
            val = -2;  
         map[seg.index] = val;
        }
  }
  /** 
   * Fetch what needs fetched, and return true if all segments of this table are loaded
   */
  private boolean fetch(ServerTransaction txn, MEHSegment[] segs, MEHTable tbl) throws SQLException
  {
        if (segs.length == 0)
            return true;            
        int[] map = segmentToMEHSegment[tbl.index];
        int fetchCnt = 0;
        for (MEHSegment seg : segs)
         if (map[seg.index] >= 0 )      // Segment missing and has key value
           fetchCnt++;
        if (fetchCnt == 0)
            return true;            // Nothing to fetch, key isn't set (probably new instance)
        ElapsedTimeStats stats = null;
        try {
         PreparedStatement ps = getSelectStatement(tbl.index,fetchCnt);
         stats = meh.selectStats[tbl.index][fetchCnt];
         long t = stats.nanoTime();
         int param = 1;
         for (MEHSegment seg : segs)
         {
           if (map[seg.index] >= 0 )  // was set in initMap(), and is missing and has key value           
            param = seg.setWhereParameters(ps, param, txn);
         }
         // The statement must produce a result set; an update count here is an error.
         if (!ps.execute()) {
           throw new MEHException("execute() returned false!");
         }
         ResultSet rs = ps.getResultSet();
         // The table reads the result rows into the transaction's segments and returns how many
         // rows it read.
         int rowCnt = segs[0].table.fetch(txn, segs, map, rs);
         if (logger.isTraceEnabled()) {logger.trace(stringValue+rowCnt+'/'+fetchCnt + " fetched");}
         close(rs);
         stats.addElapsedTime(t);
         // Returns false when fewer rows came back than were requested, which lets fetch(txn)
         // insert stubs for the rest.
         return rowCnt == fetchCnt;
      } catch (SQLException e)  {if (stats != null) stats.error(e); throw e;}
  }
  @Override
  public SQLMEH getMEH()
  {
    return meh;
  }
  /**
   * Every statement this connection prepares itself goes through here, so creation is logged at
   * debug level.
   */
  private PreparedStatement prepareStatement(String sql) throws SQLException
  {
    PreparedStatement rv = connection.prepareStatement(sql);
            if (logger.isDebugEnabled())logger.debug(stringValue+"created PreparedStatement "+sql);
        return rv;
  }
    public PreparedStatement getTransactionIdSelectStatement(String sql) throws SQLException
    {
        if (transactionIdSelect == null)
            transactionIdSelect = connection.prepareStatement(sql);
        return transactionIdSelect;
    }
    
  /*
   *   Find or create a prepared statement for use
   */
  public PreparedStatement getSelectStatement(int tbl, int rowCnt) throws SQLException
  {
        PreparedStatement ps = selects[tbl][rowCnt];
        if (ps == null)
      {
          String sql = meh.getSelectSQL(tbl, rowCnt);
         ps = selects[tbl][rowCnt] = prepareStatement(sql);
      } else
            clear(ps);
            // At trace level the SQL is rebuilt through getSelectSQL for logging even when the
            // statement was cached.
            if (logger.isTraceEnabled())logger.trace(stringValue+meh.getSelectSQL(tbl,rowCnt));
        return ps;
  }
    /**
     * Same find-or-create pattern as getSelectStatement: one update statement per table, built
     * from the table's updateSQL.
     */
    public PreparedStatement getUpdateStatement(int tbl) throws SQLException
  {
        PreparedStatement ps = updates[tbl];
        if (ps == null)
        {
         String sql = meh.database.tables[tbl].updateSQL;
         ps = updates[tbl] = prepareStatement(sql);
      } else
            clear(ps);
            if (logger.isTraceEnabled())logger.trace(stringValue+meh.database.tables[tbl].updateSQL);
        return ps;
    }
    /**
     * One delete statement per table, built from the table's deleteSQL and cleared on each reuse.
     */
    public PreparedStatement getDeleteStatement(int tbl) throws SQLException
    {
        PreparedStatement ps = deletes[tbl];
        if (ps == null)
        {
         String sql = meh.database.tables[tbl].deleteSQL;
         ps = deletes[tbl] = prepareStatement(sql);
        } else
            clear(ps);
        if (logger.isTraceEnabled())logger.trace(stringValue+meh.database.tables[tbl].deleteSQL);
        return ps;
    }
    /**
     * One insert statement per table, used both for batched and for one-by-one stub inserts.
     */
    public PreparedStatement getInsertStatement(int tbl) throws SQLException
  {
        PreparedStatement ps = inserts[tbl];
        if (ps == null)
        {
         String sql = meh.database.tables[tbl].insertSQL;
         ps = inserts[tbl] = prepareStatement(sql);
        } else
            clear(ps);
        if (logger.isTraceEnabled())logger.trace(stringValue+meh.database.tables[tbl].insertSQL);
        return ps;
    }
   
    /**
     * Exposes the underlying connection, which store and fetch commit or roll back explicitly.
     */
    public Connection getConnection()
        {
         return connection;
        }
   
}
