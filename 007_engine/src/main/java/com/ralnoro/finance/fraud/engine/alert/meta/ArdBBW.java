/*
 * Loads the active rows of FCM_ARD_BBW, which pair a queue call result id with an action code, as
 * a list sorted by id through MetadataFactory.execute and construct.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Maps a row in FCM_ARD_BBW. (Queue call result ID to action code mapping.)
 */
public final class ArdBBW {
 /** Queue call result ID. */
 public final int queue_call_result_id;
 /** Action code. */
 public final String rrr_action_code;

 private ArdBBW(final ResultSet rs) throws SQLException {
  // Reads by column position, so this depends on the SELECT listing queue_call_result_id first and
  // rrr_action_code second.
  this.queue_call_result_id = rs.getInt(1);
  assert queue_call_result_id > 0;
  // Interning makes equal action codes share one String instance across rows; a SQL NULL code
  // would make getString return null and fail here.
  this.rrr_action_code = rs.getString(2).intern();
 }

 @Override
 public String toString() {
  return queue_call_result_id+" "+rrr_action_code;
 }

 public static class Factory extends MetadataFactory<ArdBBW> {
  private static final
  String sql = "SELECT queue_call_result_id, rrr_action_code FROM fcm_ard_bbw WHERE logical_del_ind = '0' ORDER BY queue_call_result_id";

  public Factory(SqlDatabase db) {
   super(new ElapsedTimeStats(getSelectStatName(db,"FCM_ARD_BBW")));
  }

  ArrayList<ArdBBW> getArdBBWs(SqlConnection cnxn) throws SQLException {
   return execute(cnxn,sql);
  }

  @Override
  protected ArdBBW construct(ResultSet rs) throws SQLException {
   return new ArdBBW(rs);
  }
 }
}
