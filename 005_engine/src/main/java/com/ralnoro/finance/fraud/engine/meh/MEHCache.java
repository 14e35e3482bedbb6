package com.ralnoro.finance.fraud.engine.meh;

import java.util.concurrent.ConcurrentHashMap;

/**
 * History segments kept in memory by entity key, in front of the store.
 */
public class MEHCache {
    private final ConcurrentHashMap<String, byte[]> segments = new ConcurrentHashMap<String, byte[]>();

    public byte[] get(final String key) {
        return segments.get(key);
    }

    public void put(final String key, final byte[] segment) {
        segments.put(key, segment);
    }

    public void clear() {
        segments.clear();
    }
}
