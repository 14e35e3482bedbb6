package com.ralnoro.finance.fraud.engine.python;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.CountStatistic;
import com.ralnoro.finance.fraud.transaction.Encoding;

import io.netty.util.internal.ConcurrentSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Runs startCount external Python processes that connect back to a local ServerSocket. Nearly all
 * state is static, so it is shared by every instance.
 */
public class PythonController extends Python {

    // Log4j logger
    public final static Logger logger = Logger.getLogger(PythonController.class);

    // Set of running Python processes
    public final static ConcurrentSet<Process> pythonProcesses = new ConcurrentSet<>();

    // Set of Python processes that have already been asked to restart during this deployment
    public static final ConcurrentSet<Process> redeployPythonProcesses = new ConcurrentSet<>();

    // Set of Java threads scheduled to start Python processes
    public static final ConcurrentSet<Thread> startThreads = new ConcurrentSet<>();

    // Set of Java Futures for socket connections scheduled to be redeployed
    public static final ConcurrentSet<Future<?>> redeploySocketThreads = new ConcurrentSet<>();

    // Map of Java Futures for active socket connections indexed by the socket runnable
    public static final ConcurrentHashMap<Runnable, Future<?>> socketThreads = new ConcurrentHashMap<>();

    public static PythonConfig config;

    // Java Thread for listener connection from Python model allowing socket IO access for the PStreamServer
    Thread listenerThread = null;

    // ServerSocket for listener connections
    private ServerSocket serverSocket = null;

    // Our input transaction queues
    private static volatile BlockingQueue<ServerTransaction>[] trxQueueArray = new ArrayBlockingQueue[2];
    public static volatile BlockingQueue<ServerTransaction> trxQueue = null;
    public static volatile int currentQueueIndex, oldQueueIndex, newQueueIndex;
    public static AtomicBoolean swapQueue = new AtomicBoolean(false); // force new queue creation
    public static volatile int maxQueueSize = 0; // steady state is 0

    private static ExecutorService threadPool;

    // PStreamServer start/redeploy flags
    private static AtomicBoolean redeployFlag = new AtomicBoolean(false);
    private static volatile boolean startFlag = false;
    // When init is true, start has already been called the first time
    private static volatile boolean init = false;
    private static volatile boolean active = false;

    // Count of initialized Python processes
    public static AtomicInteger initCount = new AtomicInteger(0);
    // Count of Python processes that have already been asked to restart during this deployment
    public static AtomicInteger redeployCount = new AtomicInteger(0);

    // Controller Metrics
    public static volatile CountStatistic trxCount = new CountStatistic("Python Total Transactions");
    public static volatile CountStatistic pythonTimeOutCount = new CountStatistic("Python Transaction Timeouts");
    public static volatile CountStatistic socketTimeOutCount = new CountStatistic("Python Socket Timeouts");
    public static volatile CountStatistic trxErrorCount = new CountStatistic("Python Engine Errors");
    public static volatile CountStatistic queueErrorCount = new CountStatistic("Python Queue Errors");

    /**
     * Each construction replaces the static config and thread pool. Both queues are sized from the
     * default config (3), so a later setQueueSize does not resize them. The pool runs one task per
     * accepted Python connection, and the default startCount of 1 gives 4 threads.
     */
    public PythonController() {
        PythonController.config = new PythonConfig();
        trxQueueArray[0] = new ArrayBlockingQueue<>(config.queueSize);
        trxQueueArray[1] = new ArrayBlockingQueue<>(config.queueSize);
        trxQueue = trxQueueArray[0];
        currentQueueIndex = 0;
        newQueueIndex = 0;
        PythonController.threadPool = Executors.newFixedThreadPool((config.startCount * 2) + 2);
    }

