/*
 * Replaces the library factory's product with the engine's MessageAPIEncoding, so lookups through
 * one shared instance hand out objects carrying the engine's fields.
 */
package com.ralnoro.finance.fraud.engine.io;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageAPI;

/**
 * The library's encoding factory, handing out the engine's {@link MessageAPIEncoding}s.
 */
public class MessageApiEncodingFactory extends com.ralnoro.finance.fraud.transaction.MessageApiEncodingFactory {
    private static final MessageApiEncodingFactory DEFAULT = new MessageApiEncodingFactory();

    public static MessageApiEncodingFactory getDefault() {
        return DEFAULT;
    }

    @Override
    public MessageAPIEncoding get(final MessageAPI api, final Encoding encoding) {
        // The cast throws ClassCastException if the base factory returns an encoding this class
        // did not create.
        return (MessageAPIEncoding)super.get(api, encoding);
    }

    @Override
    public MessageAPIEncoding create(final MessageAPI api, final Encoding encoding) {
        return new MessageAPIEncoding(api, encoding);
    }
}
