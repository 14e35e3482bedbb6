/*
 * Saves and loads the per-segment data of a transaction in a Redis store, one entry per segment. A
 * Connection turns each segment into a binary key (table type, segment index, tenant multi-org id,
 * key field bytes) and a value (format byte 2, version, payload), either of which can be deflated
 * through a Codec. fetch and store count the segments concerned and pick the pipelined or the
 * one-request-at-a-time path; every path retries and then calls disable. disable sets a shared
 * reason string and schedules a once-a-second probe that clears it again when a set/get round trip
 * succeeds.
 */
package com.ralnoro.finance.fraud.engine.meh.redis;

import com.google.common.base.Throwables;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.utils.FastList;
import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;
import com.ralnoro.finance.fraud.engine.meh.MEH;
import com.ralnoro.finance.fraud.engine.meh.MEHConfig;
import com.ralnoro.finance.fraud.engine.meh.MEHConnectException;
import com.ralnoro.finance.fraud.engine.meh.MEHConnection;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meh.TableStats;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.Bytes;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

public class RedisMEH extends MEH<MEHConnection, MEHConfig> {

  /**
   * Growable scratch array: only the first size bytes are valid; buf() returns a trimmed copy of
   * them.
   */
  static class Buffer {
    byte[] buf = new byte[0];
    int size;

    byte[] buf() {
      return Arrays.copyOf(buf, size);
    }

    /**
     * Never shrinks, and keeps the first size bytes when it grows; callers must use the returned
     * array or re-read buf, because the old array is dropped.
     */
    byte[] ensureCapacity(int len) {
      if (buf.length < len) {
        byte[] b = new byte[len];
        System.arraycopy(buf, 0, b, 0, size);
        buf = b;
      }
      return buf;
    }

  }

  /**
   * Holds one Deflater and one Inflater that are reused across calls and reset at the start of
   * each one, so a Codec must not be shared by concurrent callers.
   */
  static class Codec {
    final boolean enabled;
    private final Inflater decoder;
    private final Deflater encoder;

    Codec(FlaterConfig config) {
      this.encoder = new Deflater(config.encodeLevel, config.noWrap);
      this.encoder.setStrategy(config.encodeStrategy);
      this.decoder = new Inflater(config.noWrap);
      this.enabled = config.enabled;
    }

    /**
     * Leaves the inflated bytes in work.buf[0..work.size). Each time the output fills, capacity
     * grows by half plus one, so an empty buffer grows 0, 1, 2, 4, 7, 11; the +1 is what lets a
     * zero-length buffer grow at all.
     */
    void decode(byte[] b, Buffer work) throws DataFormatException {
      assert enabled;
      this.decoder.reset();
      // nowrap inflation needs an extra trailing dummy byte
      this.decoder.setInput(Arrays.copyOf(b, b.length + 1));
      byte[] buf;
      for (work.size = 0;;) {
        buf = work.buf;
        work.size += this.decoder.inflate(buf, work.size, buf.length - work.size);
        if (this.decoder.finished())
          break;
        // The inflater wants more input while output room is left, so the compressed stream ended
        // before its end marker.
        if (this.decoder.needsInput() && work.size < buf.length)
          throw new DataFormatException("incomplete compressed value");
        work.ensureCapacity(buf.length + (buf.length >> 1) + 1);
      }
    }

    /**
     * With compression off this just returns a copy of buf's valid bytes. Otherwise work starts at
     * the input size and grows by half until the deflater reports finished. The returned array is
     * a trimmed copy, so work can be reused on the next call.
     */
    byte[] encode(Buffer buf, Buffer work) {
      if (this.enabled) {
        this.encoder.reset();
        this.encoder.setInput(buf.buf, 0, buf.size);
        this.encoder.finish();
        work.ensureCapacity(buf.size);
        for (work.size = 0;;) {
          work.size += this.encoder.deflate(work.buf, work.size, work.buf.length - work.size, Deflater.FULL_FLUSH);
          if (this.encoder.finished())
            break;
          work.ensureCapacity(work.buf.length + (work.buf.length >> 1));
        }
        return Arrays.copyOf(work.buf, work.size);
      }
      else {
        return buf.buf();
      }
    }
  }

  /**
   * Per-connection state: buffer1 holds the plain key or value being built, and buffer2 receives
   * codec output. Both are overwritten by every encode or decode call, so results that live in
   * them must be used before the next call.
   */
  private class Connection extends MEHConnection {
    protected final Buffer buffer1 = new Buffer();
    protected final Buffer buffer2 = new Buffer();

