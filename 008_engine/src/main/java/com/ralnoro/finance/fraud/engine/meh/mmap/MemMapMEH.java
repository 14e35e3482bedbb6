/*
 * Keeps MEH segment data in a memory-mapped string-to-bytes store and stops two connections from
 * working on the same stored key at once. start builds one lock map per table and the store
 * object, runs the base start, then starts the store. A connection's fetchFromStore claims a
 * per-key write lock, copies any stored bytes into the transaction's segment buffers and records
 * the key. updateStore then writes or deletes those keys according to each segment's persist
 * indicator, and clear releases the locks. Store keys have the form
 * tableIndex_keyValue_multiOrg_segmentIndex, which purgeMEH matches with a pattern to drop old
 * entries.
 */
package com.ralnoro.finance.fraud.engine.meh.mmap;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.meh.MEH;
import com.ralnoro.finance.fraud.engine.meh.MEHConnection;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.engine.util.MemMappedStringToByteArrayMap;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

public class MemMapMEH extends MEH {
	/**
	 * One map per table, from store key to the lock of the connection now working on that key;
	 * clear removes an entry before unlocking it, so an entry exists only while its key is held.
	 */
	ConcurrentHashMap<String, ReentrantReadWriteLock>[] keyLocks;
    /**
     * Null until start runs, which is why shutdown checks it before closing.
     */
    MemMappedStringToByteArrayMap map;
    /**
     * Set in start; purgeMEH reads it to check the multiorg id, so purging needs start to have
     * run.
     */
    private SASMetadata metadata = null;

    @ConstructorProperties("database")
    public MemMapMEH(MEHDatabase db) {
        // start later casts config back to MemMapConfig to build the store.
        super(db, new MemMapConfig());
    }

    @Override
    public void start(ServerContext ctx) throws Exception {
        metadata = ctx.ose.sas.getSASMetadata();
        int tableCnt = database.tables.length;
        this.keyLocks = new ConcurrentHashMap[tableCnt];
        MemMapConfig conf = (MemMapConfig) config;
        map = new MemMappedStringToByteArrayMap(conf);
        for (int t = 0; t < tableCnt; ++t) {
            this.keyLocks[t] = new ConcurrentHashMap<>();
        }
        super.start(ctx);
        map.start();
    }

    @Override
    public void shutdown() {
        // A failed close is only logged, so the base shutdown still runs.
        if (map != null) {
            try {
                map.close();
            } catch (IOException e) {
                logger.error("Could not close map", e);
            }
        }
        super.shutdown();

    }

    @Override
    protected MEHConnection createConnection() {
        return new MemMapConnection(this);
    }

    @Override
    public synchronized void exportMEHData(String directory) {
        map.exportData(directory);
    }

    @Override
    public synchronized void importMEHData(String directory) {
        map.importData(directory);
    }

    /**
     * The full argument string is used only in the error message.
     */
    private static String getArgument(String arguments, String key, Properties prop) {
        String result = prop.getProperty(key);
        if (result == null) {
            throw new IllegalArgumentException("Missing " + key + " argument: " + arguments);
        }
        return result;
    }

    private static void ensureGTZero(String fieldName, int value) {
        if (value <= 0) {
            throw new IllegalArgumentException(fieldName + " must be greater than 0.");
        }
    }

