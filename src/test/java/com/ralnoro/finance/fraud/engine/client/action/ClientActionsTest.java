/*
 * Checks that ConvertFieldType rewrites the RRR fields of format F4. into format Z4. directly in
 * the segment bytes, and that the value still reads back through the API.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import static org.junit.Assert.assertEquals;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;

import org.junit.Test;

public class ClientActionsTest {

    @Test
    public void convertFieldTypeRewritesMatchingFieldsInPlace() throws Exception {
        MessageAPI api = MessageAPI.getDefault();
        Transaction txn = new Transaction(MessageApiEncoding.getDefault());
        txn.addSegment(SegmentType.RRR);
        api.getField("rrr_score_1").setLong(txn, 42);
        api.getField("rrr_score_2").setLong(txn, 7);

        ConvertFieldType convert = new ConvertFieldType("F4.", "Z4.");
        convert.start(new StartContext(MessageApiEncoding.getDefault()));
        convert.execute(txn);

        byte[] rrr = txn.getSegment(SegmentType.RRR);
        // Bytes 8 to 15 of RRR hold rrr_score_1 then rrr_score_2 as four digits each after
        // conversion: 42 becomes 0042 and 7 becomes 0007.
        assertEquals("00420007", new String(rrr, 8, 8));
        // The converted field still reads back as the number 42.
        assertEquals(42, api.getField("rrr_score_1").getLong(txn));
    }
}
