/*
 * Checks TransactionUniqueKey.valueOf on maps of column names to strings. Two fractional-second
 * forms, ".12" and ".120000", give the same key, and a map without RQO_PROC_UTC_DATETIME gives
 * null. An unparsable timestamp throws IllegalArgumentException whose message contains the bad
 * text.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

public class TransactionUniqueKeyTest {

    /** Keys read from search results: either timestamp form, or none when a value is missing; a bad one names its parse error. */
    @Test
    public void keysAreParsedFromItemMaps() {
        // Built through Timestamp.valueOf so that the 120 ms fraction is kept in the expected
        // Date, which both parsed forms must match.
        TransactionUniqueKey expected = new TransactionUniqueKey().setCmxTranId(7L).setRqoProcUtcDateTime(new Date(Timestamp.valueOf("2026-12-01 10:00:00.12").getTime()));
        assertEquals(expected, TransactionUniqueKey.valueOf(Map.of("CMX_TRAN_ID", "7", "RQO_PROC_UTC_DATETIME", "2026-12-01 10:00:00.12")));
        assertEquals(expected, TransactionUniqueKey.valueOf(Map.of("CMX_TRAN_ID", "7", "RQO_PROC_UTC_DATETIME", "2026-12-01 10:00:00.120000")));
        assertNull(TransactionUniqueKey.valueOf(Map.of("CMX_TRAN_ID", "7")));
        try {
            TransactionUniqueKey.valueOf(Map.of("CMX_TRAN_ID", "7", "RQO_PROC_UTC_DATETIME", "yesterday"));
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("yesterday"));
        }
    }
}
