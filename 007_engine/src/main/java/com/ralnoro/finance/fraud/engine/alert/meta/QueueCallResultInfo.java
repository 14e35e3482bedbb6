package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.alert.Alert;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.annotation.CheckForNull;

/**
 * Maps a row in FCM_QUEUE_CALL_RESULT: a call result a queue accepts, with the transactions that
 * must still be watched (BBW) after an alert got that result.
 */
public final class QueueCallResultInfo {
 public final int queue_call_result_id;
 public final long queue_id;
 public final Integer result_id;
 /** The type of the call result; Unconfirmed when the result id is unknown. */
 public CallResult.ResultType resultType = CallResult.ResultType.Unconfirmed;
 private final ArrayList<Criterion> bbw = new ArrayList<>();

 private QueueCallResultInfo(final ResultSet rs) throws SQLException {
  queue_call_result_id = rs.getInt("queue_call_result_id");
  queue_id = rs.getLong("queue_id");
  result_id = rs.getInt("result_id");
 }

 /**
  * Whether the transaction is one that still has to be watched: its action code or POS is
  * listed, or its merchant country or MCC is listed as in, or is absent from a list of those not
  * in.
  */
 public boolean bbw(final ServerTransaction txn,final Alert alert) {
  for (Criterion c : bbw)
   if (c.matches(txn))
    return true;
  return false;
 }

 @Override
 public String toString() {
  return "queue call result "+queue_call_result_id+" (queue_id "+queue_id+", result_id "+result_id+")";
 }

 /** The values of one transaction field that a BBW table lists for a call result. */
 private static final class Criterion {
  final Field field;
  final boolean notIn;
  final HashSet<String> values = new HashSet<>();

  Criterion(final Field field,final boolean notIn) {
   this.field = field;
   this.notIn = notIn;
  }

  boolean matches(final ServerTransaction txn) {
   if (field.isMissing(txn))
    return false;
   final StringBuilder sb = txn.context.getStringBuilder();
   field.decodeTrim(txn,sb);
   return values.contains(sb.toString()) != notIn;
  }
 }

 public static final class Factory extends MetadataFactory<QueueCallResultInfo> {
  private static final
  String sql = "SELECT queue_call_result_id, queue_id, result_id FROM fcm_queue_call_result WHERE logical_del_ind = '0'";

  private final ArdBBW.Factory ardFactory;
  private final MerchantBBW.Factory merchantFactory;
  private final PosBBW.Factory posFactory;
  private final SicBBW.Factory sicFactory;

  public Factory(final SqlDatabase db) {
   super(new ElapsedTimeStats(getSelectStatName(db,"FCM_QUEUE_CALL_RESULT")));
   ardFactory = new ArdBBW.Factory(db);
   merchantFactory = new MerchantBBW.Factory(db);
   posFactory = new PosBBW.Factory(db);
   sicFactory = new SicBBW.Factory(db);
  }

  /**
   * The queue call results with their result types and BBW lists. A list on a field the message
   * API lacks is left out.
   */
  public ArrayList<QueueCallResultInfo>
  getQueueCallResults(final SqlConnection cnxn,final MessageAPIEncoding apie,final Map<Integer,CallResult> callResults)
  throws SQLException {
   final ArrayList<QueueCallResultInfo> rv = execute(cnxn,sql);
   final HashMap<Integer,QueueCallResultInfo> byId = new HashMap<>();
   for (QueueCallResultInfo r : rv) {
    final CallResult cr = callResults.get(r.result_id);
    if (cr == null)
     logger.error(r+" refers to non-existent result_id "+r.result_id);
    else
     r.resultType = cr.result_type;
    byId.put(r.queue_call_result_id,r);
   }
   final MessageAPI api = apie.api;
   final Field actionCode = api.findField("rrr_action_code");
   for (ArdBBW b : ardFactory.getArdBBWs(cnxn))
    add(byId,b.queue_call_result_id,actionCode,false,b.rrr_action_code);
   final Field pos = api.findField("ucm_pos");
   for (PosBBW b : posFactory.getPosBBWs(cnxn))
    add(byId,b.queue_call_result_id,pos,false,b.ucm_pos);
   final Field country = api.findField("hct_term_cntry_code");
   for (MerchantBBW b : merchantFactory.getMerchantBBWs(cnxn))
    add(byId,(int)b.queue_call_result_id,country,b.not_in_ind,b.hct_term_cntry_code);
   final Field mcc = api.findField("hct_mer_mcc");
   for (SicBBW b : sicFactory.getSicBBWs(cnxn))
    add(byId,b.queue_call_result_id,mcc,b.not_in_ind,b.hct_mer_mcc);
   return rv;
  }

  private void add(final Map<Integer,QueueCallResultInfo> byId,final int id,@CheckForNull final Field field,
    final boolean notIn,final String value) {
   final QueueCallResultInfo r = byId.get(id);
   if (r == null || field == null) {
    logger.warn("BBW value "+value+" of queue_call_result_id "+id+" ignored: "+(r == null ? "no such queue call result" : "the message API has no field for it"));
    return;
   }
   Criterion c = null;
   for (Criterion x : r.bbw)
    if (x.field == field && x.notIn == notIn)
     c = x;
   if (c == null) {
    c = new Criterion(field,notIn);
    r.bbw.add(c);
   }
   c.values.add(value.trim());
  }

  @Override
  protected QueueCallResultInfo construct(final ResultSet rs) throws SQLException {
   return new QueueCallResultInfo(rs);
  }
 }
}
