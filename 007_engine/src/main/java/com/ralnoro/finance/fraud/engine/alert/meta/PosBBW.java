/*
 * Loads the active rows of FCM_POS_BBW, which pair a queue call result id with a UCM POS code, as
 * a list sorted by id through MetadataFactory.execute and construct.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/** Maps a row in FCM_POS_BBW. (Queue call result to UCM POS code mapping.) */
public final class PosBBW {
 /** Queue call result ID. */
 public final int queue_call_result_id;
 /** UCM POS code. */
 public final String ucm_pos;

 private PosBBW(final ResultSet rs) throws SQLException {
  // Reads by column position, so this depends on the SELECT listing queue_call_result_id first and
  // ucm_pos second.
  this.queue_call_result_id = rs.getInt(1);
  assert queue_call_result_id > 0;
  // Interning makes repeated POS codes share one String instance; a SQL NULL code would make
  // getString return null and fail here.
  this.ucm_pos = rs.getString(2).intern();
 }

 @Override
 public String toString() {
  return queue_call_result_id+" "+ucm_pos;
 }

 public static final class Factory extends MetadataFactory<PosBBW> {
  /**
   * Only rows with logical_del_ind '0' are loaded, in ascending id order.
   */
  private static final
  String sql = "SELECT queue_call_result_id, ucm_pos FROM fcm_pos_bbw WHERE logical_del_ind = '0' ORDER BY queue_call_result_id";

  public Factory(SqlDatabase db) {
   super(new ElapsedTimeStats(getSelectStatName(db,"FCM_POS_BBW")));
  }

  public ArrayList<PosBBW>
  getPosBBWs(final SqlConnection cnxn) throws SQLException {
   return execute(cnxn,sql);
  }

  @Override
  protected PosBBW construct(final ResultSet rs) throws SQLException {
   return new PosBBW(rs);
  }
 }
}