    @Override
    public synchronized int purgeMEH(String arguments) {
        // Arguments are space-separated name=value pairs, and splitting on either character gives
        // names and values in turn: "multiorg=5 table=T segment=0 purgeday=30 rmax=100 smax=60"
        // yields 12 tokens. An odd count is rejected, and doubled spaces add empty tokens that
        // break the pairing.
        String[] vals = arguments.split("[= ]");
        if (vals.length % 2 != 0) {
            throw new IllegalArgumentException("Invalid arguments: " + arguments);
        }
        Properties prop = new Properties();
        for (int i = 0; i < vals.length; i = i + 2) {
            prop.put(vals[i], vals[i + 1]);
        }
        String multiOrg = getArgument(arguments, "multiorg", prop);
        String table = getArgument(arguments, "table", prop);
        String segment = getArgument(arguments, "segment", prop);
        String purgeday = getArgument(arguments, "purgeday", prop);
        String rmax = getArgument(arguments, "rmax", prop);
        String smax = getArgument(arguments, "smax", prop);
        int moId = Integer.parseInt(multiOrg);
        boolean moFound = false;
        for (MultiOrg mo : metadata.getMultiOrgs()) {
            if (mo.id == moId) {
                moFound = true;
                break;
            }
        }
        if (!moFound) {
            throw new IllegalArgumentException("Unknown multiorg: " + multiOrg);
        }
        int tableIdx = -1;
        // Table names match without regard to case, and the first match supplies the index used in
        // the key pattern.
        for (MEHTable mehTable : database.tables) {
            if (mehTable.table.equalsIgnoreCase(table)) {
                tableIdx = mehTable.index;
                break;
            }
        }
        if (tableIdx == -1) {
            throw new IllegalArgumentException("Unknown table: " + table);
        }
        int seg = Integer.parseInt(segment);
        // segment numbers start at 0, as the store keys count them
        if (seg < 0) {
            throw new IllegalArgumentException("segment must not be negative.");
        }
        int purgeDays = Integer.parseInt(purgeday);
        ensureGTZero("purgeday", purgeDays);
		// The long literals keep the product out of int arithmetic: 30 days is 2,592,000,000 ms,
		// above Integer.MAX_VALUE.
		long timestamp = System.currentTimeMillis() - purgeDays*24L*60L*60L*1000L;
        int maxRecords = Integer.parseInt(rmax);
        ensureGTZero("rmax", maxRecords);
        int maxSeconds = Integer.parseInt(smax);
        ensureGTZero("smax", maxSeconds);
        // Matches any key value between the table index and the multiorg and segment; table index
        // 1, multiorg 5 and segment 2 give 1_.*_5_2.
        Pattern regEx = Pattern.compile(tableIdx + "_.*_" + moId + "_"
            + seg);
        return map.purge(regEx, timestamp, maxRecords, maxSeconds);
    }

    /**
     * Per-connection state for one transaction at a time, in [table][segment] slots: the store
     * keys it fetched and the key locks it holds.
     */
    private final class MemMapConnection extends com.ralnoro.finance.fraud.engine.meh.MEHConnection {
        /**
         * A null slot has nothing to write back or unlock.
         */
        final String[][] keys;
        final ReentrantReadWriteLock[][] obtainedLocks;
        final int tableCnt;
        /**
         * Recorded so that clear knows which segments' locks to release; clear does nothing while
         * it is null.
         */
        private volatile ServerTransaction currentTxn;

        MemMapConnection(MEH meh) {
            super(meh);
            tableCnt = database.tables.length;
            keys = new String[tableCnt][];
            obtainedLocks = new ReentrantReadWriteLock[tableCnt][];
            for (int t = 0; t < tableCnt; ++t) {
                int cnt = database.tables[t].segmentLimit;
                keys[t] = new String[cnt];
                obtainedLocks[t] = new ReentrantReadWriteLock[cnt];
            }
        }

        @Override
        protected void fetchFromStore(ServerTransaction txn) {
            currentTxn = txn;
            // Fetch segments from the map if we have a key value
            for (MEHSegment[] tsegs : txn.getMEHSegments()) {
                int segCnt = tsegs.length;
                for (int s = 0; s < segCnt; ++s) {
                    MEHSegment seg = tsegs[s];
                    if (!seg.hasKeyValue(txn)) continue;
                    String key = seg.getKeyFieldValue(txn);
                    assert !key.trim().isEmpty();
                    int multiOrg = txn.getTenantMultiOrg().id;
                    int tableIdx = seg.table.type.ordinal();
                    // Table ordinal 0, key ABC, multiorg 5 and segment 3 give 0_ABC_5_3.
                    key = tableIdx + "_" + key + "_" + multiOrg +"_" + seg.index;

                    // The lock is write-locked before it is published, so any connection that
                    // finds it in the map blocks until this one releases it.
                    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
                    lock.writeLock().lock();
					for (; ; ) {
						// putIfAbsent decides ownership atomically: null means this connection's
						// lock went in and it now holds the key.
						ReentrantReadWriteLock existingLock = keyLocks[tableIdx].putIfAbsent(key, lock);
						if (existingLock == null) {
							obtainedLocks[tableIdx][s] = lock;
							if (logger.isTraceEnabled()) {
								logger.trace("Got lock for table: " + tableIdx + " with key:" + key);
							}
							keys[tableIdx][s] = key;
							byte[] bytes = null;
							try {
								// An IOException releases the held key locks and is rethrown.
								bytes = map.get(key);
							} catch (IOException e) {
								logger.error("Could not get value from map", e);
								clear();
								throw new UncheckedIOException(e);
							}
							if (bytes != null && bytes.length > 0) {
								if (logger.isTraceEnabled()) {
									logger.trace("Obtained value from map for table: " +
											tableIdx + " with key: " + key +
											" value length: " + bytes.length);
								}
								byte[] sbytes = txn.getSegment(seg.type);
								boolean copyBytes = true;
								int bytesToCopy = bytes.length;
								// If the stored value is longer than the buffer, a Z table segment
								// is replaced by the stored bytes whole. Other tables keep their
								// buffer and copy only its length: 300 stored bytes into a
								// 256-byte buffer copies 256.
								if (sbytes.length < bytes.length) {
									if (seg.table.type == MEHTable.Type.Z) {
										txn.addSegment(seg.type, bytes);
										copyBytes = false;
									} else {
										logger.warn(seg.type + " content length (" + bytes.length
												+ ") exceeds limit (" + sbytes.length
												+ "). The data is likely not compatible.");
										bytesToCopy = sbytes.length;
									}
								}
								if (copyBytes) {
									System.arraycopy(bytes, 0, sbytes, 0, bytesToCopy);
									// The length is the buffer size minus the header, e.g. 256 -
									// 16 = 240, however many bytes were copied.
									seg.variableDataLengthField.setLong(txn, sbytes.length - seg.headerLength);
								}
							}
							break;
						} else {
							assert existingLock != lock;
							if (logger.isTraceEnabled()) {
								logger.trace("Waiting to obtain lock for table: " + tableIdx + " with key:" + key);
							}
							// The owner holds the write lock, so this blocks until the owner's
							// clear. By then the owner has removed the entry, and the loop tries
							// putIfAbsent again.
							existingLock.readLock().lock();
						}
					}
                }
            }
            txn.meh = this;
        }

