package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.transaction.Segment;

/**
 * One segment validator per thread, since a validator holds the state of the check in progress.
 */
public final class SegmentValidator {

    public static final ThreadLocal<Segment.Validator> validator = ThreadLocal.withInitial(Segment.Validator::new);

    private SegmentValidator() {}
}
