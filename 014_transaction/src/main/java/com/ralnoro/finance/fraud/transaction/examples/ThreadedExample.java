/*
 * Command-line load driver: takes the addresses, the transaction count, the thread count and the
 * connection mode from positional arguments. It then starts that many workers that share one
 * TransactionFactory and one connection Factory. Each worker pulls requests until the factory
 * returns null and retries a request on a new connection after any IOException. A worker stops
 * early when no address accepts a connection, and run returns after every worker has joined.
 */
package com.ralnoro.finance.fraud.transaction.examples;

import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.io.IOException;
import java.net.InetSocketAddress;

public class ThreadedExample {

    public static void main(String... args) throws Exception {
        new ThreadedExample(args).run();
    }

    /**
     * "hostA:5020,hostB" gives hostA port 5020 and hostB port 5018. A non-numeric port throws
     * NumberFormatException, and each host name is resolved when its InetSocketAddress is built.
     */
    private static InetSocketAddress[] parseAddrs(String saddrs) {
        String[] tgts = saddrs.trim().split(",");
        InetSocketAddress[] rv = new InetSocketAddress[tgts.length];
        for (int i = 0; i < tgts.length; i++) {
            String[] x = tgts[i].split(":");
            int port = (x.length == 1)? 5018: Integer.parseInt(x[1]);
            rv[i] = new InetSocketAddress(x[0], port);
        }
        return rv;
    }

    private final MessageApiEncoding apie = MessageApiEncoding.getDefault();

    private final OdeConnection.Factory connectionFactory;

    private final TransactionFactory transactionFactory;

    private int transactionCount = 1000;

    private int threadCount = 2;

    /**
     * Positional arguments are addresses, count, threads and mode. The defaults are
     * localhost:5018, 1000, 2 and STICKY, and the mode must match ROTATE or STICKY exactly or
     * valueOf throws.
     */
    private ThreadedExample(String... args) {
        InetSocketAddress[] saddrs = (args.length > 0)?
                parseAddrs(args[0]):
                new InetSocketAddress[] { new InetSocketAddress("localhost", 5018) };

        if (args.length > 1) {
            transactionCount = Integer.parseInt(args[1]);
        }

        if (args.length > 2) {
            threadCount = Integer.parseInt(args[2]);
        }


        OdeConnection.Factory.Mode mode = (args.length > 3)?
                OdeConnection.Factory.Mode.valueOf(args[3]):
                OdeConnection.Factory.Mode.STICKY;

        this.connectionFactory = new OdeConnection.Factory(mode, saddrs);
        // The count is a total shared by all threads, not a per-thread count, because every worker
        // draws from this one factory.
        this.transactionFactory = new TransactionFactory(apie, transactionCount);

    }

    /**
     * All threads are created before any is started, and join blocks until each finishes.
     */
    private void run() throws InterruptedException {
        Thread[] threads = new Thread[threadCount];
        for (int i = 0; i < threadCount; i++) {
            threads[i] = new Thread(new Worker(), "Thread-" + i);
        }

        for (Thread thread: threads) {
            thread.start();
        }

        for (Thread thread: threads) {
            thread.join();
        }
    }

    class Worker implements Runnable {

        /**
         * Each worker keeps its own connection across requests, so connections are never shared
         * between threads.
         */
        private OdeConnection cnxn;

        @Override
        public void run() {
            Transaction rqst;
            // null means the shared limit has been reached by some thread.
            while ((rqst = transactionFactory.createRequest()) != null) {
                
                // loop until transaction is processed or 
                // connection factory fails to create connection
                
                while (true) {
                    // (re)connect if no connection is available
                    if (cnxn == null || cnxn.isClosed()) {
                        try {
                            cnxn = connectionFactory.createConnection();
                        }
                        catch (OdeConnection.NoOdeAvailable e) {
                            OdeConnection.log(rqst + " failed (worker exiting): " + e);
                            // Returning drops the current request and ends only this worker; other
                            // workers keep trying on their own.
                            return;
                        }
                    }
                    try {
                        // The reply is ignored; break moves on to the next request.
                        cnxn.execute(rqst);
                        break;
                    }
                    catch (IOException e) {
                        OdeConnection.log(rqst + " failed @" + cnxn + ": " + e);
                        // Closing makes isClosed true, so the next pass reconnects and sends the
                        // same request again.
                        cnxn.close();
                    }
                }
            }
            // Closes the connection that was kept after the requests run out.
            if (cnxn != null) {
                cnxn.close();
            }
        }
    }
}
