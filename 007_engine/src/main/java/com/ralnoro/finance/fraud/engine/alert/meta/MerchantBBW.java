package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Maps a row in FCM_MERCHANT_BBW. (Queue call result ID to merchant country
 * code mapping.)
 */
public final class MerchantBBW {
 /** Queue call result ID. */
 public final long queue_call_result_id;
 /** Country code. {@code not_in_ind} determines whether this is an allowed
  * country code or a disallowed country code.
  */
 public final String hct_term_cntry_code;
 /** If true, {@code hct_term_cntry_code} is a disallowed country code. Otherwise,
  * it is an allowed country code.
  */
 public final boolean not_in_ind;

 private MerchantBBW(final ResultSet rs) throws SQLException {
  // Read as long, by column name.
  this.queue_call_result_id = rs.getLong("queue_call_result_id");
  assert queue_call_result_id > 0;
  this.hct_term_cntry_code = rs.getString("hct_term_cntry_code");
  // With assertions on, every row must carry a country code.
  assert hct_term_cntry_code != null;
  this.not_in_ind = rs.getBoolean("not_in_ind");
 }

 @Override public String
 toString() {
  return not_in_ind+" "+queue_call_result_id
   +" "+hct_term_cntry_code;
 }

 public static final class
 Factory
  extends MetadataFactory<MerchantBBW> {
  /**
   * Rows for one queue_call_result_id are adjacent, ordered by not_in_ind and then country code.
   */
  private static final
  String sql = "SELECT queue_call_result_id, not_in_ind, hct_term_cntry_code"
   +" FROM fcm_merchant_bbw"
   +" WHERE logical_del_ind = '0'"
   +" ORDER BY queue_call_result_id, not_in_ind, hct_term_cntry_code";

  public
  Factory(final SqlDatabase db) {
   super(new ElapsedTimeStats(getSelectStatName(db,"FCM_MERCHANT_BBW")));
  }

  public ArrayList<MerchantBBW>
  getMerchantBBWs(SqlConnection cnxn)
  throws SQLException {
   return execute(cnxn,sql);
  }

  @Override
  protected MerchantBBW
  construct(ResultSet rs)
  throws SQLException {
   return new MerchantBBW(rs);
  }
 }
}
