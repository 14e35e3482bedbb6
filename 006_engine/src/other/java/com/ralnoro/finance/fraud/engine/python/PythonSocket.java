/*
 * Serves one connected Python process on its own thread. run takes ServerTransactions from the
 * controller's shared queue, serializes each with ProtobufJavaSetter and sends it as a
 * length-prefixed frame. It then reads a length-prefixed reply, fills the transaction through
 * ProtobufJavaGetter and notifies whoever waits on it. On connecting, the thread also advances
 * PythonController's startup and redeploy counters; during a redeploy, each new connection cancels
 * one older connection thread. An interrupt sends a -1 length and any failure ends the loop; in
 * both cases the socket is closed and the thread unregisters itself.
 */
package com.ralnoro.finance.fraud.engine.python;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.transaction.protobuf.msgapi.ProtobufJavaGetter;
import com.ralnoro.finance.fraud.transaction.protobuf.msgapi.ProtobufJavaSetter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * This class handles the socket connections with Python processes. Each
 * Python process has a single thread of this type associated with it.
 *
 */
public class PythonSocket implements Runnable {

	static final Logger logger = Logger.getLogger(PythonSocket.class);
    /**
     * Static and reassigned by every run, so all instances share one queue.
     */
    public static  BlockingQueue<ServerTransaction> trxQueue;

	private boolean running = true;

	private PythonConfig config = PythonController.config;
	
	private static int id = 0;

	private Socket s;
	
    private int trxCount;
    private int timeOutCount;
    private int errCount;
    /**
     * The wrapper registered in PythonController.socketThreads; run removes it on exit, so
     * setRunnable must be called before the thread ends.
     */
    private Runnable r;

    private ServerTransaction strx;
    
    ProtobufJavaSetter setter = new ProtobufJavaSetter();
    ProtobufJavaGetter getter = new ProtobufJavaGetter();

    /**
     * The constructor that accepts a socket.
     *
     * @param s the socket.
     */

    public PythonSocket(Socket s) {
		this.s = s;
		trxCount = 0;
		timeOutCount = 0;
		errCount = 0;
		
    }
    
    public void setRunnable(Runnable r) {
    	this.r = r;
    }

    /**
     * The run method that dequeues transactions from the queue and submits
     * them to the Python process, then waits for the Python process to
     * return results and stores them in the transaction.
     */

