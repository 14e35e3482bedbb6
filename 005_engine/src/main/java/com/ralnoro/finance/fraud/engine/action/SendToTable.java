/*
 * Inserts each executed transaction as a row into one SQL table, qualifying a bare table name with
 * the database's default schema. The nested Start helper reads the table's columns, pairs each
 * column with the message API field of the same name to build SQL parameters, and groups those
 * parameters by segment type. paramsBySegmentType is filled outside this class, as
 * SendToTransactionTable.init does, and must be in place before execute runs. execute uses a batch
 * insert when the transaction has no alert context and an immediate insert on the alert context's
 * connection otherwise, timing each path separately.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.alert.AlertContext;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;

import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class SendToTable extends Action {
  private static final Logger logger = Logger.getLogger(SendToTable.class);

  protected final SqlDatabase database;
  protected final String table;
  protected final ElapsedTimeStats insertFlushStats;
  protected final ElapsedTimeStats insertBatchStats;
  protected SqlParam[] configuredParams = SqlParam.EMPTY_ARRAY;
  protected MessageApiEncoding apie;

  /**
   * One parameter array per segment type, in the order Start.getParamsBySegmentType produced them;
   * every insert receives this same structure.
   */
  protected SqlParam[][] paramsBySegmentType;
  protected SqlParam[] nonNullFields;

  public SendToTable(SqlDatabase database, String table) {
    this(database, table, SqlParam.EMPTY_ARRAY);
  }

  public SendToTable(SqlDatabase database, String table, SqlParam[] parameters) {
    this.database = database;
    // A name containing a dot is taken as already qualified; otherwise a name such as TXN becomes
    // the default schema, a dot and TXN, and both stats labels below use that qualified name.
    this.table = table.contains(".") ? table : database.getDefaultSchema() + "." +  table;
    setParameters(parameters);
    insertFlushStats = new ElapsedTimeStats(this.table + " (flush)", "Elapsed times and error count for alerted transactions.");
    insertBatchStats = new ElapsedTimeStats(this.table + " (batch)", "Elapsed times and error count for non-alerted transactions.");
  }

  public ElapsedTimeStats getInsertFlushElapsedTimeStats() {
    return insertFlushStats;
  }

  public ElapsedTimeStats getInsertBatchElapsedTimeStats() {
    return insertBatchStats;
  }

  @Override
  public void accept(Stat.Visitor v) {
    v.visit(insertBatchStats);
    v.visit(insertFlushStats);
  }

  public void setParameters(SqlParam[] params) {
    // Null is turned into the empty array, so later readers never see a null parameter list.
    this.configuredParams = params == null ? SqlParam.EMPTY_ARRAY : params;
  }

  @Override
  public String toString() {
    return table;
  }

  @Override
  public void start(StartContext ctx) throws SQLException {
    // Only the encoding is recorded here; no database work happens in this method.
    apie = ctx.getMessageApiEncoding();
  }

  /**
   * Built during initialisation; its constructor reads column metadata from the database and
   * throws SQLException if that read fails.
   */
  protected static class Start {

    final SqlDatabase database;
    final String table;
    final ArrayList<ColumnInfo> columns;
    /**
     * Columns that have no API field of the same name; subclasses may claim some of them later
     * through remove or their own matching.
     */
    final TreeSet<ColumnInfo> noMatch = new TreeSet<ColumnInfo>();
    /**
     * A TreeSet keeps the parameters in SqlParam's natural order and collapses duplicates;
     * getParamsBySegmentType depends on that order keeping each segment type's parameters next to
     * each other.
     */
    final TreeSet<SqlParam> params = new TreeSet<SqlParam>();

    protected void add(ColumnInfo columnInfo, Field field) {
      params.add(database.getParameter(columnInfo, field));
    }

    Start(MessageApiEncoding apie, SqlDatabase db, String table) throws SQLException {
      this.table = table;
      this.database = db;
      this.columns = db.getColumnInfo(table);
      final MessageAPI api = apie.api;
      for (ColumnInfo col : columns) {
        Field f = api.findField(col.columnName);
        if (f == null) {
          noMatch.add(col);
          continue;
        }
        add(col, f);
      }
    }

    void logNoMatch() {
      if (!noMatch.isEmpty()) {
        StringBuilder sb = new StringBuilder();
        sb.append(noMatch.size());
        sb.append(" ");
        sb.append(table);
        sb.append(" columns with no setter:\n  ");
        ColumnInfo[] c = noMatch.toArray(new ColumnInfo[noMatch.size()]);
        // The warning lists columns by nullableAlphaComparator rather than by the set's own order.
        Arrays.sort(c, ColumnInfo.nullableAlphaComparator);
        StringBuilders.append(sb, c, "\n  ");
        logger.warn(sb);
      }
    }

    void logStats() {
      if (logger.isDebugEnabled()) {
        // The row count is fetched only when debug logging is enabled.
        final String rows = database.getRowCount(table);
        logger.debug(
          table + "  "
          + columns.size() + " columns, "
          + params.size() + " parameters, "
          + getRequiredParams().length + " non-null, "
          + getParamsBySegmentType().length + " segments, "
          + rows + " rows"
        );
      }
    }

    /**
     * Keeps the set's order; a table with no matched columns gives an empty array.
     */
    public SqlParam[] getRequiredParams() {
      ArrayList<SqlParam> rv = new ArrayList<SqlParam>(params.size());
      for (SqlParam param : params) {
        if (!param.allowsNull()) {
          rv.add(param);
        }
      }
      return rv.toArray(new SqlParam[rv.size()]);
    }

    /**
     * The match ignores case; removing inside the loop is followed by an immediate return, so the
     * iterator is never advanced after the change. A missing name throws OSEAssertionException.
     */
    ColumnInfo remove(String name) {
      for (ColumnInfo info : noMatch) {
        if (info.columnName.equalsIgnoreCase(name)) {
          noMatch.remove(info);
          return info;
        }
      }
      throw new OSEAssertionException();
    }

    /**
     * Splits params into runs of the same segment type; for sorted params A1, A2, B1 the result is
     * {A1, A2} and {B1}. If one type were not contiguous it would appear as more than one group.
     */
    SqlParam[][] getParamsBySegmentType() {
      ArrayList<SqlParam[]> rv = new ArrayList<SqlParam[]>();
      SegmentType last = null;
      ArrayList<SqlParam> list = new ArrayList<SqlParam>();
      for (SqlParam param : params) {
        // Segment types are compared by identity.
        if (param.getSegmentType() != last) {
          if (!list.isEmpty()) {
            rv.add(list.toArray(new SqlParam[list.size()]));
            list.clear();
          }
          last = param.getSegmentType();
        }
        list.add(param);
      }
      if (!list.isEmpty()) {
        rv.add(list.toArray(new SqlParam[list.size()]));
      }
      return rv.toArray(new SqlParam[rv.size()][]);
    }

    /**
     * Fields are collected only from segments that supply at least one parameter, and each such
     * segment is visited once per change of type in params order.
     */
    void logAbsentColumns(MessageAPI api) {
      final TreeSet<String> matched = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      for (SqlParam param : params) { matched.add(param.name); }
      final ArrayList<Field> absent = new ArrayList<Field>();
      Field.Visitor visitor = new Field.Visitor() {
        @Override public void visitField(Field field, Transaction txn) {
          if (!matched.contains(field.name)) {
            absent.add(field);
          }
        }
      };
      SegmentType last = null;
      for (SqlParam param : params) {
        if (param.getSegmentType() != last) {
          last = param.getSegmentType();
          api.getSegment(last).visitFields(visitor, null);
        }
      }
      if (!absent.isEmpty()) {
        logger.warn(absent.size() + " " + api + " fields with no " + table + " column: " + absent);
      }
    }
  }

  @Override
  public void shutdown() {
    database.shutdown();
    super.shutdown();
  }

  @Override
  public void execute(Transaction txn) {
    AlertContext ctx = ((ServerTransaction) txn).alertContext;
    // No alert context means the batch path and batch stats; otherwise the flush path on the
    // alert's own connection.
    ElapsedTimeStats s = ctx == null ? insertBatchStats : insertFlushStats;
    long t = s.nanoTime();

    try {
      if (ctx == null) {
        database.insert(table, txn, paramsBySegmentType);
      } else {
        database.insertNow(table, txn, paramsBySegmentType, ctx.sqlConnection);
      }
      s.addElapsedTime(t);
    } catch (RuntimeException e) {
      s.error(e);
      throw e;
    } catch (Error e) {
      s.error(e);
      throw e;
    } catch (SQLRecoverableException e) {
      s.error(e);
      if (ctx != null) {
        ctx.sqlConnection.close();
      }
      throw new SqlDatabase.UnavailableException();
    } catch (SQLException e) {
      s.error(e);
      // A failure that left the alert's connection closed is reported as unavailability; any other
      // SQL error is logged and wrapped.
      if (ctx != null && ctx.sqlConnection.isClosed()) {
        throw new SqlDatabase.UnavailableException();
      }
      logger.error(e, e);
      throw new TransactionExecutionException(e);
    }
  }
}
