/*
 * Exercises the message library end to end. A request with SMH, AQC and RQO segments is built
 * through MessageAPI fields and written by TransactionWriter with a chosen content selection and
 * codec. It is read back either through MessageCodec.sniff, which detects the encoding and length
 * framing from the stream, or through a codec given directly. Further cases cover refused segments
 * and versions, partial frames, content presets, the repeated Z segments and field lookup.
 */
package com.ralnoro.finance.fraud.transaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.finance.fraud.transaction.examples.TransactionWriter;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.PrependLengthTransactionCodec;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class MessageLibraryTest {

    private static final MessageAPI API = MessageAPI.getDefault();

    /**
     * Date and time come from one instant: rqo_tran_date gets 1400000000000 ms, and rqo_tran_time
     * gets only the milliseconds into that day, 1400000000000 % 86400000 = 60800000.
     */
    private static Transaction request(Encoding encoding) {
        Transaction txn = new Transaction(MessageApiEncodingFactory.getDefault().get(API, encoding));
        txn.addSegment(SegmentType.SMH);
        API.getField("smh_msg_version").setString(txn, API.getVersionString());
        API.getField("smh_tran_type").setString(txn, "TRX");
        API.getField("smh_resp_req").setString(txn, "1");
        API.getField("smh_client_tran_type").setLong(txn, 42);
        txn.addSegment(SegmentType.AQC);
        API.getField("aqc_bal").setDouble(txn, 1234.56);
        txn.addSegment(SegmentType.RQO);
        API.getField("rqo_tran_date").encodeMilliTime(txn, 1400000000000L);
        API.getField("rqo_tran_time").encodeMilliTime(txn, 1400000000000L % 86400000);
        return txn;
    }

    /**
     * Returns exactly the bytes the writer produced for txn, including any length prefix the codec
     * adds.
     */
    private static byte[] encode(Transaction txn, MessageContent content, TransactionCodec codec) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new TransactionWriter(bytes, content, codec).write(txn);
        return bytes.toByteArray();
    }

    /**
     * Trims the padding so fixed-width fields compare against bare values.
     */
    private static String text(Transaction txn, String field) {
        StringBuilder sb = new StringBuilder();
        API.getField(field).decodeTrim(txn, sb);
        return sb.toString();
    }

    /** The library's job: metadata from XML, a transaction built, encoded, sniffed, decoded. */
    @Test
    public void transactionSurvivesEncodeAndDecode() throws IOException {
        byte[] bytes = encode(request(Encoding.ASCII), MessageContent.ALL,
                new PrependLengthTransactionCodec(LengthCodec.PREPEND2, SegmentCodec.NAKED));
        // The two-byte prefix is big-endian and counts only the bytes after it; for example, 0x01
        // 0x02 would announce 258 following bytes.
        assertEquals(bytes.length - 2, ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff));

        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(bytes));
        MessageCodec codec = MessageCodec.sniff(in);
        assertSame(Encoding.ASCII, codec.apie.encoding);
        // With PREPEND2 framing, sniff reports that the message starts two bytes in.
        assertEquals(2, codec.transactionCodec.getMessageOffset());
        Transaction back = new Transaction(codec.apie);
        assertTrue(codec.decode(in, back));

        assertEquals("TRX", text(back, "smh_tran_type"));
        assertEquals(42, API.getField("smh_client_tran_type").getLong(back));
        assertEquals(1234.56, API.getField("aqc_bal").getDouble(back), 0);
        // a negative amount above -1 keeps its sign
        API.getField("aqc_bal").setDouble(back, -0.25);
        assertEquals("-        0.25", text(back, "aqc_bal"));
        // Dates decode to the start of their day: 16203 × 86400000 = 1399939200000.
        assertEquals(1400000000000L / 86400000 * 86400000, API.getField("rqo_tran_date").decodeMilliTime(back));
        assertEquals(1400000000000L % 86400000, API.getField("rqo_tran_time").decodeMilliTime(back));
        // smh_resp_req was set to "1". RRR was never added, so it must still be absent after
        // decoding.
        assertTrue(back.responseRequired());
        assertFalse(back.hasSegment(SegmentType.RRR));
    }

    @Test
    public void ebcdicDiffersOnTheWireButDecodesTheSame() throws IOException {
        byte[] ascii = encode(request(Encoding.ASCII), MessageContent.ALL, TransactionCodec.NAKED);
        byte[] ebcdic = encode(request(Encoding.EBCDIC), MessageContent.ALL, TransactionCodec.NAKED);
        // Both encodings use one byte per character, so only the byte values differ, not the
        // length.
        assertEquals(ascii.length, ebcdic.length);
        assertEquals((byte)0xF0, ebcdic[0]);   // '0' of the SMH id in cp1047
        assertEquals((byte)'0', ascii[0]);

        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(ebcdic));
        MessageCodec codec = MessageCodec.sniff(in);
        assertSame(Encoding.EBCDIC, codec.apie.encoding);
        // Without a length prefix, sniff hands back the NAKED codec instance itself.
        assertSame(TransactionCodec.NAKED, codec.transactionCodec);
        Transaction back = new Transaction(codec.apie);
        assertTrue(codec.decode(in, back));
        assertEquals("TRX", text(back, "smh_tran_type"));
        assertEquals(1234.56, API.getField("aqc_bal").getDouble(back), 0);
    }

    @Test
    public void sniffFindsTheLengthPrefixOrRefuses() throws IOException {
        byte[] naked = encode(request(Encoding.ASCII), MessageContent.ALL, TransactionCodec.NAKED);
        byte[] four = new byte[naked.length + 4];
        // Frames the unprefixed message by hand with a four-byte length, so sniff has to recognise
        // the longer prefix.
        LengthCodec.PREPEND4.putLength(four, naked.length);
        System.arraycopy(naked, 0, four, 4, naked.length);
        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(four));
        MessageCodec codec = MessageCodec.sniff(in);
        assertEquals(4, codec.transactionCodec.getMessageOffset());
        Transaction back = new Transaction(codec.apie);
        assertTrue(codec.decode(in, back));
        assertEquals(42, API.getField("smh_client_tran_type").getLong(back));

        byte[] unknown = naked.clone();
        // Bytes 8 to 15, just after the eight-character SMH identifier, are overwritten with
        // "99.99.99". Sniff must then throw SniffException rather than pick a codec.
        System.arraycopy("99.99.99".getBytes(), 0, unknown, 8, 8);
        try {
            MessageCodec.sniff(new BufferedInputStream(new ByteArrayInputStream(unknown)));
            fail();
        } catch (MessageCodec.SniffException expected) {
        }
    }

    @Test
    public void unknownSegmentAndTruncatedMessagesAreRefusedOrAwaited() throws IOException {
        byte[] naked = encode(request(Encoding.ASCII), MessageContent.ALL, TransactionCodec.NAKED);
        byte[] bad = naked.clone();
        // Changing the fourth byte turns the SMH id "00010001" into "00070001", which names no
        // segment; the exception carries that id.
        bad[3] = '7';
        Transaction txn = new Transaction(MessageApiEncoding.getDefault());
        try {
            TransactionCodec.NAKED.decode(txn, new BufferedInputStream(new ByteArrayInputStream(bad)));
            fail();
        } catch (NoSuchSegmentException e) {
            assertEquals("00070001", e.segmentId);
        }

        byte[] framed = encode(request(Encoding.ASCII), MessageContent.ALL,
                new PrependLengthTransactionCodec(LengthCodec.PREPEND2, SegmentCodec.NAKED));
        PrependLengthTransactionCodec codec = new PrependLengthTransactionCodec(LengthCodec.PREPEND2, SegmentCodec.NAKED);
        Transaction partial = new Transaction(MessageApiEncoding.getDefault());
        // With only the first 50 bytes of a framed message, decode returns false to wait for more,
        // and the transaction gets no segment, not even SMH.
        assertFalse(codec.decode(partial, new BufferedInputStream(new ByteArrayInputStream(Arrays.copyOf(framed, 50)))));
        assertFalse(partial.hasSegment(SegmentType.SMH));
    }

    @Test
    public void contentPresetsSelectSegmentsByUsage() throws IOException {
        Transaction txn = request(Encoding.ASCII);
        txn.addSegment(SegmentType.SCC);
        // SMH takes 133 bytes, and the next segment in the USC output starts right at offset 133.
        // ALL adds up all four segments to 208 bytes, and SUM selects none of them. A custom list
        // naming SMH and the absent YYY counts SMH alone.
        assertEquals(133 + 10, MessageContent.USC.getLength(txn));
        assertEquals(133 + 10 + 21 + 44, MessageContent.ALL.getLength(txn));
        assertEquals(0, MessageContent.SUM.getLength(txn));
        assertEquals(133, new MessageContent("SMH, YYY").getLength(txn));

        byte[] usc = encode(txn, MessageContent.USC, TransactionCodec.NAKED);
        assertEquals("00010001", new String(usc, 0, 8));
        assertEquals("00020001", new String(usc, 133, 8));
    }

    @Test
    public void segmentRepeatsExpandIntoNumberedVariableLengthSegments() throws IOException {
        // Each of the sixteen repeats Z00 to Z15 gets the identifier "01" + two-digit index +
        // "0001" (Z03 is "01030001"), its own lookup key field, and variable length. Z16 exists as
        // a type but has no segment.
        for (int i = 0; i < 16; i++) {
            Segment seg = API.getSegment(SegmentType.valueOf(String.format("Z%02d", i)));
            assertEquals(String.format("01%02d0001", i), seg.identifier);
            assertNotNull(API.findField(String.format("z%02d_lookup_key", i)));
            assertTrue(seg.isVariableLength());
        }
        assertNull(API.getSegment(SegmentType.Z16));

        Transaction txn = new Transaction(MessageApiEncoding.getDefault());
        // The array addSegment returns is grown to 35 bytes, and the last five, after offset 30,
        // hold the variable data whose length goes in z03_variable_data_length. "hello" is copied
        // into z only after the re-add, so the test relies on the transaction keeping z itself.
        byte[] z = Arrays.copyOf(txn.addSegment(SegmentType.Z03), 30 + 5);
        txn.addSegment(SegmentType.Z03, z);
        API.getField("z03_variable_data_length").setLong(txn, 5);
        API.getField("z03_lookup_key").setString(txn, "key");
        System.arraycopy("hello".getBytes(), 0, z, 30, 5);
        assertEquals(35, txn.getSegmentLength(SegmentType.Z03));

        byte[] bytes = encode(txn, MessageContent.ALL, TransactionCodec.NAKED);
        Transaction back = new Transaction(MessageApiEncoding.getDefault());
        assertTrue(TransactionCodec.NAKED.decode(back, new BufferedInputStream(new ByteArrayInputStream(bytes))));
        assertArrayEquals(z, back.getSegment(SegmentType.Z03));
        assertEquals("key", text(back, "z03_lookup_key"));
    }

    @Test
    public void fieldLookupAndResponseFlag() {
        // Lookup ignores case and returns the same Field instance; an unknown name throws
        // NoSuchFieldException naming it.
        assertSame(API.getField("SMH_TRAN_TYPE"), API.getField("smh_tran_type"));
        try {
            API.getField("smh_nothing");
            fail();
        } catch (NoSuchFieldException e) {
            assertEquals("smh_nothing", e.field);
        }
        // Names may be separated by a comma, by whitespace, or by several spaces.
        Field[] list = API.parseFieldList("smh_tran_type, aqc_bal  rrr_score_1");
        assertEquals(3, list.length);

        Transaction txn = request(Encoding.ASCII);
        // "0" means no response is required, and a value like "x" makes responseRequired throw
        // instead of defaulting.
        API.getField("smh_resp_req").setString(txn, "0");
        assertFalse(txn.responseRequired());
        API.getField("smh_resp_req").setString(txn, "x");
        try {
            txn.responseRequired();
            fail();
        } catch (ProtocolException.IllegalFieldValue expected) {
        }
        try {
            // A partial version is refused. Surrounding blanks are trimmed, so " 4.3.8 " yields
            // the default API instance.
            MessageAPI.getMessageAPI("4.3");
            fail();
        } catch (ConfigurationException expected) {
        }
        assertSame(API, MessageAPI.getMessageAPI(" 4.3.8 "));
    }
}
