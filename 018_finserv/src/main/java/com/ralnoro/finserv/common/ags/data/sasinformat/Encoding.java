package com.ralnoro.finserv.common.ags.data.sasinformat;

/**
 * The character encodings stored data is written in; each is the message library's encoding of
 * that name.
 */
public enum Encoding {
    ASCII(com.ralnoro.finance.fraud.transaction.Encoding.ASCII),
    EBCDIC(com.ralnoro.finance.fraud.transaction.Encoding.EBCDIC);

    public final com.ralnoro.finance.fraud.transaction.Encoding transactionEncoding;

    Encoding(final com.ralnoro.finance.fraud.transaction.Encoding transactionEncoding) {
        this.transactionEncoding = transactionEncoding;
    }

    /** The encoding whose database value ("A" for ASCII) this is; null for none. */
    public static Encoding valueOfSqlValue(final String sqlValue) {
        if (sqlValue == null) return null;
        for (final Encoding e : values()) {
            if (e.transactionEncoding.sqlValue.equals(sqlValue.trim())) return e;
        }
        throw new IllegalArgumentException("Unknown encoding: " + sqlValue);
    }
}