    protected final Codec keyCodec = new Codec(keyDeflaterConfig);
    protected final Codec valCodec = new Codec(valDeflaterConfig);

    /**
     * Cache of encoded keys indexed by table index, then segment index. It is filled during fetch,
     * reused by store for the same transaction, and emptied by release.
     */
    protected final byte[][][] keys = new byte[database.tables.length][][];
    private final FastList<Object> futures = new FastList<Object>(new Object[10]);

    Connection() {
      super();
      for (int t = 0, count = this.keys.length; t < count; t++) {
        // Rows are sized by segmentLimit, so a segment's index must be below its table's limit.
        this.keys[t] = new byte[database.tables[t].segmentLimit][];

      }
    }

    /**
     * Round-trip probe: writes "pong" under "ping" and reads it back. A mismatch throws with the
     * returned text, and a connect failure goes through disable, which always throws.
     */
    void test() {
      try (Redis.SynchronousConnection c = redis.synchronousConnect()) {
        byte[] ping = "ping".getBytes();
        byte[] pong = "pong".getBytes();
        c.set(ping, pong);
        byte[] rv;
        if (!Arrays.equals(pong, rv = (byte[])c.get(ping))) {
          throw new RuntimeException(new String(rv));
        }
      }
      catch (Redis.ConnectException e) {
        throw disable(e);
      }

    }

    /**
     * A null value means the key is absent, and the segment is left as it was. A value that fails
     * to decompress is logged with its hex key and also skipped.
     */
    protected void decodeVal(ServerTransaction txn, MEHSegment seg, final byte[] val) {
      if (val == null)
        return;
      byte[] decodedVal = val;
      int len = val.length;
      if (valCodec.enabled) {
        try {
          valCodec.decode(val, this.buffer2);
          // decodedVal now aliases buffer2, so nothing below may encode through buffer2 before the
          // copy into the segment.
          decodedVal = this.buffer2.buf;
          len = this.buffer2.size;
        }
        catch (DataFormatException e) {
          byte[] key = encodeKey(seg, txn);
          logger.error(e + " for key " + print(key));
          return;
        }
      }

      byte[] buf = txn.getSegment(seg.type);
      byte version = decodedVal[0];
      // Format byte 2 is the only layout this code reads or writes (see encodeVal).
      if (version != 2)
        throw new AssertionError("The Redis MEH has incompatible values, use flushall.");
      int i, payloadLen;
      // V tables store the version as a 4-byte int, so the payload starts at offset 5. Other
      // tables copy the fixed-length version field, so a 6-byte field puts the payload at 7. For
      // example, 25 decoded bytes in a V table leave a 20-byte payload.
      if (seg.table.type == MEHTable.Type.V) {
        int v = Bytes.getInt(decodedVal, 1);
        seg.versionField.setLong(txn, v);
        i = 5;
      }
      else {
        Field f = seg.versionField;
        f.setByteArray(txn, decodedVal, 1);
        i = 1 + f.length;
      }
      payloadLen = len - i;

      int availLen = buf.length - seg.headerLength;
      if (availLen < payloadLen) {
        // Z segments are reallocated with room for the whole payload and their variable length
        // field is updated. Other types keep their fixed array, and the payload is cut to the room
        // after the header.
        if (seg.table.type == MEHTable.Type.Z) {
          byte[] n = new byte[seg.headerLength + payloadLen];
          System.arraycopy(buf, 0, n, 0, seg.headerLength);
          txn.addSegment(seg.type, n);
          buf = n;
          seg.variableDataLengthField.setLong(txn, payloadLen);
        }
        else {
          logger.warn(seg.type + " content length (" + payloadLen + ") exceeds limit (" + availLen + "). The data is likely not compatible.");
          payloadLen = availLen;
        }
      }
      System.arraycopy(decodedVal, i, buf, seg.headerLength, payloadLen);
      if (seg.table.type == MEHTable.Type.Z) {
        seg.contentLengthField.setLong(txn, payloadLen);
      }
    }

    /**
     * Returns the cached key when present; otherwise it builds the key in buffer1 and encodes it
     * via buffer2, which clobbers both buffers.
     */
    protected byte[] encodeKey(MEHSegment seg, ServerTransaction txn) {
      byte[] rv = this.keys[seg.table.index][seg.index];
      if (rv == null) {
        encodeKey0(seg, txn);
        rv = keyCodec.encode(this.buffer1, this.buffer2);
        this.keys[seg.table.index][seg.index] = rv;
      }
      return rv;
    }

