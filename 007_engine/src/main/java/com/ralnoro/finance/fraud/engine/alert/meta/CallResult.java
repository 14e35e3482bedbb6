/*
 * Loads the rows of FCM_CALL_RESULT and indexes them by result id. Each row becomes a CallResult,
 * and its text result type code is turned into a ResultType. getCallResultsByResultId builds the
 * map from the list that MetadataFactory.execute returns. Logically deleted rows are kept and
 * flagged instead of being filtered out.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a row in FCM_CALL_RESULT.
 */
public final class CallResult {
 /** result ID value. */
 public final Integer result_id;
 /** result type. */
 public final ResultType result_type;
 /** result name. */
 public final String result_name;
 /** logical delete indicator. */
 public final boolean logical_del_ind;

 private CallResult(final ResultSet rs) throws SQLException {
  result_id = SqlUtils.integerOrNull(rs,"result_id");
  assert result_id != null;
  result_name = SqlUtils.trimTrailing(rs,"result_name");
  String s = SqlUtils.trimTrailing(rs,"result_type");
  // Any code other than RISK, OK or UNCONF becomes Unconfirmed, so an unexpected value in the
  // table does not stop loading.
  result_type = ResultType.valueForSQL(s);

  logical_del_ind = rs.getBoolean("logical_del_ind");
 }

 @Override
 public String toString() {
  StringBuilder sb = new StringBuilder();
  sb.append("call result ");
  // A deleted row is marked with D before its id; for example, deleted id 7 named "Busy" prints as
  // "call result D7 [Busy]".
  if (logical_del_ind)
   sb.append("D");
  sb.append(result_id);
  sb.append(" [").append(result_name).append("]");
  return sb.toString();
 }

 /** What a call found out, by its FCM_CALL_RESULT.RESULT_TYPE code. */
 public enum ResultType {
  ConfirmedRisk("RISK"), ConfirmedOK("OK"), Unconfirmed("UNCONF");

  public final String sql;

  ResultType(final String sql) {
   this.sql = sql;
  }

  /** The type of a code; a missing or unknown code is Unconfirmed. */
  public static ResultType valueForSQL(final String s) {
   // Linear scan over the three constants; a null code matches none of them and falls through to
   // Unconfirmed.
   for (ResultType t : values())
    if (t.sql.equals(s))
     return t;
   return Unconfirmed;
  }
 }

 public static class Factory extends MetadataFactory<CallResult> {
  /**
   * Has no WHERE clause, so deleted rows are returned too and carry logical_del_ind = true.
   */
  private static final
  String sql = "SELECT result_id, logical_del_ind, result_type, result_name FROM fcm_call_result";

  public Factory(SqlDatabase db) {
   super(new ElapsedTimeStats(getSelectStatName(db,"FCM_CALL_RESULT")));
  }

  public Map<Integer,CallResult>
  getCallResultsByResultId(final SqlConnection cnxn)
  throws SQLException {
   final HashMap<Integer,CallResult> rv = new HashMap<>();
   for (CallResult cr : execute(cnxn,sql)) {
    // A duplicate result_id replaces the earlier entry in the map; the assertion reports it only
    // when assertions are enabled.
    final CallResult prev = rv.put(cr.result_id,cr);
    assert prev == null : cr.result_id;
   }
   return rv;
  }

  @Override
  protected CallResult construct(ResultSet rs) throws SQLException {
   return new CallResult(rs);
  }
 }
}
