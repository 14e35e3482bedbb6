/*
 * Serves one socket connection to a Python process on its own thread, turning queued transactions
 * into length-prefixed protobuf messages and back. run first reads a metadata handshake
 * (waitForPython), which may build Python models from model segment lines and attach them to the
 * multi-org hierarchy, then updates PythonController's shared startup or redeployment state. It
 * then loops taking ServerTransaction objects from the shared queue, writing each as a 4-byte
 * length plus payload, reading the reply the same way, copying results into the transaction and
 * notifying whoever waits on it. An interrupt or an I/O failure during an exchange ends the loop;
 * the thread then closes the socket, removes its Runnable from PythonController.socketThreads and
 * lowers initCount.
 */
package com.ralnoro.finance.fraud.engine.python;

import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.io.MessageApiEncodingFactory;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sas.meta.Model;
import com.ralnoro.finance.fraud.engine.sas.meta.ModelSegment;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.engine.sas.meta.SegmentReference;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiFactory;
import com.ralnoro.finance.fraud.transaction.protobuf.msgapi.ProtobufJavaGetter;
import com.ralnoro.finance.fraud.transaction.protobuf.msgapi.ProtobufJavaSetter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

// One thread per instance of PythonSocket

public class PythonSocket implements Runnable
{
        final static Logger logger = Logger.getLogger(PythonSocket.class);
        /**
         * Shared queue fetched from PythonController after the handshake; every connection thread
         * takes from the same queue, so each transaction goes to one Python process.
         */
        public  static              BlockingQueue<ServerTransaction> trxQueue;
        private boolean running = true;
        private PythonConfig config = PythonController.config;
        /**
         * Static counter behind getId, giving each connection a distinct number starting at 0.
         */
        private static int id = 0;
        private Socket socket;
        private int  trxCount;
        private int timeOutCount;
        private int errCount;
        /**
         * The Runnable as registered in PythonController.socketThreads; it must be set before run
         * finishes so the thread can remove its own entry.
         */
        private Runnable r;
        /**
         * Transaction currently in flight; the submitting thread waits on its monitor, so every
         * path out of a transaction notifies it.
         */
        private ServerTransaction strx;
        private OSE ose;

    ProtobufJavaSetter setter = new ProtobufJavaSetter();
    ProtobufJavaGetter getter = new ProtobufJavaGetter();

    public PythonSocket(Socket socket)
        {
            super();
            this.socket = socket;
            trxCount = 0;
            timeOutCount = 0;
            errCount = 0;
            ose = PythonController.getOSE();
        }

        /**
         * Call before the thread runs, so the final deregistration in run uses the right entry.
         */
        public void setRunnable(Runnable r)
        {
             this.r=r;
        }
        