    /**
     * Key layout: byte 0 is the first letter of the table type name, byte 1 is the segment index
     * (low 8 bits), bytes 2-3 are the multi-org id big-endian, and the key field bytes follow. An
     * id of 0x0102 gives bytes 0x01 0x02, and any id of 65536 or more is rejected.
     */
    void encodeKey0(MEHSegment seg, ServerTransaction txn) {
      Field keyField = seg.mehKeyField;
      int keyLen = 4 + keyField.length;
      byte[] buf = this.buffer1.ensureCapacity(keyLen);
      buf[0] = (byte)seg.table.type.name().charAt(0);
      buf[1] = (byte)seg.index;
      int multiOrgId = txn.getTenantMultiOrg().id;
      if ((multiOrgId >> 16) != 0)
        throw new ConfigurationException(txn.getTenantMultiOrg());
      buf[2] = (byte)(multiOrgId >> 8);
      buf[3] = (byte)(multiOrgId);
      keyField.getByteArray(txn, buf, 4);
      if (trimKey) {
        // a trimmed key ends at its last non-blank byte, as MigrateToRedis writes it
        while (keyLen > 4 && !txn.getEncoding().isNonWhite(buf[keyLen - 1])) keyLen--;
      }
      this.buffer1.size = keyLen;
    }

    /**
     * Builds the inverse of the layout decodeVal reads. The first capacity covers the format byte
     * plus the larger of 4 and the version field length, so either version form fits.
     */
    protected byte[] encodeVal(MEHSegment seg, ServerTransaction txn) {
      this.buffer1.ensureCapacity(1 + Math.max(Integer.BYTES, seg.versionField.length));
      this.buffer1.buf[0] = 2;
      this.buffer1.size = 1;
      if (seg.table.type == MEHTable.Type.V) {
        Bytes.putInt(this.buffer1.buf, 1, seg.versionField.decodeInt(txn));
        this.buffer1.size += 4;
      }
      else {
        seg.versionField.getByteArray(txn, this.buffer1.buf, 1);
        this.buffer1.size += seg.versionField.length;
      }
      // The payload length comes from the segment's length field, and that many bytes are copied
      // from just after the header.
      int len = seg.getLengthField.decodeInt(txn);
      this.buffer1.ensureCapacity(this.buffer1.size + len);
      byte[] b = txn.getSegment(seg.type);
      System.arraycopy(b, seg.headerLength, this.buffer1.buf, this.buffer1.size, len);
      this.buffer1.size += len;
      return valCodec.encode(this.buffer1, this.buffer2);
    }

    @Override
    public final void fetch(ServerTransaction txn) {
      // The number of segments with a key value decides the path: with pipelining on and the
      // default threshold of 2, two or more lookups go pipelined.
      int fetchCnt = 0;
      for (MEHSegment[] tsegs : txn.getMEHSegments()) {
        for (MEHSegment seg : tsegs) {
          if (seg.hasKeyValue(txn)) {
            fetchCnt++;
          }
        }
      }
      if (pipelineEnabled && fetchCnt >= pipelineFetchThreshold) {
        pipelineFetch(txn);
      }
      else {
        synchronousFetch(txn);
      }
      // Reached only after a successful fetch, because the fetch paths throw on final failure.
      txn.meh = this;
    }

    @Override
    public MEH getMEH() {
      return RedisMEH.this;
    }

    /**
     * The first pass queues one get per keyed segment and drops cached keys for segments without a
     * key value. The second pass matches replies to futures by position, so both passes must visit
     * segments in the same order with the same hasKeyValue results.
     */
    private void pipelineFetch(ServerTransaction txn) {
      assert this.futures.size() == 0;
      int i = 0;
      do {
        try (Redis.PipelineConnection c = redis.pipelineConnect()) {
          try {
            for (MEHSegment[] tsegs : txn.getMEHSegments()) {
              for (MEHSegment seg : tsegs) {
                if (seg.hasKeyValue(txn)) {
                  byte[] key = encodeKey(seg, txn);
                  this.futures.add(c.get(key));
                }
                else {
                  this.keys[seg.table.index][seg.index] = null;
                }
              }
            }
            c.flush();
            int x = 0;
            for (MEHSegment[] tsegs : txn.getMEHSegments()) {
              for (MEHSegment seg : tsegs) {
                if (seg.hasKeyValue(txn)) {
                  byte[] val = (byte[])c.await(this.futures.get(x++));
                  decodeVal(txn, seg, val);
                }
              }
            }
            break;
          }
          finally {
            // Cleared on every attempt, so a retry starts with an empty list, as the assert at
            // entry expects.
            this.futures.clear();
          }
        }
        catch (ConfigurationException e) {
          // A key that cannot be built fails at once, without retry and without disabling the
          // store.
          throw e;
        }
        catch (RuntimeException | Redis.ConnectException e) {
          if (logger.isDebugEnabled())
            logger.debug(i + " pipelineFetch failed", e);
          // The counter is checked before incrementing, so maxAttempts 3 allows four tries (i =
          // 0..3) before disable.
          if (i++ >= maxAttempts)
            throw disable(e);
        }
      } while (true);
    }

