package com.ralnoro.finance.fraud.engine.sql;

/**
 * How a database keeps bit data: as bytes, or as Base64 text.
 */
public enum BitStorage {
    BYTES, BASE64
}
