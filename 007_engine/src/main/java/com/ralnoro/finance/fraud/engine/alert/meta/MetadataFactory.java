package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Retrieves metadata from database tables.
 * @param <T> the type of metadata retrieved by the subclass.
 */
public abstract
class MetadataFactory<T>
 implements Stat.Visitable {
 protected final Logger logger;
 protected final ElapsedTimeStats stats;
 /**
  * Sizing hint shared by later loads. It only grows, never shrinks, and volatile makes a new size
  * visible to other threads.
  */
 protected volatile int loadListInitialSize = 100;

 protected static String
 getSelectStatName(final SqlDatabase db,final String tableNm) {
  return db.getDefaultSchema()+"."+tableNm+" Select";
 }

 /**
  * <p>Sole constructor. The logger is named after the enclosing class of the
  * subclass.</p>
  * @param stats timing stats.
  */
 public
 MetadataFactory(final ElapsedTimeStats stats) {
  this.stats = stats;
  // Subclasses are nested Factory classes, so the logger is named after the metadata class, such
  // as AlertType. A top-level subclass has no enclosing class, and getEnclosingClass returns null.
  this.logger = Logger.getLogger(getClass().getEnclosingClass());
 }

 /**
  * Executes the given SQL statement.
  * @param cnxn database connection.
  * @param sql SQL to execute.
  * @return the metadata objects constructed by the subclass. To simplify
  * the implementation of subclasses, this does not return null.
  * @throws SQLException if an error occurs.
  */
 protected final ArrayList<T>
 execute(final SqlConnection cnxn,final String sql)
 throws SQLException { return execute(cnxn,sql,stats); }

 /** Iterates over the result set, creating objects from each row in the
  * result set.
  * @param rs the results of executing a SELECT statement.
  * @return an object for each row in |rs|.
  * @throws SQLException if an error occurs.
  */
 protected final ArrayList<T>
 load(final ResultSet rs)
 throws SQLException {
  final ArrayList<T> rv = new ArrayList<>(loadListInitialSize);
  final boolean trace = logger.isTraceEnabled();

  while (rs.next()) {
   final T md = construct(rs);
   // A subclass may return null from construct to skip a row; skipped rows are not counted in the
   // size hint.
   if (md != null) {
    if (trace)
     logger.trace(md);
    rv.add(md);
   }
  }
  // A load of 200 rows with a hint of 100 raises the next hint to 300.
  if (loadListInitialSize < rv.size())
   loadListInitialSize = (int)(rv.size()*1.5);
  return rv;
 }

 /** Executes the given SQL statement.
  * @param ps PreparedStatement to execute.
  * @param stats receives timing stats.
  * @return the metadata objects constructed from the rows retrieved.
  * @throws SQLException on error.
  */
 protected final ArrayList<T>
 execute(final PreparedStatement ps,final ElapsedTimeStats stats)
 throws SQLException {
  // Elapsed time is recorded only on success. Any failure, including one from construct, is
  // counted through stats.error and then rethrown unchanged.
  long t0 = stats.nanoTime();
  try {
   ps.execute();
   // Only the first result set of the statement is read.
   try (ResultSet rs = ps.getResultSet()) {
    final ArrayList<T> rv = load(rs);
    stats.addElapsedTime(t0);
    return rv;
   }
  } catch (RuntimeException|Error|SQLException e) {
   stats.error(e);
   throw e;
  }
 }

 /**
  * <p>Executes a metadata query.</p>
  * @param cnxn a database connection.
  * @param sql the SQL for the query.
  * @param stats timing information is added to {@code stats}.
  * @return a list of {@code T} objects in {@code rs}.
  */
 protected final ArrayList<T>
 execute(final SqlConnection cnxn,
   final String sql,
   final ElapsedTimeStats stats)
 throws SQLException {
  if (logger.isDebugEnabled())
   logger.debug(sql);
  long t0 = stats.nanoTime();
  // A new statement is created per call and closed in finally, after the result set has been
  // closed.
  final Statement stmt = cnxn.connection.createStatement();

  try (ResultSet rs = stmt.executeQuery(sql)) {
   final ArrayList<T> rv = load(rs);
   stats.addElapsedTime(t0);
   // Logged at info on every load, unlike the SQL text, which is logged only at debug.
   logger.info(rv.size()+" rows retrieved");
   return rv;
  } catch (RuntimeException|Error|SQLException e) {
    stats.error(e);
    throw e;
  } finally {
   SqlUtils.close(stmt,logger);
  }
 }

 /**
  * Constructs an object from a row in a result set. Subclasses manage the
  * result set; no attempt is made to read more than one row.
  * @param rs result set.
  * @return the object constructed from the current row in rs.
  * @throws SQLException if rs throws an exception.
  */
 protected abstract T construct(ResultSet rs) throws SQLException;

 @Override
 public void
 accept(final Stat.Visitor visitor) {
  visitor.visit(stats);
 }

 /** Sets a numeric value as an int; null is set as NUMERIC. */
 public static void
 setNumeric(final PreparedStatement ps,final int index,final Number val)
 throws SQLException {
  // intValue truncates, so 2.9 binds as 2.
  if (val == null)
   ps.setNull(index,Types.NUMERIC);
  else
   ps.setInt(index,val.intValue());
 }

 /** Sets an int. */
 public static void
 setInt(final PreparedStatement ps,final int index,final Number val)
 throws SQLException {
  // Same binding as setNumeric except that null is typed INTEGER.
  if (val == null)
   ps.setNull(index,Types.INTEGER);
  else
   ps.setInt(index,val.intValue());
 }

 /** Sets a timestamp. */
 public static void
 setTimestamp(final PreparedStatement ps,final int index,final Timestamp val)
 throws SQLException {
  if (val == null)
   ps.setNull(index,Types.TIMESTAMP);
  else
   ps.setTimestamp(index,val);
 }

 /** Sets an amount; null is set as DECIMAL. */
 public static void
 setDouble(final PreparedStatement ps,final int index,final Double val)
 throws SQLException {
  if (val == null)
   ps.setNull(index,Types.DECIMAL);
  else
   ps.setDouble(index,val);
 }

 /** Sets a long. */
 public static void
 setLong(final PreparedStatement ps,final int index,final Long val)
 throws SQLException {
  if (val == null)
   ps.setNull(index,Types.BIGINT);
  else
   ps.setLong(index,val);
 }
}
