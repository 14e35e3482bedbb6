/*
 * Opens one TCP connection to a server and exchanges length-prefixed transactions over it. send
 * writes a two-byte unsigned length, then the bytes of each present segment in SegmentType
 * declaration order, then flushes. recv reads the two-byte length, then identifies and decodes
 * segments until that many bytes have been counted. execute runs send and, only when the request
 * asks for a reply, recv. The nested Factory hands out connections from a list of addresses under
 * a lock, and throws NoOdeAvailable once every address has failed to connect in one pass.
 */
package com.ralnoro.finance.fraud.transaction.examples;

import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.util.Bytes;
import com.ralnoro.finance.fraud.transaction.examples.TransactionWriter.OutputStreamAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.annotation.concurrent.ThreadSafe;

class OdeConnection {
    
    /**
     * Prefixes the thread name so that lines from concurrent workers can be told apart.
     */
    static void log(String msg) {
        System.out.println(Thread.currentThread().getName() + " " + msg);
    }

    /**
     * Scratch space for the length prefix, reused by each receive, so only one thread may receive
     * on a connection at a time.
     */
    private final byte[] transactionLengthBuffer = new byte[2];

    private final Socket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private final OutputStreamAdapter outputStreamAdapter;

    OdeConnection(InetSocketAddress saddr) throws IOException {
        log("connecting to " + saddr);
        this.socket = new Socket(saddr.getAddress(), saddr.getPort());
        log("connected  to " + saddr);
        this.inputStream = new BufferedInputStream(socket.getInputStream());
        this.outputStream = new BufferedOutputStream(socket.getOutputStream());
        // The adapter writes into the buffered stream, so its bytes reach the socket only when
        // send flushes.
        this.outputStreamAdapter = new OutputStreamAdapter(outputStream);
    }

    /**
     * Errors while closing are swallowed, so a caller can close after a failed execute without
     * handling a second exception.
     */
    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Any IOException from the send or the receive reaches the caller, and the reply is decoded
     * with the request's own encoding.
     */
    Transaction execute(Transaction rqst) throws IOException {
        send(rqst);

        // smh_resp_req 0 (NONE) means no reply is read. Any other value blocks until a reply
        // arrives.
        if (!rqst.responseRequired()) {
            // one-way - no response to recv
            return null;
        } else {
            // implied two-way
            return recv(rqst.messageApiEncoding);
        }
    }

    /**
     * Socket.isClosed reports only a local close, so a peer that has gone away is noticed only
     * when a later read or write fails.
     */
    public boolean isClosed() {
        return socket.isClosed();
    }

    /**
     * Loops because read may return fewer bytes than asked, for example one byte and then the
     * other; the result is in 0..65535, and end of stream before two bytes gives EOFException.
     */
    private int readTransactionLength(InputStream in) throws IOException {
        int n = 0;
        while (n < 2) {
            int r = in.read(transactionLengthBuffer, n, 2 - n);
            if (r < 0) {
                // socket closed
                throw new EOFException();
            }
            n += r;
        }
        return Bytes.getUnsignedShort(transactionLengthBuffer, 0);
    }

    /**
     * txnLen counts down by each decoded segment's length: a prefix of 300 with segments of 120
     * and 180 leaves 180 and then 0, and the loop ends. Because it is a do-while, at least one
     * segment is read even when the prefix is 0.
     */
    private Transaction recv(MessageApiEncoding apie) throws IOException {
        Transaction reply = TransactionFactory.createTransaction(apie);

        int txnLen = readTransactionLength(inputStream);
        do {
            // Offset 0 peeks at the next bytes without consuming them; reading the segment itself
            // is left to getLength and updateSegment.
            Segment seg = apie.peekSegment(inputStream, 0);
            int segLen = seg.getLength(inputStream, apie.encoding, reply.context);
            reply.updateSegment(inputStream, seg, segLen);
            
            txnLen -= segLen;
        }
        while (txnLen > 0);

        log("rcvd " + reply);
        return reply;
    }

    private void send(Transaction rqst) throws IOException {
        outputStreamAdapter.writeUnsignedShort(MessageContent.ALL_INTERNAL.getLength(rqst));
        // Segments that are absent (null) are skipped, so only present segments follow the length
        // prefix.
        for (SegmentType type: SegmentType.values()) {
            byte[] bytes = rqst.getSegment(type);
            if (bytes != null) {
                outputStreamAdapter.write(bytes, 0, bytes.length);
            }
        }
        // Without this flush the request could sit in the buffer while execute blocks waiting for
        // a reply.
        outputStream.flush();
        log("sent " + rqst);
    }

    @Override
    public String toString() {
        return socket.getInetAddress().toString();
    }

    @ThreadSafe
    static class Factory {
        enum Mode {
            /**
             * Rotate ODEs for every new connection.
             */
            ROTATE,
            /**
             * Connect to same ODE until connection fails, then try the next one.
             */
            STICKY
        }

        private final InetSocketAddress[] saddrs;
        private final Mode mode;
        /**
         * The shared cursor into saddrs, starting at 0; it is read and moved only inside
         * synchronized createConnection.
         */
        private int index;

        Factory(Mode mode, InetSocketAddress[] saddrs) {
            this.mode = mode;
            this.saddrs = saddrs;
        }

        /**
         * Trace with 3 addresses and index 1: in ROTATE mode a successful connect to address 1
         * moves index to 2, while STICKY leaves it at 1. If each connect fails, index goes 2, 0,
         * then back to 1 == start, and NoOdeAvailable is thrown. The connect happens while the
         * lock is held, so other callers wait.
         */
        synchronized OdeConnection createConnection() throws NoOdeAvailable {
            final int start = index;
            while (true) {
                try {
                    OdeConnection rv = new OdeConnection(saddrs[index]);
                    if (mode == Mode.ROTATE) {
                        next();
                    }
                    return rv;
                }
                catch (IOException e) {
                    log("connecting to " + saddrs[index] + " failed: " + e);
                    next();
                    if (index == start) {
                        throw new NoOdeAvailable();
                    }
                }
            }
        }

        /**
         * Wraps to 0 past the last address, so the cursor cycles through the list.
         */
        private void next() {
            if (++index >= saddrs.length) {
                index = 0;
            }
        }
    }

    /**
     * Carries no message; the failures themselves are only logged.
     */
    static class NoOdeAvailable extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
