/*
 * Runs the example programs as tests. Examples.main runs with standard output captured and must
 * print its completion line last. ThreadedExample runs against a local server thread that decodes
 * each two-byte-length-framed request and echoes it back. The generated protobuf schema is checked
 * to hold one message per defined segment, plus a closing Transaction message.
 */
package com.ralnoro.finance.fraud.transaction.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.protobuf.msgapi.ProtobufGenerator;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ExamplesTest {

    @Test
    public void examplesRunToTheEnd() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is swapped for a buffer and restored in finally, so a failing example still
        // leaves System.out in place.
        System.setOut(new PrintStream(printed, true));
        try {
            Examples.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().endsWith("Examples completed normally.\n"));
    }

    /** An engine stand-in that answers each framed request with the request itself. */
    @Test
    public void threadedExampleSendsEachRequestAndReadsItsReply() throws Exception {
        List<Long> ids = new ArrayList<Long>();
        // Port 0 lets the system choose a free port, which the client receives as host:port.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread echo = new Thread(() -> {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    for (int i = 0; i < 3; i++) {
                        // Each frame is an unsigned two-byte length followed by that many message
                        // bytes, and the reply sends the same frame back unchanged.
                        byte[] body = new byte[in.readUnsignedShort()];
                        in.readFully(body);
                        Transaction t = new Transaction(MessageApiEncoding.getDefault());
                        TransactionCodec.NAKED.decode(t, new BufferedInputStream(new ByteArrayInputStream(body)));
                        assertTrue(t.hasSegment(SegmentType.RQO));
                        ids.add(t.getApi().getField("smh_client_tran_type").getLong(t));
                        out.writeShort(body.length);
                        out.write(body);
                    }
                } catch (Throwable e) {
                    ids.clear();
                    try { server.close(); } catch (Exception ignored) { }
                }
            });
            echo.start();
            // The echo loop answers three requests; the expected ids 0, 1, 2 are the client tran
            // types it recorded, in arrival order.
            ThreadedExample.main("localhost:" + server.getLocalPort(), "3", "1");
            // join makes the echo thread's additions to ids visible here before the assertion
            // reads them.
            echo.join();
        }
        assertEquals(List.of(0L, 1L, 2L), ids);
    }

    @Test
    public void protobufFileHasOneMessagePerSegment() {
        String proto = ProtobufGenerator.generateProtobufFile();
        assertTrue(proto.startsWith("syntax = \"proto2\";\npackage msgapi;"));
        // Multiline mode anchors ^ at each line, so every top-level "message X {" name is
        // collected in order.
        Matcher m = Pattern.compile("(?m)^message (\\w+) \\{").matcher(proto);
        List<String> messages = new ArrayList<String>();
        while (m.find()) messages.add(m.group(1));
        MessageAPI api = MessageAPI.getDefault();
        int segments = 0;
        for (SegmentType t : SegmentType.values()) {
            if (api.getSegment(t) != null && t != SegmentType.YYY) segments++;   // the internal YYY has no message
        }
        // The extra one is the Transaction message, which must come last.
        assertEquals(segments + 1, messages.size());
        assertTrue(messages.contains("Z15"));
        assertEquals("Transaction", messages.get(messages.size() - 1));
        // Field lines are matched as exact text, including the double spaces in the bytes field.
        assertTrue(proto.contains("optional double rrr_score_1 = 1;"));
        assertTrue(proto.contains("optional string smh_tran_type = 2;"));
        assertTrue(proto.contains("optional bytes  z00_variable_data  = 3;"));
    }
}
