package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Maps a row in FCM_TRANSACTION_TYPE: the table a transaction type is stored in.
 */
public final class TransactionDefinition {
 /** transaction type, as smh_tran_type carries it. */
 public final String transaction_acronym;
 /** the transaction table; its user variables go to the table of the same name plus _VXX. */
 public final String tdr_table_name;

 private TransactionDefinition(final ResultSet rs) throws SQLException {
  transaction_acronym = SqlUtils.trimTrailing(rs,"transaction_acronym");
  tdr_table_name = SqlUtils.trimTrailing(rs,"tdr_table_name");
 }

 @Override
 public String toString() {
  return transaction_acronym+" "+tdr_table_name;
 }

 public static class Factory extends MetadataFactory<TransactionDefinition> {
  private static final
  String sql = "SELECT transaction_acronym, tdr_table_name FROM fcm_transaction_type WHERE logical_del_ind = '0' AND tdr_table_name IS NOT NULL";

  public Factory(SqlDatabase db) {
   super(new ElapsedTimeStats(getSelectStatName(db,"FCM_TRANSACTION_TYPE")));
  }

  /** By transaction type. */
  public HashMap<String,TransactionDefinition>
  getTransactionDefinitionsByName(final SqlConnection cnxn)
  throws SQLException {
   final HashMap<String,TransactionDefinition> rv = new HashMap<>();
   for (TransactionDefinition td : execute(cnxn,sql))
    rv.put(td.transaction_acronym,td);
   return rv;
  }

  @Override
  protected TransactionDefinition construct(ResultSet rs) throws SQLException {
   return new TransactionDefinition(rs);
  }
 }
}
