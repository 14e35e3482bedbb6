/*
 * Paces transactions by blocking each execute call until a Guava RateLimiter grants a permit. The
 * rate is effectively unlimited until setTargetTps lowers it.
 */
package com.ralnoro.finance.fraud.engine.action.client;

import com.google.common.util.concurrent.RateLimiter;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class ThrottleAction extends Action {

    private final RateLimiter limiter = RateLimiter.create(Integer.MAX_VALUE);

    @Override
    public void execute(Transaction txn) {
        limiter.acquire();
    }

    public void setTargetTps(int targetTps) {
        limiter.setRate(targetTps);
    }
}
