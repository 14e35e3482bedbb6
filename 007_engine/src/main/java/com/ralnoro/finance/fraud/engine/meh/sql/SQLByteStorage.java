package com.ralnoro.finance.fraud.engine.meh.sql;

/**
 * How a database keeps the bytes of message entity history segments: in one binary column, or
 * as Base64 text spread over several character columns.
 */
public enum SQLByteStorage {
    BYTE_ARRAY, BASE64_MULTI_CHAR_COLS
}