    @Override
    public void start() {
        long time = System.nanoTime();

        if (redeploying()) {
            // redeploy in progress, Python handles its own restarts
            return;
        }

        if (!init) {
            logger.info("starting controller");
        }

        // Set even when startPython fails, because the IOException below is only printed.
        init = true;

        try {
            startPython();
        } catch (IOException e) {
            e.printStackTrace();
        }

        time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - time);
        logger.info("started, elapsed=" + formatInterval(time));
    }

    @Override
    public void stop() {
        // Clears restartable first, so start threads whose process dies during the shutdown do not
        // relaunch it.
        PythonStartThread.stop();
        redeploying(false);
        // With active false, submit() drops new transactions.
        setActive(false);

        // Close listener socket
        logger.info("stopping Python listener");
        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                // Closing makes the blocked accept() throw, which ends the listener loop.
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        listenerThread = null; // when this gets nulled, PStreamServer can start fresh

        // First shutdown the Python clients and their scoring engines
        logger.info("stopping Python connections");
        for (Runnable runnable : socketThreads.keySet()) {
            Future<?> future = socketThreads.get(runnable);
            future.cancel(true);
        }

        // Give the threads some exit time
        sleep(config.stopPythonWaitMillis);

        // If all the socket tasks are canceled, then processes should die
        // Now force any remaining processes to die.
        if (pythonProcesses.size() > 0) {
            logger.debug("stopping Python processes");
        }
        // Removing entries while iterating is allowed on this concurrent set.
        for (Process process : pythonProcesses) {
            process.destroy();
            pythonProcesses.remove(process);
        }
        initCount.set(0); // start fresh with model initializations
    }

    @Override
    public void redeploy() {
        // Only one redeploy runs at a time. In this class only stop() clears the flag again.
        if (redeploying()) {
            logger.info("Python redeploy already active");
            return;
        }

        logger.info("reploying Python processes");
        // With no live processes there is nothing to restart, so this does a plain start without
        // swapping the queue.
        if (pythonProcesses.isEmpty()) {
            try {
                startPython();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        // Create a new queue and swap in the buffer for packages that need to queue up while that redeploy happens
        if (swapQueue.compareAndSet(false, true)) {

            redeploying(true); // signals Python restarts when killed

            // Collect all the Python processes prior to killing them off
            redeployPythonProcesses.clear();
            // Snapshot of the processes to restart. Start threads remove each one from it when it
            // exits.
            for (Process process : pythonProcesses) {
                redeployPythonProcesses.add(process);
            }
            redeployCount.set(redeployPythonProcesses.size());

            // Shutdown the Python clients and their engines, Python processes will restart automatically
            redeploySocketThreads.clear(); // sanity check
            for (Runnable runnable : socketThreads.keySet()) {
                Future<?> future = socketThreads.get(runnable);
                redeploySocketThreads.add(future);
            }

            // Reconnect the clients one at a time as the Python processes return
            Iterator<Future<?>> fit = redeploySocketThreads.iterator();
            // Each call cancels only one socket task. The remaining futures stay in
            // redeploySocketThreads.
            if (fit.hasNext()) {
                Future<?> future = fit.next();
                future.cancel(true);
                redeploySocketThreads.remove(future);
                redeployCount.decrementAndGet();
            }

            // Give the threads some exit time
            sleep(config.redeployPythonWaitMillis);

            // If all the socket tasks are canceled, then processes should die
            // Now force any remaining processes to die
            if (redeployCount.get() != redeployPythonProcesses.size()) {
                Iterator<Process> pit = redeployPythonProcesses.iterator();
                if (pit.hasNext()) {
                    Process process = pit.next();
                    process.destroy();
                    redeployCount.set(redeployPythonProcesses.size());
                }
            }
        }
    }

    @Override
    public void submit(ServerTransaction txn) {
        // Add the transaction to the trxQueue, if queue is not full
        if (active & getProcessCount() > 0) {
            try {
                // The txn monitor must be held to call txn.wait. The wait releases it so another
                // thread can notify the transaction. The wait returns after pythonTimeoutMillis
                // (1000 ms by default) even without a reply, and nothing is counted here in that
                // case.
                synchronized (txn) {
                    // getTrxQueue() may swap queues first. The put below then goes to the static
                    // field it just set.
                    if (getTrxQueue().remainingCapacity() > 0) {
                        trxQueue.put(txn);
                        int c = trxQueue.size();
                        if (c > maxQueueSize) {
                            maxQueueSize = c;
                        }
                        // wait for response from Python
                        txn.wait(config.pythonTimeoutMillis);
                    } else {
                        // A full queue rejects the transaction at once, with no wait.
                        statIncr(queueErrorCount);
                    }
                }
            } catch (InterruptedException e) {
                // The thread's interrupt status is restored for the caller.
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void shutdown() {
        logger.info("Python shutdown");
        stop();
        // Interrupts any pool tasks still running after stop() cancelled them.
        threadPool.shutdownNow();
    }

    @Override
    public void accept(Stat.Visitor v) {
        v.visit(trxCount);
        v.visit(pythonTimeOutCount);
        v.visit(socketTimeOutCount);
        v.visit(trxErrorCount);
        v.visit(queueErrorCount);
    }

    @Override
    public String display() {
        return toString();
    }

    private void startPython() throws IOException {

        // Counted down exactly once on every path (bind success, bind failure, existing listener),
        // so latch.await() below cannot hang.
        final CountDownLatch latch = new CountDownLatch(1); // used to start process threads after port is listening
        starting(true);

        logger.info(config.toString());

        Runnable listener = new Runnable() {
            @Override
            public void run() {

                try {
                    // If the port is already bound, this throws and the listener thread ends. The
                    // isAlive() check then skips starting any processes.
                    serverSocket = new ServerSocket(config.serverPort);
                    latch.countDown(); // allow Python inst threads to start
                    logger.info("listener is active and listening on port " + config.serverPort);

                    try {
                        for (;;) {
                            Socket pythonSocket = serverSocket.accept();
                            Runnable runnable = new PythonSocket(pythonSocket);
                            ((PythonSocket) runnable).setRunnable(runnable);

                            // Java threads for connected clients
                            Future<?> future = threadPool.submit(runnable);
                            socketThreads.put(runnable, future);
                        }
                    } catch (IOException e) {
                        logger.debug("Socket closed  [" + config.serverPort + "]");
                    }
                } catch (IOException e) {
                    logger.error("IOException creating socket");
                    e.printStackTrace();
                    latch.countDown(); // allow Python inst threads to start
                }
                logger.info("listener terminated");
            }
        };

        // Reuses a running listener. stop() nulls listenerThread, so the next start creates a new
        // one.
        if (listenerThread == null) {
            logger.info("starting python listener");
            listenerThread = new Thread(listener);
            listenerThread.setName("Python Listener");
            listenerThread.start();
        } else {
            latch.countDown(); // allow Python inst threads to start
        }

        // A little extra sleep here allows the ServerSocket to
        // begin listening.
        sleep(1000);

        // After the 1 s sleep, a listener that failed to bind has already ended.
        try {
            latch.await(); // Wait for the listener thread to start
            if (listenerThread.isAlive()) {
                logger.info("starting Python scoring engines... ");
                // Re-enables the restarts that stop() disabled.
                PythonStartThread.start();

                // Start the missing number of Python processes
                int cnt = config.startCount - pythonProcesses.size();
                if (cnt == 0) {
                    logger.info("Python scoring engines already started");
                }

                for (int i = 0; i < cnt; i++) {
                    // Ids restart at 0 on every call. They are used only in thread names.
                    Thread t = new Thread(new PythonStartThread(i));
                    t.setName("Python Starter " + i);
                    startThreads.add(t);
                    t.start();
                }
            }
        } catch (InterruptedException e) {
            logger.error("could not start Python processes");
            e.printStackTrace();
        }
    }

    // Provides thread safety to managing multiple transaction queue instances.
    // If the current queue is selected to be swapped out for a new one,
    // a synchronized lock is obtained.
    // Swapping queues is necessary so that packages can build up in a
    // buffer queue while all the Python instances are killed and redeployed.
    // This avoids the need for a full quiesce or permanent requeues of
    // transaction in order to break processing out of a concurrent hash map
    public static synchronized BlockingQueue<ServerTransaction> getTrxQueue() {
        // The CAS gives one swap per redeploy request, and the method lock serialises callers.
        if (swapQueue.compareAndSet(true, false)) {
            // banked queue selected for use, creating new buffer queue
            oldQueueIndex = currentQueueIndex;

            if (currentQueueIndex == 0) {
                newQueueIndex = 1;
            } else {
                newQueueIndex = 0;
            }

            // Queues alternate 0, 1, 0. The second swap clears queue 0, so anything still left in
            // it is dropped.
            trxQueueArray[newQueueIndex].clear();
            trxQueue = trxQueueArray[newQueueIndex];
            currentQueueIndex = newQueueIndex;
        }
        return trxQueue;
    }

    private static class PythonStartThread implements Runnable {

        public final static Logger logger = Logger.getLogger(PythonStartThread.class);

        long startTime;
        /**
         * Captures config once, when this class is first initialised. Later constructions of the
         * controller are not seen here.
         */
        private static PythonConfig cfg = config;
        private static PythonProcessBuilder ppb;
        private OutHandler errThread = null;
        private OutHandler outThread = null;

        private int id;
        private int restarts = 0;
        /**
         * Shared by every start thread. One process going past its restart limit stops restarts
         * for all of them.
         */
        private static Boolean restartable = true;

        // Populate static environment parameters
        static {
            // Runs once per class load, so a serverPort changed afterwards is not passed on as
            // PORT.
            ppb = cfg.processBuilder;
            Map<String, String> env = ppb.getEnv();
            env.put("PORT", Integer.toString(cfg.serverPort));
            env.put("OSE_MSG_ENCODING", Encoding.DEFAULT.charsetName);
        }

        PythonStartThread(int id) {
            this.id = id;
        }

        @Override
        public void run() {

            // While startFlag is true the loop body runs only once: an exiting process is neither
            // counted nor relaunched, and the thread ends.
            try {
                do {
                    // If this is a redeploy, reset the number or restarts so that each model
                    // gets maximum restart attempts.
                    // Each individual model is then in effect limited to retries
                    // before it is decommissioned
                    if (redeploying()) {
                        restarts = 0;
                    }

                    long threadId = Thread.currentThread().getId();
                    ProcessBuilder pb = ppb.getProcessBuilder(threadId, cfg);
                    Process process = pb.start();
                    // Added before its output readers start, so getProcessCount() counts it and
                    // submit() can accept work right away.
                    pythonProcesses.add(process);
                    logger.info("starting Python process... ");

                    startTime = System.currentTimeMillis();

                    // Consume the stdout and stderr output of log from Python procs
                    errThread = new OutHandler(process.getErrorStream());
                    errThread.setName("Python stderr  " + id);
                    outThread = new OutHandler(process.getInputStream());
                    outThread.setName("Python stdout  " + id);
                    errThread.start();
                    outThread.start();

                    // Block on process termination
                    process.waitFor();
                    // Joining the readers makes sure all process output is logged before the
                    // process is removed.
                    errThread.join();
                    outThread.join();
                    logger.info("Python process terminated");
                    pythonProcesses.remove(process);

                    if (redeploying()) {
                        // Each exit during a redeploy shrinks the snapshot and keeps redeployCount
                        // equal to its size.
                        redeployPythonProcesses.remove(process);
                        redeployCount.set(redeployPythonProcesses.size());
                        logger.info("Python process will restart due to reployment");
                        // Give the threads some exit time
                        sleep(config.redeployPythonWaitMillis);
                    }

                    // The count belongs to each thread. With the default restartCount of 5, the
                    // sixth exit ends the thread.
                    if (!redeploying() && !PythonController.starting()) {
                        // The process exited outside of a redeploy or start

                        // Evaluate number of restarts for this process
                        restarts++;
                        if (restarts > cfg.restartCount) {
                            restartable = false;
                            logger.info("restart count exceeded - Python process will not restart");
                        } else {
                            logger.info("Python process will restart - restarts = " + restarts);
                        }

                        if (!restartable) {
                            return; // exit the daemon thread
                        }
                        PythonController.sleep(1000);
                    }
                } while (!PythonController.starting());
            } catch (IOException e) {
                // A launch failure ends this thread without retrying.
                e.printStackTrace();
            } catch (InterruptedException e) {
                // catch interrupts during startup
                logger.debug("Python thread interrupt exception");
            } finally {
                startThreads.remove(Thread.currentThread());
            }
        }

        public static void stop() {
            restartable = false;
        }

        public static void start() {
            restartable = true;
        }

    }

    private static class OutHandler extends Thread {

        public final static Logger logger = Logger.getLogger(OutHandler.class);

        private InputStream is;

        OutHandler(InputStream is) {
            this.is = is;
        }

        @Override
        public void run() {
            InputStreamReader isr = null;
            BufferedReader br = null;
            try {
                isr = new InputStreamReader(is);
                br = new BufferedReader(isr);
                String line = null;
                while ((line = br.readLine()) != null) {
                    logger.info("> " + line);
                    // Checked only after a line arrives. A readLine() that is blocked is not
                    // interrupted.
                    if (Thread.interrupted()) {
                        logger.debug("interrupted");
                        break;
                    }
                }
            } catch (IOException e) {
                logger.debug("received IOException");
                e.printStackTrace();
            } finally {
                try {
                    if (is != null)
                        is.close();
                    if (isr != null)
                        isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            logger.info("terminated");
        }
    }

    public PythonConfig getConfig() {
        return config;
    }

    public static boolean redeploying() {
        return redeployFlag.get();
    }

    public static void redeploying(boolean b) {
        redeployFlag.set(b);
    }

    public static boolean starting() {
        return startFlag;
    }

    public static void starting(boolean b) {
        startFlag = b;
    }

    public static void setActive(boolean b) {
        PythonController.active = b;
    }

    public int getProcessCount() {
        return pythonProcesses.size();
    }

    private static String formatInterval(long millis) {
        TimeUnit tu = TimeUnit.MILLISECONDS;
        assert tu.toHours(millis) == 0;
        long min = tu.toMinutes(millis);
        long sec = tu.toSeconds(millis);
        // Example: 83,456 ms gives min 1, sec 83, ms 456, then sec 23, printed as "01:23.456".
        // Past 59 minutes the minute field just keeps growing.
        long ms = millis - TimeUnit.SECONDS.toMillis(sec);
        sec -= TimeUnit.MINUTES.toSeconds(min);
        return String.format("%02d:%02d.%03d", min, sec, ms);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            logger.debug(e, e);
            // Restores the interrupt status. In a start thread, the following process.waitFor()
            // then throws InterruptedException, which ends the thread.
            Thread.currentThread().interrupt();
        }
    }

    public static void statIncr(CountStatistic s) {
        s.increment();
    }

    public static void statReset(CountStatistic s) {
        s.reset();
    }

    @Override
    public String toString() {
        StringBuilder output = new StringBuilder();

        // PStreamServer service header and statistics
        output.append("Status: ");
        // The checks are ordered: no processes reports Down even during a redeploy.
        if (pythonProcesses.size() == 0) {
            output.append("Down    ");
        } else if (redeploying()) {
            output.append("Redeploy");
        } else if (!init) {
            output.append("Starting");
        } else {
            output.append("Active");
        }
        output.append("\n");
        output.append("Processes:  " + pythonProcesses.size() + "\n");
        output.append(" \n");

        output.append(fmtStat(trxCount.toString()));
        output.append(fmtStat(trxErrorCount.toString()));
        output.append(fmtStat(pythonTimeOutCount.toString()));
        output.append(fmtStat(socketTimeOutCount.toString()));
        // Counts only the queue currently in use, not the one swapped out.
        output.append("Queued Transactions:     " + trxQueue.size() + "\n");
        output.append(fmtStat(queueErrorCount.toString()));

        return output.toString();
    }

    public String fmtStat(String s) {
        // Expects at least five whitespace-separated words and uses words 1, 2 and 4. Fewer words
        // throw ArrayIndexOutOfBoundsException.
        String[] words = s.trim().split("\\s+");
        String outline = words[1] + " " + words[2] + ":";
        // Pads the label to 25 columns so the values line up.
        outline = String.format("%-25s", outline); // left justify
        outline = outline + words[4] + "\n";
        return outline;
    }

}
