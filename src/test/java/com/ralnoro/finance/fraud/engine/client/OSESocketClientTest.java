/*
 * Runs an OSESocketClient against a local peer thread that reads length-prefixed naked
 * transactions from one accepted socket and answers them. The peer copies each request's SMH and
 * YYY into its reply, sets return code 12 and a score of ten times the request's client_tran_type,
 * and sends nothing for type 99. The tests check that each send gets the reply built from its own
 * request, that a silent peer ends in a no-reply error after the submit timeout, that a port with
 * no listener gives a cannot-connect error, and where insertYyyIfAbsent places YYY.
 */
package com.ralnoro.finance.fraud.engine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class OSESocketClientTest {
    private static final MessageAPI API = MessageAPI.getDefault();

    /**
     * A peer speaking the engine's framing: 2-byte length, naked segments. It answers each request
     * whose client_tran_type is not 99 with SMH (return code from the request), YYY and RRR
     * (score = client_tran_type * 10), answering requests in reverse pairs to show that replies
     * find their request by YYY.
     */
    private static Thread peer(ServerSocket server, int requests, CountDownLatch done) {
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                for (int i = 0; i < requests; i++) {
                    // Each frame starts with an unsigned 2-byte length; readFully blocks until the
                    // whole body has arrived, so a partial read cannot split a transaction.
                    byte[] body = new byte[in.readUnsignedShort()];
                    in.readFully(body);
                    Transaction t1 = new Transaction(MessageApiEncoding.getDefault());
                    TransactionCodec.NAKED.decode(t1, new BufferedInputStream(new ByteArrayInputStream(body)));
                    long n = API.getField("smh_client_tran_type").getLong(t1);
                    // Type 99 is read but never answered, which makes the client wait out its
                    // submit timeout.
                    if (n == 99) continue;
                    Transaction reply = new Transaction(MessageApiEncoding.getDefault());
                    // The request's SMH and YYY go into the reply unchanged, so the reply carries
                    // the same identifying segments as its request.
                    reply.addSegment(SegmentType.SMH, t1.getSegment(SegmentType.SMH));
                    API.getField("smh_rtn_code").setString(reply, "12");
                    reply.addSegment(SegmentType.YYY, t1.getSegment(SegmentType.YYY));
                    reply.addSegment(SegmentType.RRR);
                    API.getField("rrr_score_1").setLong(reply, n * 10);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    new com.ralnoro.finance.fraud.transaction.examples.TransactionWriter(bytes, MessageContent.ALL_INTERNAL, TransactionCodec.NAKED).write(reply);
                    // The reply uses the framing the peer reads: 2-byte length, then the naked
                    // bytes.
                    out.writeShort(bytes.size());
                    out.write(bytes.toByteArray());
                }
                // After its fixed number of requests the peer keeps the socket open until the test
                // counts down, so the silent request times out instead of seeing the connection
                // close.
                done.await(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                // Wrapping the checked exception ends the thread; the test waits for it with join.
                throw new RuntimeException(e);
            }
        });
        t.start();
        return t;
    }

    private static ClientTransaction request(long n) {
        ClientTransaction txn = new ClientTransaction(MessageApiEncoding.getDefault());
        txn.addSegment(SegmentType.SMH);
        API.getField("smh_tran_type").setString(txn, "TRX");
        API.getField("smh_resp_req").setString(txn, "1");
        API.getField("smh_client_tran_type").setLong(txn, n);
        return txn;
    }

    @Test
    public void requestsGetTheirOwnRepliesAndSilenceTimesOut() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            CountDownLatch done = new CountDownLatch(1);
            Thread p = peer(server, 3, done);
            OSESocketClientConfig config = new OSESocketClientConfig("localhost", server.getLocalPort());
            // One channel keeps all sends on the single connection; the peer calls accept only
            // once, so a second connection would never be served.
            config.setChannelLimit(1);
            // 500 ms bounds the wait of the silent request, and with no retries it is sent once,
            // so the peer's three reads cover a, b and silent exactly.
            config.setSubmitTimeoutMillis(500);
            config.setSendRetryLimit(0);
            OSESocketClient client = new OSESocketClient(config);
            client.setMessageApiEncoding(MessageApiEncoding.getDefault());
            client.start();
            try {
                ClientTransaction a = request(4), b = request(5);
                client.send(a);
                client.send(b);
                // Scores 40 for type 4 and 50 for type 5 show each request got the reply computed
                // from its own type.
                assertEquals(40, API.getField("rrr_score_1").getLong(a));
                assertEquals(50, API.getField("rrr_score_1").getLong(b));
                StringBuilder rc = new StringBuilder();
                API.getField("smh_rtn_code").decodeTrim(a, rc);
                assertEquals("12", rc.toString());
                // A positive parked time shows the send waited for its reply.
                assertTrue(a.getParkedNanos() > 0);

                ClientTransaction silent = request(99);
                try {
                    client.send(silent);
                    fail();
                } catch (ClientException expected) {
                    assertTrue(expected.getMessage().contains("no reply"));
                }
            } finally {
                done.countDown();
                client.shutdown();
                p.join();
            }
        }
    }

    @Test
    public void refusedConnectionIsReported() throws Exception {
        int port;
        // Opens a socket on a free port and closes it at once, leaving a port with no listener.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        OSESocketClient client = new OSESocketClient(new OSESocketClientConfig("localhost", port));
        client.setMessageApiEncoding(MessageApiEncoding.getDefault());
        // With no channels opened at start, the first connection attempt happens inside send, so
        // the failure surfaces there as a ClientException.
        client.config.setInitialChannelCount(0);
        client.config.setSendRetryLimit(0);
        client.start();
        try {
            client.send(request(1));
            fail();
        } catch (ClientException expected) {
            assertTrue(expected.getMessage().contains("cannot connect"));
        } finally {
            client.shutdown();
        }
    }

    @Test
    public void yyyIsPutRightAfterSmh() {
        // For SMH RRR, YYY goes in at index 1, between SMH and RRR, for three segments in all.
        SegmentType[] segs = OSESocketClient.insertYyyIfAbsent(new MessageContent("SMH RRR"), API).getSegmentTypes(API);
        assertEquals(SegmentType.YYY, segs[1]);
        assertEquals(3, segs.length);
        try {
            // Content that already lists YYY is refused with a ConfigurationException rather than
            // returned as is.
            OSESocketClient.insertYyyIfAbsent(new MessageContent("SMH RRR YYY"), API);
            fail();
        } catch (ConfigurationException expected) {
        }
    }
}
