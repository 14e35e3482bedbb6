package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;

import javax.annotation.CheckForNull;

/**
 * A segment waiting to be written to the store: which one, of which entity, and its value, null
 * when it is to be deleted.
 */
public class PersistValue {
    public final MEHSegment segment;
    public final int multiOrgId;
    public final String key;
    @CheckForNull
    public final CacheValue value;

    public PersistValue(final MEHSegment segment, final int multiOrgId, final String key, final CacheValue value) {
        this.segment = segment;
        this.multiOrgId = multiOrgId;
        this.key = key;
        this.value = value;
    }
}
