package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;

/**
 * A segment as the history keeps it: its version and its payload.
 */
public class CacheValue {
    public final String contentVersion;
    public final byte[] payload;

    public CacheValue(final ServerTransaction txn, final MEHSegment seg) {
        final StringBuilder sb = new StringBuilder();
        seg.versionField.decodeTrim(txn, sb);
        this.contentVersion = sb.toString().trim();
        this.payload = seg.getPayload(txn);
    }
}
