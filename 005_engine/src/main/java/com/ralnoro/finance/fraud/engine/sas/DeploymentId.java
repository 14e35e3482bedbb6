package com.ralnoro.finance.fraud.engine.sas;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Names one deployment of the scoring models: the cluster member that started it and its
 * generation, counted up with every deployment.
 */
public final class DeploymentId {
    private static final AtomicLong generations = new AtomicLong();

    public final int memberId;
    public final long generation;

    public DeploymentId(final int memberId) {
        this(memberId, generations.incrementAndGet());
    }

    public DeploymentId(final int memberId, final long generation) {
        this.memberId = memberId;
        this.generation = generation;
    }

    @Override
    public String toString() {
        return memberId + "." + generation;
    }
}
