package com.ralnoro.finance.fraud.engine.client;

/**
 * A transaction whose content breaks a rule, with the reason code and the offending value.
 */
public class InvalidTransactionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public final SmhReasonCode reasonCode;
    public final String value;

    public InvalidTransactionException(final SmhReasonCode reasonCode) {
        this(reasonCode.name(), reasonCode, null);
    }

    public InvalidTransactionException(final String message, final SmhReasonCode reasonCode, final String value) {
        super(message);
        this.reasonCode = reasonCode;
        this.value = value;
    }
}