    /**
     * Queues a del for DELETE markers and a set for every other required persist, then awaits all
     * replies. The replies are ignored; only their exceptions matter, and those trigger the retry.
     */
    private void pipelineStore(ServerTransaction txn) {
      int i = 0;
      do {
        try (Redis.PipelineConnection c = redis.pipelineConnect()) {
          try {
            for (MEHSegment[] tsegs : txn.getMEHSegments()) {
              for (MEHSegment seg : tsegs) {
                if (seg.persistRequired(txn)) {
                  byte[] key = encodeKey(seg, txn);
                  if (seg.getPersistInd(txn).op == PersistInd.Op.DELETE) {
                    this.futures.add(c.del(key));
                  }
                  else {
                    assert seg.getPersistInd(txn).op != PersistInd.Op.NONE;
                    this.futures.add(c.set(key, encodeVal(seg, txn)));
                  }
                }
              }
            }
            c.flush();
            for (int j = 0, je = this.futures.size(); j < je; j++) {
              c.await(this.futures.get(j));
            }
            break;
          }
          finally {
            this.futures.clear();
          }
        }
        catch (ConfigurationException e) {
          throw e;
        }
        catch (RuntimeException | Redis.ConnectException e) {
          if (logger.isDebugEnabled())
            logger.debug(i + " pipeline store failed", e);
          if (i++ >= maxAttempts)
            throw disable(e);
        }
      } while (true);
    }

    protected String print(byte[] b) {
      return new String(Hex.encodeHex(b));
    }

    /**
     * Clearing the key cache makes the next transaction on this connection rebuild its keys.
     */
    @Override
    public void release() {
      super.release();
      for (byte[][] key : this.keys) {
        Arrays.fill(key, null);
      }
    }

    @Override
    protected final void store(ServerTransaction txn) {
      int persistCnt = 0;
      for (MEHSegment[] tsegs : txn.getMEHSegments()) {
        for (MEHSegment seg : tsegs) {
          if (seg.persistRequired(txn)) {
            persistCnt++;
          }
        }
      }
      // Nothing to persist, so no connection is opened.
      if (persistCnt == 0)
        return;
      if (pipelineEnabled && persistCnt >= pipelineStoreThreshold) {
        pipelineStore(txn);
      }
      else {
        synchronousStore(txn);
      }
    }

    /**
     * One request per segment. A retry starts over from the first segment, so values decoded in a
     * failed attempt are written again.
     */
    private void synchronousFetch(ServerTransaction txn) {
      int i = 0;
      do {
        try (Redis.SynchronousConnection cnxn = redis.synchronousConnect()) {
          for (MEHSegment[] tsegs : txn.getMEHSegments()) {
            for (MEHSegment seg : tsegs) {
              if (seg.hasKeyValue(txn)) {
                byte[] key = encodeKey(seg, txn);
                byte[] val = (byte[])cnxn.get(key);
                decodeVal(txn, seg, val);
              }
              else {
                this.keys[seg.table.index][seg.index] = null;
              }
            }
          }
          break;
        }
        catch (ConfigurationException e) {
          throw e;
        }
        catch (RuntimeException | Redis.ConnectException e) {
          if (logger.isDebugEnabled())
            logger.debug(i + " synchronousFetch() failed", e);
          if (i++ >= maxAttempts)
            throw disable(e);
        }
      } while (true);
    }

    /**
     * Same operations as pipelineStore, but sent one request at a time; a retry resends them all.
     */
    private void synchronousStore(ServerTransaction txn) {
      int i = 0;
      do {
        try (Redis.SynchronousConnection cnxn = redis.synchronousConnect()) {
          for (MEHSegment[] tsegs : txn.getMEHSegments()) {
            for (MEHSegment seg : tsegs) {
              if (seg.persistRequired(txn)) {
                byte[] key = encodeKey(seg, txn);
                if (seg.getPersistInd(txn).op == PersistInd.Op.DELETE) {
                  cnxn.del(key);
                }
                else {
                  assert seg.getPersistInd(txn).op != PersistInd.Op.NONE;
                  cnxn.set(key, encodeVal(seg, txn));
                }
              }
            }
          }
          break;
        }
        catch (ConfigurationException e) {
          throw e;
        }
        catch (RuntimeException | Redis.ConnectException e) {
          if (logger.isDebugEnabled())
            logger.debug(i + " synchronous store failure", e);
          if (i++ >= maxAttempts)
            throw disable(e);
        }
      } while (true);
    }
  }

