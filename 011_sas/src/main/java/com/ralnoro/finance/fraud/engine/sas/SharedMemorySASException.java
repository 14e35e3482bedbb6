package com.ralnoro.finance.fraud.engine.sas;

/**
 * A shared memory call failed; the return code is the native call's.
 */
public class SharedMemorySASException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public final int rc;

    public SharedMemorySASException(final String message, final int rc) {
        super(message + ", rc=" + rc);
        this.rc = rc;
    }
}
