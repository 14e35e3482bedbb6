/*
 * Extends the single-table insert to a transaction table plus a companion table named with a _VXX
 * suffix, which takes one row per V-numbered segment that applies to the transaction. start
 * registers this action as a database listener. The first report that the database is available
 * runs init, which builds the main parameters with Start and, when VXX handling is enabled, builds
 * the per-segment parameter rows and their stats with VxxStart. execute writes the main row
 * through the superclass, then inserts each applicable VXX row on the same batch or immediate
 * path.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.alert.AlertContext;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.DatabaseType;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.engine.sql.param.EncodingParameter;
import com.ralnoro.finance.fraud.engine.sql.param.PayloadParameter;
import com.ralnoro.finance.fraud.engine.sql.param.Pre42PayloadParameter;
import com.ralnoro.finance.fraud.engine.sql.param.StringParameter;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class SendToTransactionTable extends SendToTable
implements SqlDatabase.Listener
{
  private static final Logger logger = Logger.getLogger(SendToTransactionTable.class);
  private boolean vxxEnabled = true;
  /**
   * Rows built by VxxStart.getVxxParamsBySegmentType; this stays empty until init succeeds with
   * VXX enabled, so execute writes no VXX rows before then.
   */
  private SqlParam[][][] vxxParamsBySegmentType = new SqlParam[0][][];
  /**
   * Index 0 holds flush stats and index 1 batch stats, each indexed like vxxParamsBySegmentType;
   * it stays null until init builds it.
   */
  private ElapsedTimeStats[][] vxxStats;
  /**
   * Set only after init finishes without error, so a failed init is tried again on the next report
   * that the database is available.
   */
  private boolean initialized = false;
  private int tableSegmentLimit;
  /** the MessageAPIEncoding for this action */
  private MessageAPIEncoding apie;

  public SendToTransactionTable(SqlDatabase database, String table) {
    super(database, table);
  }

  public void setVxxEnabled(boolean b) {
    vxxEnabled = b;
  }

  /**
   * Adds matching for VXX_ columns, which map to one field in each numbered segment rather than to
   * a single field.
   */
  static final class VxxStart extends Start {
    private final MessageAPIEncoding apie;

    VxxStart(int tableSegmentLimit, MessageAPIEncoding apie, SqlDatabase db, String table) throws SQLException {
      super(apie, db, table);
      this.apie = apie;
      // Removal goes through the iterator so that noMatch can be changed while it is being walked.
      Iterator<ColumnInfo> itr = noMatch.iterator();
      while (itr.hasNext()) {
        ColumnInfo col = itr.next();
        if (col.columnName.startsWith("VXX_")) {
          if (explodeVXX(tableSegmentLimit, col)) {
            itr.remove();
          }
        }
      }
    }

    /**
     * locates the parameter in the first list of segment parameters matching
     * the specified column name and swaps the parameter at that position to
     * the front of every list of segment parameters.
     * @param columnName     the name of the parameter's column
     * @param vxx            the list of segment parameters
     * @throws TransactionExecutionException if not found
     */
    private void moveToFront(String columnName, ArrayList<SqlParam[]> vxx) {
      // The index is found in the first group only and then swapped in every group, so each VXX
      // group must hold the column at that same position.
      SqlParam[] param = vxx.get(0);
      int e = param.length;
      for (int i = 0; i < e; i++) {
        SqlParam p = param[i];
        if (p.columnName.equalsIgnoreCase(columnName)) {
          for (SqlParam[] x : vxx) {
            SqlParam tmp = x[0];
            x[0] = x[i];
            x[i] = tmp;
          }
          return;
        }
      }
      throw new TransactionExecutionException("column not found: " + columnName);
    }

    SqlParam[][][] getVxxParamsBySegmentType() {
      ArrayList<SqlParam[]> vxx = new ArrayList<SqlParam[]>();
      ArrayList<SqlParam[]> non = new ArrayList<SqlParam[]>();
      SqlParam[][] paramsBySegmentType = getParamsBySegmentType();
      for (SqlParam[] p : paramsBySegmentType) {
        // Groups are classified by the segment type of their first parameter; a name like V03
        // matches, while V3 or V003 does not.
        if (p[0].getSegmentType().name().matches("V\\d\\d")) {
          vxx.add(p);
        }
        else {
          non.add(p);
        }
      }

      // ENCODING and, below, VXX_UVR_ID must be unmatched columns of the table; remove throws if
      // either is absent.
      EncodingParameter encoding = new EncodingParameter(remove("ENCODING"));

      if (!vxx.isEmpty()) {
        moveToFront("VXX_BUILD_NUM", vxx);
        ColumnInfo uvrIdColInfo = remove("VXX_UVR_ID");

        final DatabaseType dbType = database.type;
        SqlParam[][][] rv = new SqlParam[vxx.size()][][];
        TreeSet<ColumnInfo> copy = new TreeSet<ColumnInfo>();
        for (int i = 0; i < rv.length; i++) {
          // Each row is the extended VXX group followed by every non-VXX group.
          rv[i] = new SqlParam[non.size() + 1][];
          SqlParam[] x = vxx.get(i);
          // The group is copied with three extra slots; a 5-parameter group becomes 8, with the
          // UVR id at index 5, encoding at 6 and the payload at 7.
          rv[i][0] = x = Arrays.copyOf(x, x.length + 3);
          SegmentType type = x[0].getSegmentType();
          // Each PayloadParameter gets its own copy of the still-unmatched columns, and after the
          // loop noMatch takes the contents of the last copy made.
          copy = new TreeSet<ColumnInfo>(noMatch);
          x[x.length - 1] = new PayloadParameter(copy, apie, type, dbType);
          x[x.length - 2] = encoding;
          // The UVR id value is the segment type name without its first character, so V07 gives
          // 07.
          x[x.length - 3] = new StringParameter(uvrIdColInfo, type.name().substring(1));
          for (int j = 0; j < non.size(); j++) {
            rv[i][j + 1] = non.get(j);
          }
        }

        noMatch.clear();
        noMatch.addAll(copy);

        return rv;
      }

      // With no V-numbered segments there is a single row: a payload and encoding group first,
      // then all segment groups unchanged.
      SqlParam[][][] rv = new SqlParam[1][][];
      int segCnt = paramsBySegmentType.length;
      rv[0] = new SqlParam[segCnt + 1][];
      System.arraycopy(paramsBySegmentType, 0, rv[0], 1, segCnt);
      rv[0][0] = new SqlParam[] {
          new Pre42PayloadParameter(noMatch, apie, database.type),
          encoding
      };

      return rv;
    }

    private boolean explodeVXX(int tableSegmentCountLimit, ColumnInfo col) {
      // Drops the VXX_ prefix, so VXX_AMOUNT yields AMOUNT.
      String s = col.columnName.substring(4);
      MessageAPI api = apie.api;
      boolean found = false;
      for (int i = 0; i < tableSegmentCountLimit; i++) {
        // Builds V00_AMOUNT, V01_AMOUNT and so on, up to one below the segment limit.
        String nm = String.format("V%02d_%s", i, s);
        Field f = api.findField(nm);
        if (f == null) {
          // The search stops at the first missing number; if V00 is missing, nothing is added and
          // the column stays unmatched.
          break;
        }
        found = true;
        add(col, f);
      }
      return found;
    }
  }

  @Override
  public void execute(Transaction txn) {
    // The main row goes first; if it throws, no VXX rows are attempted for this transaction.
    super.execute(txn);

    AlertContext ctx = ((ServerTransaction) txn).alertContext;
    final int f = ctx == null ? 1 : 0; // index into vxxStats: 0 for flush, 1 for batch
    final int e = vxxParamsBySegmentType.length;
    for (int i = 0; i < e; i++) {
      SqlParam[][] params = vxxParamsBySegmentType[i];
      SqlParam buildNumParam = params[0][0];
      assert buildNumParam.name.toLowerCase().endsWith("_build_num") : buildNumParam.name;
      // Only segments that the build-number parameter accepts for this transaction produce a row.
      if (buildNumParam.appliesTo(txn)) {
        String tblNm = buildNumParam.tableName;
        ElapsedTimeStats s = vxxStats[f][i];
        long t = s.nanoTime();
        try {
          if (ctx == null) {
            database.insert(tblNm, txn, params);
          } else {
            database.insertNow(tblNm, txn, params, ctx.sqlConnection);
          }
          s.addElapsedTime(t);
        } catch (RuntimeException x) {
          s.error(x);
          throw x;
        } catch (Error x) {
          s.error(x);
          throw x;
        } catch (SQLRecoverableException x) {
          s.error(x);
          ctx.sqlConnection.close();
          throw new SqlDatabase.UnavailableException();
        } catch (SQLException x) {
          s.error(x);
          if (ctx.sqlConnection.isClosed()) {
            throw new SqlDatabase.UnavailableException();
          }
          logger.error(x, x);
          throw new TransactionExecutionException(x);
        }
      }
    }
  }

  @Override
  public synchronized void start(StartContext ctx) throws SQLException {
    // A second call returns at once, so the listener is registered and the database started only
    // once.
    if (apie != null) return; // already started
    ServerContext svrCtx = (ServerContext) ctx;
    apie = svrCtx.getMessageApiEncoding();
    // Caps the segment numbers that explodeVXX will try.
    tableSegmentLimit = svrCtx.ose.meh.database.maximumTableSegmentCount;
    super.start(ctx);
    database.addListener(this);
    database.start();
  }

  private void createStats(String suffix, ElapsedTimeStats[] stats) {
    for (int i = 0; i < vxxParamsBySegmentType.length; i++) {
      // The first parameter of a row's first group names both the target table and the segment
      // used in the stats label.
      SqlParam p = vxxParamsBySegmentType[i][0][0];
      String s = p.tableName + " (" + p.getSegmentType() + ")";
      stats[i] = new ElapsedTimeStats(s + suffix, "Elapsed times and error counts for VXX segments.");
    }
  }

  @Override
  public void accept(Stat.Visitor v) {
    super.accept(v);
    if (vxxStats != null) {
      for (ElapsedTimeStats[] ss : vxxStats) {
        for (ElapsedTimeStats s : ss) {
          v.visit(s);
        }
      }
    }
  }

  private void init() throws SQLException {
    Start start = new Start(apie, database, table);
    start.logStats();
    start.logNoMatch();
    start.logAbsentColumns(apie.api);
    nonNullFields = start.getRequiredParams();
    paramsBySegmentType = start.getParamsBySegmentType();

    if (vxxEnabled) {
      // The companion table name is the main table name with _VXX appended.
      VxxStart v = new VxxStart(tableSegmentLimit, apie, database, table + "_VXX");
      vxxParamsBySegmentType = v.getVxxParamsBySegmentType();
      int len = vxxParamsBySegmentType.length;
      vxxStats = new ElapsedTimeStats[][] {
          new ElapsedTimeStats[len],
          new ElapsedTimeStats[len]
      };
      createStats(" (flush)", vxxStats[0]);
      createStats(" (batch)", vxxStats[1]);
      v.logStats();
      v.logNoMatch();
    }
  }

  /**
   * initializes the table parameters the first time the database becomes
   * available.
   */
  @Override
  public synchronized void databaseConnectivityChanged(boolean available) {
    // Reports of lost connectivity and any report after a successful init are ignored.
    if (!available || initialized) return;
    try {
      init();
      initialized = true;
    } catch (Throwable t) {
      logger.error("an error occurred working with the database that prevents initialization", t);
    }
  }
}
