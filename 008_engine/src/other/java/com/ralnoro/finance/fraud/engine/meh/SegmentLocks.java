/*
 * Makes transactions that work on the same segment key wait for each other, using one lock map per
 * table and segment slot. Maps are built only for the segment types enabled in Config. lock
 * returns null when a slot has no map or the segment has no key value. Otherwise LockMap.lock
 * either publishes a new SegmentLock for the key or joins the existing one, waiting up to that
 * segment type's timeout. Each map also keeps wait-time statistics and a bounded sample of
 * contended keys, and accept passes these to a stat visitor.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.jmx.StringStat;
import com.ralnoro.finance.fraud.engine.client.utils.AbstractStat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

public class SegmentLocks implements Stat.Visitable {
  static final Logger logger = Logger.getLogger(SegmentLocks.class);

  /**
   * Indexed [table index][segment index]; a null entry means the slot has no locking.
   */
  public final LockMap[][] keyLocks;
  private final Config config;

  public static final class LockMap {
    private final ConcurrentHashMap<SegmentLock, SegmentLock> map;
    final ContentiousKeyStats contentiousKeyStats;

    LockMap(ServerContext ctx, MEHDatabase db, SegmentLockConfig lc, SegmentType type) {
      int threadLmt = ctx.ose.config.threadMaximumPoolSize;
      // Initial capacity and concurrency level follow the thread pool maximum, and the 0.2 load
      // factor sizes the table so that many entries fill about a fifth of it: 50 threads give 256
      // bins.
      map = new ConcurrentHashMap<>(threadLmt, 0.2f, threadLmt);

      String nm = db.schema + ".Fetch.LocalLock." + type;
      contentiousKeyStats = new ContentiousKeyStats(nm, lc.contentiousKeySampleSize);
    }

    public SegmentLock remove(SegmentLock key) {
      return map.remove(key);
    }


    public SegmentLock lock(MEHSegment seg, ServerTransaction txn, long timeoutNanos)
            throws InterruptedException, TimeoutException {
      // A new lock starts with one reference, held by this transaction.
      SegmentLock lock = new SegmentLock(txn, seg);
      assert lock.getReferenceCount() == 1;
      boolean trace = logger.isTraceEnabled();

      for (; ; ) {
        // If no lock for this key is present, the new one goes in and the caller owns it outright.
        SegmentLock existing = map.putIfAbsent(lock, lock);
        if (existing == null) {
          if (trace) logger.trace(seg + " added    " + lock);
          return lock;
        } else if (existing.lock(txn, timeoutNanos, seg, contentiousKeyStats)) {
          if (trace) {
            int refs = existing.getReferenceCount();
            logger.trace(seg + " locked   " + existing + " refs=" + refs);
          }
          return existing;
        }

        // else this existing key was just purged so retry and add our key
        if (trace) logger.trace(seg + " found purged " + existing);
      }
    }

  }

  public static final class ContentiousKeySampleStat extends AbstractStat {
    /**
     * The loader returns its argument, so getUnchecked only inserts the key, and the cache works
     * as a size-bounded set of recently seen contended keys.
     */
    private final static CacheLoader<Key, Key> cacheLoader = new CacheLoader<Key, Key>() {
      public Key load(Key key) throws Exception {
        return key;
      }
    };

    private final LoadingCache<Key, Key> contentiousKeys;

    ContentiousKeySampleStat(String name, int limit) {
      // A limit of zero or below passes false as the base stat's enabled flag.
      super(name, limit > 0, false);
      this.contentiousKeys = CacheBuilder.newBuilder().maximumSize(limit).build(cacheLoader);
    }

    public void reset() {
      contentiousKeys.invalidateAll();
    }

    public void add(Key s) {
      // Adding an equal key again keeps a single entry.
      if (enabled) contentiousKeys.getUnchecked(s);
    }

    public StringStat toJMX() {
      String vals = "";
      if (enabled) {
        Set<Key> set = contentiousKeys.asMap().keySet();
        // Capacity assumes about 110 characters per key; the trailing ", " is cut after the loop,
        // and an empty sample gives an empty string.
        StringBuilder sb = new StringBuilder(set.size() * 110);
        for (Key key : set) {
          sb.append(key).append(", ");
        }
        if (sb.length() > 0) {
          sb.setLength(sb.length() - 2);
        }
        vals = sb.toString();
      }
      return new StringStat(name, enabled, vals);
    }

    public boolean isEmpty() {
      return contentiousKeys.size() == 0;
    }
  }

  public static final class ContentiousKeyStats implements Stat.Visitable {
    final ElapsedTimeStats elapsedTimeStats;
    final ContentiousKeySampleStat sampleKeysStat;

    ContentiousKeyStats(String name, int sampleLimit) {
      elapsedTimeStats = new ElapsedTimeStats(name + " Wait");
      sampleKeysStat = new ContentiousKeySampleStat(name + " Contentious Key Sample", sampleLimit);
    }

    public void accept(Stat.Visitor visitor) {
      visitor.visit(elapsedTimeStats);
      visitor.visit(sampleKeysStat);
    }
  }

  public SegmentLocks(MEHDatabase db, Config config, ServerContext ctx) {
    this.config = config;
    this.keyLocks = constructKeyLocks(db, config, ctx);
  }

  private static LockMap[][] constructKeyLocks(MEHDatabase db, Config config, ServerContext ctx) {
    LockMap[][] locks = new LockMap[db.tables.length][];
    for (int t = 0; t < locks.length; t++) {
      locks[t] = new LockMap[db.tables[t].segmentLimit];
    }
    // Each enabled type maps to its table and segment slot; a type whose segment index is beyond
    // the table's segment limit gets no map.
    for (Map.Entry<SegmentType, SegmentLockConfig> e : config.getSegmentLockConfigs().entrySet()) {
      SegmentType type = e.getKey();
      int t = db.getTable(MEH.tableType(type)).index;
      int s = MEH.segmentIndex(type);
      if (s < locks[t].length) {
        locks[t][s] = new LockMap(ctx, db, e.getValue(), type);
      }
    }
    return locks;
  }

  public static class Config extends SegmentLockConfig {
    /**
     * Indexed by SegmentType ordinal; size counts the non-null entries.
     */
    private final SegmentLockConfig[] configBySegmentType = new SegmentLockConfig[SegmentType.SEGMENT_TYPE_COUNT];
    private int size;

    @CheckForNull
    SegmentLockConfig getSegmentLockConfig(SegmentType type) {
      return configBySegmentType[type.ordinal()];
    }

    public boolean contains(SegmentType type) {
      return configBySegmentType[type.ordinal()] != null;
    }

    public boolean isEmpty() {
      return size == 0;
    }

    public void setEnabled(boolean b) {
      // true passes a pattern for V or Z followed by two digits; false passes an empty regex.
      setEnabledSegmentsRegex(b ? "[VZ]\\d\\d" : "");
    }

    public void setEnabledSegmentsRegex(String regex) {
      // Replaces the whole selection: every entry is cleared first, then each parsed type gets a
      // new SegmentLockConfig built from this Config.
      Arrays.fill(configBySegmentType, null);
      size = 0;
      for (SegmentType seg : SegmentType.parseSegmentList(regex)) {
        configBySegmentType[seg.ordinal()] = new SegmentLockConfig(this);
        ++size;
      }
    }

    public Map<SegmentType,SegmentLockConfig> getSegmentLockConfigs() {
      // Builds a new map on each call, in the enum's natural order, holding only enabled types.
      TreeMap<SegmentType, SegmentLockConfig> sorted = new TreeMap<>();
      for (SegmentType type : SegmentType.values()) {
        SegmentLockConfig slc = configBySegmentType[type.ordinal()];
        if(slc != null) {
          sorted.put(type, slc);
        }
      }
      return sorted;
    }

    public void remove(SegmentType seg) {
      // size drops only when an entry was present, so removing an absent type changes nothing.
      if (configBySegmentType[seg.ordinal()] != null) {
        configBySegmentType[seg.ordinal()] = null;
        --size;
      }
    }
  }

  public static class Key implements Comparable<Key> {
    public final char partition;
    public final String key;
    public final char multiOrg;

    public Key(ServerTransaction txn, MEHSegment seg) {
      // The char casts keep only the low 16 bits of the multiorg id and of the hash column value.
      multiOrg = (char) txn.getTenantMultiOrg().id;
      key = seg.getKeyFieldValue(txn);
      assert !key.trim().isEmpty();
      partition = (char) seg.table.computeHashColumnValue(key);
    }

    public String toString() {
      return "[" + (int) multiOrg + '|' + key.trim() + ']';
    }

    /**
     * Binds segment index, key, multiorg and partition in that order from param on, and returns
     * the next free index: param 3 fills 3 to 6 and returns 7.
     */
    public int setWhereParameters(PreparedStatement ps, int param, String segmentIndex)
            throws SQLException {
      int p = param;
      ps.setString(p++, segmentIndex);
      ps.setString(p++, key);
      ps.setInt(p++, multiOrg);
      ps.setInt(p++, partition);
      return p;
    }

    @Override
    public final int hashCode() {
      // Mixes the same three fields that equals compares, so equal keys hash alike.
      int hash = 31 + partition;
      hash = hash * 31 + multiOrg;
      hash = hash * 31 + key.hashCode();
      return hash;
    }

    @Override
    public final boolean equals(Object o) {
      if (o == this) return true;
      Key that = (Key) o;
      return partition == that.partition && multiOrg == that.multiOrg && this.key.equals(that.key);
    }

    @Override
    public final int compareTo(Key o) {
      // use identity hash to order keys
      int thisId = System.identityHashCode(this);
      // The order depends on object identity, not on field values, and stays fixed for each
      // object's lifetime.
      int otherId = System.identityHashCode(o);
      return Utils.compare(thisId, otherId);
    }

  }

  public void accept(Stat.Visitor visitor) {
    for (LockMap[] segmentLocks : keyLocks) {
      for (LockMap segmentLock : segmentLocks) {
        // Only slots that have a lock map contribute statistics.
        if (segmentLock != null) {
          segmentLock.contentiousKeyStats.accept(visitor);
        }
      }
    }
  }

  /**
   * Locks the segment's key if locking is configured for the segment and the segment has a key value;
   * otherwise returns null.
   */
  @CheckForNull
  public SegmentLock lock(MEHSegment seg, ServerTransaction txn)
          throws InterruptedException, TimeoutException {
    int t = seg.table.index;
    int s = seg.index;

    LockMap map = keyLocks[t][s];
    if (map == null) return null;

    if (!seg.hasKeyValue(txn)) return null;

    // The wait limit comes from this segment type's own lock config.
    return map.lock(seg, txn, config.getSegmentLockConfig(seg.type).waitTimeoutNanos);
  }

}
