package com.ralnoro.finance.fraud.engine.meh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The history kept in this process, in front of its store: segments by key, and the entities that
 * transactions hold locked from fetch to store.
 */
public class MEHCache {
    private final ConcurrentHashMap<String, CacheValue> segments = new ConcurrentHashMap<String, CacheValue>();
    private final ConcurrentHashMap<String, ReentrantLock> locks = new ConcurrentHashMap<String, ReentrantLock>();

    public CacheValue get(final String key) {
        return segments.get(key);
    }

    public void put(final String key, final CacheValue value) {
        segments.put(key, value);
    }

    public void remove(final String key) {
        segments.remove(key);
    }

    public void clear() {
        segments.clear();
    }

    /** Locks the keys, in order, waiting while another transaction holds one; returns them. */
    public List<String> lock(final List<String> keys) {
        final List<String> sorted = new ArrayList<String>(keys);
        Collections.sort(sorted);
        for (final String key : sorted) {
            final ReentrantLock lock = new ReentrantLock();
            lock.lock();
            for (ReentrantLock held; (held = locks.putIfAbsent(key, lock)) != null;) {
                held.lock();
                held.unlock();
            }
        }
        return sorted;
    }

    /** Unlocks keys locked by lock, on the thread that locked them. */
    public void unlock(final List<String> keys) {
        for (final String key : keys) locks.remove(key).unlock();
    }
}
