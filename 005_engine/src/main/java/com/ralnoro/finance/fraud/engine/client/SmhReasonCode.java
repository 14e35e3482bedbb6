package com.ralnoro.finance.fraud.engine.client;

/**
 * Why a transaction was refused or could not be completed.
 */
public enum SmhReasonCode {
    NONE,
    MISSING_SEGMENT,
    BAD_FIELD_VALUE,
    NO_MODEL,
    DNX_EXISTING_ROW,
    DNX_NO_EXISTING_ROW,
    DNX_INVALID_FROM_KEY,
    DNX_INVALID_TO_KEY
}