        @Override
        protected void updateStore(ServerTransaction txn) {

            //Put new values to the MEH store
            MEHSegment[][] segments = txn.getMEHSegments();
            // Walks tables and segments from last to first; slots without a key were never fetched
            // here.
            try {
                for (int t = tableCnt - 1; t >= 0; --t) {
                    String[] segKeys = keys[t];
                    MEHSegment[] tsegs = segments[t];
                    int lastVal = tsegs.length - 1;
                    for (int s = lastVal; s >= 0; --s) {
                        String key = segKeys[s];
                        if (key == null) continue;
                        MEHSegment seg = tsegs[s];
                        // NONE leaves the stored value alone, DELETE removes the key, and any
                        // other op stores the transaction's current segment bytes.
                        PersistInd.Op op = seg.getPersistInd(txn).op;
                        if (op == PersistInd.Op.NONE) continue;
                        if (op == PersistInd.Op.DELETE) {
                            if (logger.isTraceEnabled()) {
                                logger.trace("Deleting value from chronicle map for table: " +
										t + " with key:" + key);
                            }
                            map.remove(key);
                        } else {
                            byte[] bytes = txn.getSegment(seg.type);
                            if (logger.isTraceEnabled()) {
                                logger.trace("Putting value into chronicle map for table: " +
										t + " with key: " + key +
										" value length: " + bytes.length);
                            }
                            try {
                                map.put(key, bytes);
                            } catch (IOException e) {
                                logger.error("Could not save entry for key: " + key, e);
                                throw new UncheckedIOException(e);
                            }
                        }
                    }

                }
            } finally {
                // Releases the key locks whether the writes succeed or fail.
                clear();
            }
        }

        @Override
        public void clear() {
            // With no current transaction nothing is held, so a second call, such as release after
            // updateStore, does nothing.
            if (currentTxn != null) {
                try {
                    MEHSegment[][] segments = currentTxn.getMEHSegments();
                    for (int t = tableCnt - 1; t >= 0; --t) {
                        String[] segKeys = keys[t];
                        MEHSegment[] tsegs = segments[t];
                        int lastVal = tsegs.length - 1;
                        for (int s = lastVal; s >= 0; --s) {
                            String key = segKeys[s];
                            if (key == null || obtainedLocks[t][s] == null) continue;
                            assert keyLocks[t].containsKey(key);
                            if (logger.isTraceEnabled()) {
                                logger.trace("Releasing locks for table: " + t + " with key: " + key);
                            }
                            // The entry goes before the write lock is unlocked, so a waiter that
                            // wakes finds the key free and can insert its own lock.
                            ReentrantReadWriteLock lock = keyLocks[t].remove(key);
                            assert lock == obtainedLocks[t][s];
                            obtainedLocks[t][s].writeLock().unlock();
                        }
                    }
                } finally {
                    // Reset even if releasing a lock throws.
                    currentTxn =  null;
                }
                // Emptying every slot keeps one transaction's keys and locks out of the next one
                // on this connection.
                for (String[] key : keys) {
                    Arrays.fill(key, null);
                }
                for (ReentrantReadWriteLock[] lock : obtainedLocks) {
                    Arrays.fill(lock, null);
                }
            }
        }

        @Override
        public void release() {
            // Releases any key locks still held before the base connection is released.
            clear();
            super.release();
        }
    }
}
