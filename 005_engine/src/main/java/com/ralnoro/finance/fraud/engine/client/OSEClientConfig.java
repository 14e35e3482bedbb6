package com.ralnoro.finance.fraud.engine.client;

import com.ralnoro.finance.fraud.transaction.LengthCodec;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;

import java.util.concurrent.TimeUnit;

/**
 * What every engine client is configured with: its name, how long a request may wait for its
 * reply, and how messages are framed (a length prefix before each message, and the segment
 * framing inside).
 */
public class OSEClientConfig implements Cloneable {
    public String name = "OSEClient";
    public long submitTimeoutNanos = TimeUnit.SECONDS.toNanos(30);
    public LengthCodec lengthCodec = LengthCodec.PREPEND2;
    public SegmentCodec segmentCodec = SegmentCodec.NAKED;

    public void setName(final String name) {
        this.name = name;
    }

    public void setSubmitTimeoutMillis(final long millis) {
        this.submitTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(millis);
    }

    /** The size of the length prefix: 2 or 4 bytes. */
    public void setLengthPrefix(final int size) {
        this.lengthCodec = LengthCodec.getLengthCodec(size);
    }

    @Override
    public OSEClientConfig clone() throws CloneNotSupportedException {
        return (OSEClientConfig)super.clone();
    }
}