  final FlaterConfig keyDeflaterConfig = new FlaterConfig();
  final FlaterConfig valDeflaterConfig = new FlaterConfig();
  /**
   * Defaults to what the Redis client reports in the constructor; setPipeline can override it.
   */
  private boolean pipelineEnabled;
  private int pipelineFetchThreshold = 2;
  private int pipelineStoreThreshold = 2;
  /**
   * Number of retries after the first try, not the total number of tries.
   */
  int maxAttempts = 3;
  protected final Logger logger = Logger.getLogger(this.getClass());
  boolean trimKey = false;
  final Redis redis;

  private ScheduledExecutorService maintenanceExecutor;

  private ScheduledFuture<?> scheduledFuture;

  /**
   * The local cache, local lock and SQL lock are all switched off for this store.
   */
  @ConstructorProperties({ "database", "redis" })
  public RedisMEH(MEHDatabase database, Redis redis) {
    super(database, new MEHConfig(), new Stats());
    config.localCacheEnabled = false;
    config.localLockEnabled = false;
    config.sqlLockEnabled = false;
    this.redis = redis;
    this.pipelineEnabled = redis.supportsPipeline();
  }

  @Override
  protected final MEHConnection createConnection() {
    return new Connection();
  }

  /**
   * Always throws, so callers can write "throw disable(e)". Only the caller that swaps the reason
   * from null logs it and schedules the monitor; all others throw with the reason already set.
   */
  MEHConnectException disable(Throwable t) {
    String reason = this.disabledReason.get();
    if (reason != null || !this.disabledReason.compareAndSet(null, reason = "MEH unavailable: " + Throwables.getRootCause(t))) {
      throw new MEHConnectException(reason);
    }
    this.logger.error(reason);
    // Created on first use as a single named thread and reused by later outages.
    if (maintenanceExecutor == null) {
      NamedThreadFactory tf = new NamedThreadFactory("RedisMEH Availability Monitor", false);
      maintenanceExecutor = Executors.newScheduledThreadPool(1, tf);
    }

    // polls the store until it answers again, then re-enables access
    Runnable cmd = new Runnable() {
      @Override
      public void run() {
        try {
          test();
          // On success the probe cancels its own schedule and clears the reason, which allows the
          // next disable to schedule a new monitor.
          scheduledFuture.cancel(false);
          scheduledFuture = null;
          disabledReason.set(null);
          logger.info("MEH access restored!");
        }
        catch (RuntimeException e) {
          // On failure the schedule is kept, so probing continues every second.
          String s = "MEH (still) unavailable: " + Throwables.getRootCause(e);
          if (logger.isDebugEnabled()) {
            logger.debug(s, e);
          }
          else {
            logger.warn(s);
          }
        }

      }
    };
    long period = 1000;
    // The first probe runs one second after the outage, then once every second.
    scheduledFuture = this.maintenanceExecutor.scheduleAtFixedRate(cmd, period, period, TimeUnit.MILLISECONDS);
    throw new MEHConnectException(reason);
  }

  @Override
  public TableStats[] fetchStats() {
    return null;
  }

  public FlaterConfig getKeyDeflaterConfig() {
    return keyDeflaterConfig;
  }

  public FlaterConfig getValueDeflaterConfig() {
    return valDeflaterConfig;
  }

  public void setMaxAttempts(int maxAttempts) {
    this.maxAttempts = maxAttempts;
  }

  public void setPipeline(boolean pipeline) {
    this.pipelineEnabled = pipeline;
  }

  public void setPipelineFetchThreshold(int pipelineFetchThreshold) {
    this.pipelineFetchThreshold = pipelineFetchThreshold;
  }

  public void setPipelineStoreThreshold(int pipelineStoreThreshold) {
    this.pipelineStoreThreshold = pipelineStoreThreshold;
  }

  public void setTrimKey(boolean trim) {
    this.trimKey = trim;
  }

  /**
   * Uses a fresh Connection, so the monitor thread never touches the buffers or key cache of a
   * connection in use.
   */
  protected void test() {
    new Connection().test();
  }
}