        @Override
        public void run()
        {
            Thread t = Thread.currentThread();
            // Numbers this connection for the thread name and log lines.
            int idn = getId();
            logger.info("started - Connection id = "+idn);
            Thread.currentThread().setName("Python Connection "+idn);
            DataOutputStream os   = null;
            DataInputStream  is   = null;
            try
            {
                os = new DataOutputStream(socket.getOutputStream());
                is = new DataInputStream(socket.getInputStream());
                // Applies to each read during the handshake, so a Python process that stalls
                // longer between strings fails with SocketTimeoutException, which lands in the
                // IOException handler.
                socket.setSoTimeout(3000); // short socket timeout while waiting for Python metadata
                logger.info("Python process connected from:"+socket.getRemoteSocketAddress());

                waitForPython(is); // wait until results are received from Python metadata

                // Counts connections that finished the handshake; the starting branch compares it
                // with startCount, and run decrements it on exit.
                PythonController.initCount.incrementAndGet();

                if (PythonController.redeploying()) {
                    // when doing redeployment:
                    // each new connection stops one of the old Python connections;
                    // once none are left, wait for the old Python processes to exit
                    // and destroy any that are still running after the wait limit
                    Iterator<Future<?>> fit = PythonController.redeploySocketThreads.iterator();
                    if (fit.hasNext()) {
                        logger.debug("stopping next Python process...");
                        Future<?> future = fit.next();
                        // cancel(true) interrupts the old connection thread, which then sends -1
                        // to its Python process and exits through its own interrupt handling.
                        future.cancel(true);
                        PythonController.redeploySocketThreads.remove(future);
                        PythonController.redeployCount.decrementAndGet();

                    } else {
                        if (PythonController.redeployPythonProcesses.size() != 0) {
                            // Polls every 10 ms. With redeployPythonWaitMillis at 50, l reaches
                            // 10, 20, 30 and 40 and continues, then at 50 every remaining old
                            // process is destroyed, so the wait is about five sleeps.
                            long l = 0;
                            while (true) {
                                Thread.sleep(10);
                                if (PythonController.redeployPythonProcesses.size() == 0) {
                                    break;
                                }
                                l += 10;
                                if (l < config.redeployPythonWaitMillis) {
                                    continue;
                                }
                                Iterator<Process> pit = PythonController.redeployPythonProcesses.iterator();
                                while (pit.hasNext()) {
                                    Process process = pit.next();
                                    process.destroy();
                                    logger.debug("Python process required destroy()");
                                }
                                break;
                            }
                        }
                        // Cleared only after no old connection threads remain and old processes
                        // have exited or been destroyed, so later connections take the normal
                        // path.
                        PythonController.redeploying(false);
                        PythonController.redeployCount.set(0); // redeployment complete, set the count to zero
                        logger.info("Python redeployment complete");
                    }

                } else { // must be starting...
                    // Initialization ends only when the count equals startCount exactly.
                    if (PythonController.starting() &&
                        PythonController.initCount.get() == PythonController.config.startCount) {
                        logger.info("Python initialization complete");
                        PythonController.starting(false);
                    }
                }

                trxQueue = PythonController.getTrxQueue();
                // After the handshake, each read of a Python reply is bounded by the configured
                // socket timeout.
                socket.setSoTimeout(PythonController.config.socketTimeoutMillis);
                PythonController.setActive(true);
                logger.info("waiting for work...");

                while (running)
                {
                    // Blocks until work arrives; an interrupt while blocked raises
                    // InterruptedException, handled by the outer catch.
                    strx = trxQueue.take();
                    // Catches an interrupt that arrived after take returned; Thread.interrupted
                    // also clears the flag. The transaction already taken is released unprocessed.
                    if (Thread.interrupted())
                    {
                        logger.debug("interrupt received - Thread = "+Thread.currentThread().getId());
                        synchronized(strx) {
                            strx.notify();
                        }
                        int tranlen=-1;
                        os.writeInt(tranlen); // terminate Python Process
                        running=false;
                    } 

                    else
                    {

                        trxCount++;
                        byte[] trans = null;
                        try {
                            // An encoding failure drops only this transaction: its waiter is woken
                            // without results, badDataCount rises, and the connection keeps
                            // serving.
                            trans = setter.setProtobufVals(strx);
                        } catch (Exception e) {
                            synchronized(strx) {
                                strx.notify();
                            }
                            logger.info(e);
                            PythonController.statIncr(PythonController.badDataCount);
                            continue;
                        } 
                        int tranlen = trans.length;
                        try
                        {
                    	    // DataOutputStream writes the length as a 4-byte big-endian int before
                    	    // the payload; the reply uses the same framing.
                    	    os.writeInt(tranlen);
                        	os.write(trans);
                            int inleng = is.readInt();
                            byte[] data = readPayload(is, inleng);

                            // Results are copied in only when the Python timeout is disabled (0)
                            // or the elapsed Python time is within it; otherwise the waiter is
                            // woken without these results.
                            if (config.pythonTimeoutMillis==0L || strx.elapsedPythonTime() <= config.pythonTimeoutMillis){
                                getter.getProtobufVals(strx,data);

                            }
                            // Runs whether or not results were applied, so the submitter is always
                            // released here.
                            synchronized(strx)
                            {
                                strx.notify();
                            }

                         } catch (Exception e) {
                                // A timeout is counted here and, not being an EOFException, also
                                // falls into the else branch and counts as an error.
                                if (e instanceof SocketTimeoutException) {
                                    logger.debug("Socket Timeout Exception");
                                    PythonController.statIncr(PythonController.socketTimeOutCount);
                                    timeOutCount++;
                                }

                                if (e instanceof EOFException) {
                                    logger.debug("EOF Exception");
                                    PythonController.statIncr(PythonController.trxErrorCount);
                                    errCount++;
                                } else {
                                    logger.debug("Unknown Exception");
                                    e.printStackTrace();
                                    PythonController.statIncr(PythonController.trxErrorCount);
                                    errCount++;

                                }
                            synchronized(strx)
                            {
                                strx.notify();
                            }
                            // Any failure while exchanging a transaction ends the connection
                            // instead of retrying.
                            running=false;
                        }
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            catch (RuntimeException e)
            {
                e.printStackTrace();
            }

            catch (InterruptedException ie)
            {
                // Sends the -1 terminator so the Python process can exit when this thread is
                // cancelled, for example during redeployment.
                if (socket.isConnected()) {
                    try {
                        int tranlen = -1;
                        os.writeInt(tranlen); // terminate Python Process
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
            try
            {
                socket.close();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
            logger.info("terminated - "+t+": Trx Count= "+trxCount+" Socket Timeouts= "+timeOutCount+" Errors= "+errCount);
            // Removes this connection's Runnable (see setRunnable).
            PythonController.socketThreads.remove(r);
            // Clamped at zero so the count does not stay negative.
            if (PythonController.initCount.decrementAndGet() < 0) {
                PythonController.initCount.set(0);
            }
     }
  
     private synchronized int getId()
     {
         // The instance lock alone would not serialize separate connections; the class lock keeps
         // the static counter unique across threads.
         synchronized (PythonSocket.class) {
             int n = id;
             id++;
             return n;
         }
     }

     // read a length-prefixed payload; the buffer grows only as bytes actually arrive
     private static byte[] readPayload(DataInputStream in, int length) throws IOException
     {
         // Negative lengths are rejected before any reading.
         if (length < 0) {
             throw new IOException("invalid payload length: " + length);
         }
         byte[] buf = new byte[8192];
         // Starts with at most 8192 bytes of capacity, so a large claimed length allocates nothing
         // up front; a length of 0 returns an empty array.
         ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buf.length));
         int remaining = length;
         while (remaining > 0) {
             // For example, length 20000 with full reads takes 8192, 8192, then 3616 bytes; short
             // reads just add iterations.
             int n = in.read(buf, 0, Math.min(buf.length, remaining));
             if (n < 0) {
                 throw new EOFException();
             }
             out.write(buf, 0, n);
             remaining -= n;
         }
         return out.toByteArray();
     }

     // read Python metadata
     private void waitForPython(DataInputStream istream) throws IOException
     {

         // The first string is a comma-separated pair of a number and a MessageAPI name; it is
         // read even when metadata is not required, so the stream stays aligned.
         String csv = istream.readUTF();

         // if metadata isn't required, then skip it and exit this method...
         if (!PythonController.requireMetadata()) {
             // Discards the segment lines up to the empty terminator line.
             slurpData(istream);
             return;
         }

         String[] split = csv.split(",");
         // Checked only when assertions are enabled.
         assert(split.length == 2);
         // the first field must be a number; it is parsed only to validate it
         Long.parseLong(split[0]);
         // The API named in the second field, with the default encoding, supplies the segment
         // layouts used to size the references below.
         MessageAPIEncoding apie = MessageApiEncodingFactory.getDefault().get( MessageApiFactory.getDefault()
                                                                             .getMessageAPI(split[1])
                                                                             , Encoding.DEFAULT);

         // read the model segment data
         ModelSegment[] msegs = readModelSegments(istream);

         // attach a segment reference to each model segment, sized by the
         // segment's invariant length plus the model data length
         for (ModelSegment modelSegment : msegs) {
             // For example, an invariant length of 40 and a modelDataLength of 12 give a reference
             // length of 52.
             Integer invariantLength = apie.api.getSegment(modelSegment.type).getInvariantLength();
             modelSegment.reference = new SegmentReference(ose.sas.getSASMetadata()
                                                          , modelSegment.contentVersion
                                                          , modelSegment.mehKeyFieldName
                                                          , modelSegment.type
                                                          , invariantLength + modelSegment.modelDataLength
                                                          , SegmentReference.IoType.u);
         }

         // take the resulting model segments and construct the models
         Model[] models = constructModels(getDatabase(), apie.api, msegs);

         // take the models and associate them to the "multiorg" keys
         for (Model model : models) {
             // Each model's name must be a key in multiOrgByKey; the model replaces whatever
             // Python model that org held.
             MultiOrg multiOrg = getMultiOrgByKey().get(model.name);
             multiOrg.pythonModel = model;
         }

         // combine each non-tenant multiorg's Python model segments with those of its parent
             MultiOrg[] multiOrgsHierarchy = getMultiOrgByKey().values().toArray(new MultiOrg[getMultiOrgNodeCount()]);
             // Values come in the map's key order. When a parent key sorts before its children, as
             // a prefix does in natural String order, the parent has already absorbed its own
             // parent's segments, so segments accumulate down the chain.
             for (int i = 0; i < multiOrgsHierarchy.length; i++) {
                 MultiOrg curMulti = multiOrgsHierarchy[i];
                 if (curMulti.id != curMulti.tenantMultiOrgId) {
                     // The parent key is this key minus its last character; for example AB3 has
                     // parent AB.
                     String parentKey = curMulti.key.substring(0, curMulti.key.length() - 1);
                     MultiOrg parent = getMultiOrgByKey().get(parentKey);
                     assert parent != null;
                     if (parent.pythonModel != null) {
                         // count covers the longer of the two segment arrays.
                         int count = Math.max(
                               (curMulti.pythonModel == null || curMulti.pythonModel.segments == null) ? 0 : curMulti.pythonModel.segments.length,
                               (parent.pythonModel == null || parent.pythonModel.segments == null) ? 0 : parent.pythonModel.segments.length
                         );
                         MEHSegment[][] segments = new MEHSegment[count][];
                         for (int ii = 0; ii < segments.length; ii++) {
                             if (curMulti.pythonModel == null) {
                                 segments[ii] = parent.pythonModel.segments[ii];
                             } else {
                                 // In each slot the child's segments come first, then the
                                 // parent's.
                                 segments[ii] = concatenate(curMulti.pythonModel.segments[ii], parent.pythonModel.segments[ii]);
                             }
                         }
                         curMulti.pythonModel = new Model(getDatabase(), curMulti.key, segments);
                     }
                 }
             }
             // Publishes the whole hierarchy, including orgs without Python models.
             PythonController.setMetadata(multiOrgsHierarchy);
         }

     // read model segment lines from the input stream until an empty line is found
     public static ModelSegment[] readModelSegments(DataInputStream istream) throws IOException
     {
         ArrayList<ModelSegment> list = new ArrayList();

         String csv;
         while (true)
         {
             csv = istream.readUTF();
             // An empty string ends the list; with no lines at all, the shared empty-array
             // constant is returned.
             if (csv.isEmpty()) {
                 int cnt = list.size();
                 if (cnt == 0) {
                     return ModelSegment.EMPTY_MODEL_SEGMENT_ARRAY;
                 } else {
                     return list.toArray(new ModelSegment[cnt]);
                 }
             }
             else {
                 // Each line is parsed by the ModelSegment constructor.
                 list.add(new ModelSegment(csv));
             }
         }
     }

     /**
      * Reads and discards strings through the empty terminator; if the stream ends first,
      * readUTF's EOFException propagates.
      */
     public static void slurpData(DataInputStream istream) throws IOException  {
         String csv;
         while (true)
         {
             csv = istream.readUTF();
             if (csv.isEmpty()) {
              return;
             }
         }
     }

     // construct an array of Model instances from the model segments, grouped by model name
     public static Model[] constructModels(MEHDatabase db, MessageAPI api, ModelSegment[] msegs) {

         // The overridden get creates and stores an empty list for a new name, so it works as
         // get-or-create; null or empty names return null, which is why the loop below skips them.
         // Keys compare case-insensitively, so Card and card form one model under the spelling
         // seen first.
         TreeMap<String,ArrayList<ModelSegment>> map = new TreeMap<String,ArrayList<ModelSegment>>(String.CASE_INSENSITIVE_ORDER) {
             @Override
             public ArrayList<ModelSegment> get(Object key) {
                 String nodeName = (String)key;
                 if (nodeName==null || nodeName.isEmpty()) return null;

                 ArrayList<ModelSegment> rv = super.get(nodeName);
                 if (rv == null) { rv = new ArrayList<>(); put(nodeName, rv); }
                 return rv;
             }
         };

         for (ModelSegment mseg : msegs) { if (mseg.modelName!=null && !mseg.modelName.isEmpty()) map.get(mseg.modelName).add(mseg); }

         // For example, segments named Card, card and Acct give two models: Acct with one segment
         // and Card with two, in that sorted order.
         int modelCnt = map.size();
         Model[] rv = new Model[modelCnt];
         int i = 0;

         Iterator<Map.Entry<String, ArrayList<ModelSegment>>> mit = map.entrySet().iterator();
         while (mit.hasNext()) {
             Map.Entry<String, ArrayList<ModelSegment>> e = mit.next();
             rv[i++] = new Model(db, api, e.getKey(), e.getValue());
         }

         return rv;
     }

     public <T> T[] concatenate(T[] a, T[] b) {
         int aLen = a.length;
         int bLen = b.length;

         @SuppressWarnings("unchecked")
         T[] c = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen + bLen);
         System.arraycopy(a, 0, c, 0, aLen);
         System.arraycopy(b, 0, c, aLen, bLen);

         return c;
     }

    private TreeMap<String, MultiOrg> getMultiOrgByKey() {
        // Read from the live SAS metadata on each call rather than cached.
        return ose.sas.getSASMetadata().multiOrgByKey;
    }

     private int getMultiOrgNodeCount() {
         return ose.sas.getSASMetadata().multiOrgByKey.values().size();
     }

    private MEHDatabase getDatabase() {
        return ose.meh.database;
    }

    private SegmentReference[] getSegmentReferences() {
        return ose.sas.getSASMetadata().allSegmentRefs;
    }
}
