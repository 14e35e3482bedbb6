package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.CheckForNull;

/**
 * Maps a row in FCM_QUEUE: a queue that alerts are loaded to, with the call results it accepts.
 */
public final class QueueInfo {
 public final long queue_id;
 public final String queue_name;
 /** A lower number is a higher priority. */
 public final int queue_priority;
 /** If true, alerts stay in this queue when a rule of a higher priority queue fires. */
 public final boolean queue_sticky_ind;
 public final boolean logical_del_ind;
 private final HashMap<Integer,QueueCallResultInfo> resultsByResultId = new HashMap<>();

 private QueueInfo(final ResultSet rs) throws SQLException {
  queue_id = rs.getLong("queue_id");
  queue_name = SqlUtils.trimTrailing(rs,"queue_name");
  queue_priority = rs.getInt("queue_priority");
  queue_sticky_ind = rs.getBoolean("queue_sticky_ind");
  logical_del_ind = rs.getBoolean("logical_del_ind");
 }

 /** The call result of this queue with the given result id, or null. */
 @CheckForNull
 public QueueCallResultInfo getResultInfo(final Integer resultId) {
  return resultsByResultId.get(resultId);
 }

 @Override
 public String toString() {
  return "queue "+(logical_del_ind ? "D" : "")+queue_id+" ["+queue_name+"]";
 }

 public static final class Factory extends MetadataFactory<QueueInfo> {
  /** Deleted queues are loaded too, so alerts and rules that still refer to them find them. */
  private static final
  String sql = "SELECT queue_id, queue_name, queue_priority, queue_sticky_ind, logical_del_ind FROM fcm_queue";

  public Factory(final SqlDatabase db) {
   super(new ElapsedTimeStats(getSelectStatName(db,"FCM_QUEUE")));
  }

  /** The queues by id, each with its call results. */
  public Map<Long,QueueInfo>
  getQueuesById(final SqlConnection cnxn,final Collection<QueueCallResultInfo> results)
  throws SQLException {
   final HashMap<Long,QueueInfo> rv = new HashMap<>();
   for (QueueInfo q : execute(cnxn,sql))
    rv.put(q.queue_id,q);
   for (QueueCallResultInfo r : results) {
    final QueueInfo q = rv.get(r.queue_id);
    if (q == null)
     logger.error(r+" refers to non-existent queue_id "+r.queue_id);
    else
     q.resultsByResultId.put(r.result_id,r);
   }
   return rv;
  }

  @Override
  protected QueueInfo construct(final ResultSet rs) throws SQLException {
   return new QueueInfo(rs);
  }
 }
}