    public void run() {
        
		Thread.currentThread().setName("Python Connection " + getId());
		logger.info("started");

    	DataOutputStream os = null;
    	DataInputStream is = null;
    	trxQueue = PythonController.getTrxQueue();
    
               
        try {
           
             os = new DataOutputStream(s.getOutputStream());
             is =  new DataInputStream(s.getInputStream());
             s.setSoTimeout(PythonController.config.socketTimeoutMillis);
                                  
            logger.info("Python process connected from:" + s.getRemoteSocketAddress());

             // track initialization or redeployment progress of the Python processes
            
            PythonController.initCount.incrementAndGet();
            PythonController.setActive(true);
            // Labelled block: break redeploy skips the rest of the redeploy handling and goes
            // straight to the work loop.
            redeploy:
            if (PythonController.redeploying()) {
            	// During a redeploy, each new connection cancels the Future of one old connection
            	// thread and lowers redeployCount.
            	Iterator<Future<?>> fit = PythonController.redeploySocketThreads.iterator();
            	if(fit.hasNext()) {
	            	logger.info("stopping next Python process...");
	            	Future<?> future = fit.next();
	            	future.cancel(true);
	            	PythonController.redeploySocketThreads.remove(future);
	            	PythonController.redeployCount.decrementAndGet();
	        		// if we ask for Python to stop, then wait for Python Socket Threads to
            		// be re-established up to the redeploy wait timeout, and if this does not complete, then 
            		// abort the current Python and continue with the next one.
					long l = 0;
            		// Polls every 10 ms until redeployCount equals the number of processes being
            		// redeployed; with redeployPythonWaitMillis of 500 that is at most 50 polls.
            		// The sleep helper swallows interrupts, so an interrupt does not cut the wait
            		// short.
            		do {
            			sleep(10);
    		            if (PythonController.redeployCount.get() == PythonController.redeployPythonProcesses.size()) {
    		            	break redeploy;
    		            }
    		            l += 10; 
            		} while (l < config.redeployPythonWaitMillis);
            		
            		// now redeploy has timed out, try to stop the next process

            		Iterator<Process> pit = PythonController.redeployPythonProcesses.iterator();
                	// Once the wait runs out, the first listed old process is destroyed and
                	// redeployCount is set to the list size, the value the next connection's
                	// polling loop compares against.
                	if(pit.hasNext()) {
    	            	Process process = pit.next();
    	            	process.destroy();
    	            	PythonController.redeployCount.set(PythonController.redeployPythonProcesses.size());
                	}
            	} else {
                    PythonController.redeploying(false);
            		logger.info("Python redployment complete");
            	}
            } else if (PythonController.starting() && PythonController.initCount.get() == PythonController.config.startCount) {            	
        		logger.info("Python initialization complete");
            	PythonController.starting(false);
            } 
           
             // submit each transaction to the python process, and wait for it to return
             logger.info("waiting for work...");
             while(running)
             {
            	 strx = trxQueue.take();
            	 // If the interrupt flag is set after a successful take, the taken transaction is
            	 // dropped with no reply and no notify, and -1 is written in place of a frame
            	 // length.
            	 if (Thread.interrupted())
            		 {
            		 	logger.debug("interrupt received - Thread = " + Thread.currentThread().getId());
            		 	int tranlen = -1;
            		 	os.writeInt(tranlen);
            		 	running = false;
            		 	continue;
            		 }
            	 PythonController.statIncr(PythonController.trxCount);
            	 trxCount ++;
            	 byte[] trans =  setter.setProtobufVals(strx);
            	 int tranlen = trans.length;
            	 try
            	 { 
            	  	strx.setPythonStartTime();
	                // A frame is a big-endian 4-byte length followed by the bytes, so a 120-byte
	                // message goes out as 00 00 00 78 and then the payload; the reply uses the
	                // same format.
	                os.writeInt(tranlen);
	            	os.write(trans); 
	         	    int inleng = is.readInt();
	         	    byte[] data = new byte [inleng];
	         	    is.readFully(data);
	         	   strx.setElapsedPythonTime();
	         	    // With a positive timeout, a reply that took longer is read but discarded and
	         	    // only counted. For example, a 50 ms timeout and 80 ms elapsed leave the
	         	    // transaction without Python results.
	         	    if (config.pythonTimeoutMillis > 0 & strx.getElapsedPythonTime() > config.pythonTimeoutMillis  )  
	         	    {
	         	    	 PythonController.statIncr(PythonController.pythonTimeOutCount);
                   	} 
	         	    else 
	            	{
	         	    	getter.getProtobufVals(strx,data);	         	    		
	            	} 
	         	    // Wakes one thread waiting on this transaction's monitor, whether or not
	         	    // results were stored.
	         	    synchronized (strx) {
	         	        strx.notify();
	         	    }
            	 } catch (Exception e)
            	 { 
            	     // A socket timeout is not an EOFException, so it also falls into the else
            	     // branch and is counted both as a timeout and as an error.
            	     if (e instanceof SocketTimeoutException)
            	     {
            	    	 PythonController.statIncr(PythonController.socketTimeOutCount);
            	    	 timeOutCount++; 
            	     }
            	     if (e instanceof EOFException)
            	     {
            	    	 PythonController.statIncr(PythonController.trxErrorCount);
            	    	 errCount ++;
             	     }
            	     else
            	     {
            	    	 e.printStackTrace();
            	    	 PythonController.statIncr(PythonController.trxErrorCount);
            	    	 errCount ++;
            	     	}
            	     synchronized (strx) {
         	        	strx.notify();
            	     }
            		 running = false;
            	 }
             }
        } catch (IOException e)
        {
        		e.printStackTrace();
        }   catch (InterruptedException ie) {
        	   // Reached when take is interrupted while waiting; the -1 length is sent just as in
        	   // the loop.
        	   if (s.isConnected())
        	   {
        		   try {
        			   int tranlen = -1;
        			   os.writeInt(tranlen);
                            }
        		   catch (IOException ioe)
        		   {
        			   ioe.printStackTrace();
        		   }
        	   }
        }
        try
        {
        	s.close();
        }
        catch (IOException ioe)
        { ioe.printStackTrace();}
        		
        logger.info("terminated - Trx Count= " + trxCount + " Timeouts= " + timeOutCount + " Errors= " + errCount);
        
        PythonController.socketThreads.remove(r);
        // Clamped so the connected count never stays below zero.
        if(PythonController.initCount.decrementAndGet() < 0) PythonController.initCount.set(0);
    }
    
    private void sleep(long millis) {
        try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			logger.debug(e, e);
		}
    }

    /**
     * Returns the shared counter and then advances it, so the first thread is named Python
     * Connection 0.
     */
    private synchronized int getId() {
    	int n = id;
    	id++;
    	return n;
    }

}
