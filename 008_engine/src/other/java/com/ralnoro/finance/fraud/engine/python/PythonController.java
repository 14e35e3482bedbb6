/*
 * Runs a pool of external Python processes that score transactions over a loopback TCP connection,
 * and feeds them through a shared blocking queue. start() calls startPython(), which opens a
 * listener thread on a loopback ServerSocket, hands each accepted connection to a PythonSocket
 * task on the thread pool, and launches PythonStartThread runners that each spawn, watch and
 * restart one process. submit() puts a transaction on the current queue and waits on that
 * transaction's monitor until it is notified or the Python timeout passes. Nearly all state is
 * static and shared: process and socket-task collections, a two-queue array switched through
 * getTrxQueue() during redeploy, and the starting, redeploying, active and metadata flags. stop()
 * closes the listener first, then cancels socket tasks, then destroys the processes.
 */
package com.ralnoro.finance.fraud.engine.python;

import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.PythonAction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.CountStatistic;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;

import io.netty.util.internal.ConcurrentSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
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

public class PythonController extends Python {

	public static final Logger logger = Logger.getLogger( PythonController.class );	

	/**
	 * Live Python processes; each starter thread adds its process on launch and removes it on
	 * exit, and stop() also removes them.
	 */
	public static final ConcurrentSet<Process> pythonProcesses       	= new ConcurrentSet<Process>(); 
	/**
	 * Snapshot of the processes present when a redeploy began; redeployCount follows its size as
	 * they terminate.
	 */
	public static final ConcurrentSet<Process> redeployPythonProcesses	= new ConcurrentSet<Process>();
	public static final ConcurrentSet<Thread>  startThreads        		= new ConcurrentSet<Thread>();
	/**
	 * Socket-task futures gathered by redeploy() that are still to be cancelled.
	 */
	public static final ConcurrentSet<Future<?>> redeploySocketThreads	= new ConcurrentSet<Future<?>>(); 
	/**
	 * Keyed by the PythonSocket runnable so that stop() and redeploy() can reach each task's
	 * future.
	 */
	public static final ConcurrentHashMap<Runnable, Future<?>> socketThreads      = new ConcurrentHashMap<Runnable, Future<?>>();
	

	/**
	 * PythonStartThread copies this reference into its own static field when that class first
	 * initializes.
	 */
	public static PythonConfig   config; 			// This config is shared by all instances (of this class) since there is only ONE Python pool to be configured
	private Thread listenerThread                = null;
	private ServerSocket serverSocket            = null;
	/**
	 * Set once, on the first start(), from the SMH response-request field offset; submit()
	 * overwrites and restores the byte at this index.
	 */
	private int smhRespReqOffset;
	

	/**
	 * Only one of the two queues is current at a time; both are sized from config.queueSize when
	 * the controller is built, so a later queue-size change does not resize them.
	 */
	private static volatile BlockingQueue<ServerTransaction>[] trxQueueArray = new ArrayBlockingQueue[2];
	public static  volatile BlockingQueue<ServerTransaction> trxQueue = null;
	public static  volatile int currentQueueIndex;
	public static  volatile int oldQueueIndex;
	public static  volatile int newQueueIndex;
	/**
	 * Set to true by redeploy() and cleared by getTrxQueue(), which switches to the other queue
	 * when it sees it set.
	 */
	public static  AtomicBoolean swapQueue = new AtomicBoolean(false);

	/**
	 * High-water mark of the current queue's size, as observed by submit() after each put.
	 */
	public static volatile int maxQueueSize=0;
	
	
	/**
	 * Created in the constructor with startCount*2+2 threads (4 with the default startCount of 1)
	 * and runs the PythonSocket tasks.
	 */
	private static ExecutorService threadPool; 

	private static AtomicBoolean redeployFlag = new AtomicBoolean(false); 
	/**
	 * While true, a starter thread leaves its loop after its process ends instead of restarting
	 * it.
	 */
	private static volatile boolean startFlag = false;
    private static volatile boolean init      = false;
    /**
     * submit() passes transactions straight through unless this is true and at least one process
     * exists.
     */
    private static volatile boolean active    = false;
	
	
	protected static AtomicInteger initCount = new AtomicInteger(0);
	/**
	 * Processes still to be replaced during a redeploy, counted down from N toward 0.
	 */
	protected static AtomicInteger redeployCount = new AtomicInteger(0);
	
    protected static volatile CountStatistic trxCount         = new CountStatistic("Python Total Transactions");
    protected static volatile CountStatistic pythonTimeOutCount    = new CountStatistic("Python Transaction Timeouts");
    protected static volatile CountStatistic socketTimeOutCount    = new CountStatistic("Python Socket Timeouts");
    protected static volatile CountStatistic trxErrorCount    = new CountStatistic("Python Engine Errors");
    protected static volatile CountStatistic queueErrorCount       = new CountStatistic("Python Queue Errors");
    protected static volatile CountStatistic badDataCount          = new CountStatistic("Python BadData Errors");


    private long time;

    /**
     * Starts true; requireMetadata() consumes it once, and stop() and redeploy() set it again so
     * the next caller reloads metadata.
     */
    private static AtomicBoolean metadataFlag = new AtomicBoolean(true);

    protected volatile static MultiOrg[] pythonMetadata;
    
	public PythonController()
	{
		super();
		
		// Each new controller resets the shared config to defaults, for example startCount 1 and
		// queueSize 3.
		config = new PythonConfig(); 
		trxQueueArray[0] = new ArrayBlockingQueue<ServerTransaction>(config.queueSize);
		trxQueueArray[1] = new ArrayBlockingQueue<ServerTransaction>(config.queueSize);
        trxQueue = trxQueueArray[0];
        currentQueueIndex = 0;
        newQueueIndex     = 0;

		threadPool = Executors.newFixedThreadPool(config.startCount*2+2);    // runs the Python socket handlers
	}

	/**
	 * Name:          start()
	 * Description:   Starts Python processes and an accompanying listener thread
	 *
	 */
	@Override
	public void start() {
		// Recorded on every call, including ignored ones, and returned by getTime().
		time = System.nanoTime();
		// A start during a redeploy is ignored so that the redeploy's restart path stays in
		// control.
		if( redeploying() )
		{
			logger.info("redeployment currently active");
			return;
		}
		
		if( !init )
		{
			logger.info("starting controller");
			init = true;
			smhRespReqOffset = apie.smh_resp_req.offset;
		}

		try {
			
			startPython();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Name:           stop()
	 * Description:    Stops all Python process(es) and a dedicated Python listener
	 */
	@Override
	public void stop() {
		PythonStartThread.stop();		// stop restarts
		redeploying( false );			// in case redeploy was active, stop the operation
		setActive( false );
		
		// 1) close the listener socket
		logger.info("stopping Python listener");		
		// Closing the server socket makes the blocked accept() throw, which ends the listener
		// loop.
		if (serverSocket != null && !serverSocket.isClosed() ) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Cleared so that the next startPython() creates a new listener thread.
		listenerThread = null;

		// 2) close the PythonSocket connections
		logger.info("stopping Python connections");		
		// cancel(true) interrupts each socket task; the entries themselves are left in the map.
		for( Runnable task : socketThreads.keySet() )
		{
			Future<?> expectedState = socketThreads.get( task );
			expectedState.cancel(true);
		}
		// Gives the socket tasks time to wind down before their processes are killed.
		sleep( config.stopPythonWaitMillis );

		// 3) kill the processes
		if( pythonProcesses.size() > 0 ) 
			logger.debug("stopping Python processes");

		// Destroying a process releases its starter's waitFor(); because restartable is now false,
		// that starter then leaves its loop.
		for( Process pr : pythonProcesses )
		{
			pr.destroy();
			pythonProcesses.remove( pr );
		}	
		initCount.set(0);
        setMetadataFlag(true);

	}
	
	/**
	 * Name:            redeploy()
	 * Description:     Performs a zero-downtime redeployment of a Python application
	 *
	 */
	@Override
	public void redeploy() {
		if(  redeploying() )
		{
			logger.info("Python redeploy already active");
			return; 			// ignore if already in redeploy mode
		}

		logger.info("redeploying Python processes");
		
		// With no processes running there is nothing to replace, so this is an ordinary start.
		if( pythonProcesses.isEmpty() )
		{
		   	//The system is down.  Redeployment not required. Just start Python processes and return
		    try {
				startPython();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return;
		}

		// Only the caller that flips the flag from false to true performs the redeploy; the flag
		// stays true until getTrxQueue() swaps queues.
		if( swapQueue.compareAndSet(false, true) ) 
		{   
			redeploying(true);
			// 1) add each python process to the redeploy collection
			setMetadataFlag(true);
			redeployPythonProcesses.clear();
			for( Process pr : pythonProcesses )
			{
				redeployPythonProcesses.add(pr);  
			}
		
			redeployCount.set( redeployPythonProcesses.size() );

			//2) collect the task of each PythonSocket wrapper
			redeploySocketThreads.clear();
			for( Runnable sock : socketThreads.keySet() )
			{
				Future<?> expectedState = socketThreads.get( sock );
				redeploySocketThreads.add(expectedState);
			}
			
			// 3) cancel and remove one item from the Set
			Iterator fit = redeploySocketThreads.iterator();
			// Only the first future is cancelled here, which takes redeployCount from N to N-1;
			// the rest remain in redeploySocketThreads.
			if( fit.hasNext() )
			{
				Future<?> f = (Future<?>)fit.next();
				f.cancel(true);
				redeploySocketThreads.remove(f);
				redeployCount.decrementAndGet(); // will decrement from N to 0
			}
		}
	}
    /**
     * <b>Description:</b> Submits a tranaction for processing by a Python component
     * <p>
     * This function will block until the transaction has been scored by Python or sent to an error channel
     * @param txn
     */
    @Override
    public void submit(ServerTransaction txn, PythonAction.Type type)
    {
        // no Python active, pass through
        if( !(active & getProcessCount() > 0) ) 
        	return;
        
        byte[] smh = txn.getSegment( SegmentType.SMH );

        // The original byte is kept so the finally block can put it back, even when the wait is
        // interrupted.
        byte prev = smh[smhRespReqOffset];
        // Marks the SMH segment with the response-request code chosen by the action type's
        // ordinal.
        smh[smhRespReqOffset] = encodedRespReq[type.ordinal()];
        
        try
        {
        	// wait() needs the transaction's monitor; the monitor is released while waiting, which
        	// lets a notifier set the decision.
        	synchronized( txn )
        	{
        		// This capacity check is separate from the put, so put() can still block if other
        		// submitters fill the queue first.
        		if( trxQueue.remainingCapacity() > 0 )
        		{
        			/* Place the transaction on the queue.The call will BLOCK on a full queue */
        			txn.setElapsedPythonTime();
        			trxQueue.put(txn );

        			int c = trxQueue.size();
        			if( c > maxQueueSize )
        				maxQueueSize = c;

        			// A pythonTimeoutMillis of 0 makes this wait until notified, and the timeout
        			// check below then never counts it.
        			txn.wait(config.pythonTimeoutMillis); // will wake up when the processing time has as elapsed or an engine has set the decision
 
        			// Only SCORE actions count toward the transaction and timeout statistics.
        			if( type == PythonAction.Type.SCORE )
        				statIncr(trxCount);


        			// Example: with a 1000 ms limit and 1200 ms elapsed, the timeout counter is
        			// incremented.
        			if( (config.pythonTimeoutMillis > 0) && (txn.elapsedPythonTime() > config.pythonTimeoutMillis) && 
        					type == PythonAction.Type.SCORE)
        			{
        				statIncr(pythonTimeOutCount);
        			}
        		}
        		else
        		{
		    		// queue is full, count the error
        			statIncr(queueErrorCount);
        		}

        	}
        }
        catch(InterruptedException ie)
        {
		   ie.printStackTrace();
		   // Restores the interrupt status so callers further up can still see it.
		   Thread.currentThread().interrupt();
        }
        finally
        {
        	smh[smhRespReqOffset] = prev;
        }
    }            

    /**
	 * Name:           shutdown()
	 * Description:    Tears down the entire Python system
     */
	@Override
	public void shutdown() {
		logger.info("Python shutdown");
		stop();
		// Runs after stop(), so the sockets are already cancelled; shutdownNow also interrupts any
		// pool threads still running.
		threadPool.shutdownNow();
	}
	

    @Override
    public void accept(Stat.Visitor v)
    {
    	v.visit(trxCount);
    	v.visit(pythonTimeOutCount);
    	v.visit(socketTimeOutCount);
    	v.visit(trxErrorCount);
    	v.visit(queueErrorCount);
    	v.visit(badDataCount);
    }
    
	@Override
	public String display()
	{
		return this.toString();
	}
	
	
	////////////// Private methods ///////////////////////////
		
	private void startPython() throws IOException {
		// Keeps startPython() from launching engines until the listener has either bound its port
		// or failed.
		final CountDownLatch latch = new CountDownLatch(1);   // used to wait for the Python listener to start
		Runnable listener = null;

		// Engines launched while this flag is set do not go through restart counting when they
		// exit.
		starting( true );
		logger.info( config.toString() );
		

		listener = (new Runnable(){ 
			public void run()
			{
				try {
					// Bound to the loopback address only, with the default backlog, on the
					// configured port (3978 by default).
					serverSocket = new ServerSocket( config.serverPort, 0, InetAddress.getLoopbackAddress() );
					latch.countDown();
					logger.info("listener is active and listening on port " + config.serverPort  );
					try {
						while (true) {
							Socket pythonSocket = serverSocket.accept();
							// The socket gets its own runnable, which is also the key for its
							// future in socketThreads.
							Runnable runnable = new PythonSocket(pythonSocket);
							((PythonSocket)runnable).setRunnable(runnable);
							Future<?> future = threadPool.submit( runnable); 
							socketThreads.put(runnable, future);
						}
					} catch (IOException ex) {
						// Reached when stop() closes the server socket, or on any other accept
						// failure.
						logger.debug("Socket closed  [" + config.serverPort + "]" );
					}
				} catch (IOException e) {
					logger.error("IOException creating socket");
					e.printStackTrace();
					// Releases the latch on failure so startPython() does not block; the listener
					// thread then ends and is reported as dead.
					latch.countDown();
				}
				logger.info("listener terminated");
			}
		} );

		// start listener
		if( listenerThread == null )
		{
			logger.info("starting python listener");
			listenerThread = new Thread(listener);
			listenerThread.setName("Python Listener");
			listenerThread.start();
		}
		else
			latch.countDown();

		/*
		 * Start the Python engines
		 */
		sleep(1000);  // give listener a chance to startup
		try {
			
			latch.await();   // wait for listener to start up
			
			if (listenerThread.isAlive()) 
			{
				logger.info("starting Python scoring engines... ");
				PythonStartThread.start();     // start restarting engines
				// Starts only the missing processes; for example, 2 configured with 1 running
				// gives 1 starter, and a negative count starts none.
				int cnt = config.startCount - pythonProcesses.size();

				if ( cnt == 0 )
				{
					logger.info("Python scoring engines already started");
					starting(false);
				}
				
				for (int i = 0; i < cnt; i++) {
					Thread starter = new Thread( new PythonStartThread(i) );
					starter.setName("Python Starter "+ i);
					starter.start();
					startThreads.add( starter ); 
				}
			}
			else 
			{
				logger.info("listener has died");				 
				starting(false);
			}
			
		} catch (InterruptedException e) {
			logger.error("could not start Python processes");
			starting(false);
			e.printStackTrace();
		}
	}
	
    public synchronized static BlockingQueue<ServerTransaction> getTrxQueue() {
        // Example: with index 0 current, the swap clears queue 1 and makes it current, while queue
        // 0 keeps its items.
        if( swapQueue.compareAndSet(true, false) )   // switch to the other queue on a queue swap
        {
        	oldQueueIndex = currentQueueIndex;
        	if( currentQueueIndex == 0 )
        		newQueueIndex = 1;
        	else
        		newQueueIndex = 0;
    		
        	trxQueueArray[newQueueIndex].clear();
        	trxQueue = trxQueueArray[newQueueIndex];
    		currentQueueIndex = newQueueIndex;		
        }

        return trxQueue;
    }

	/**
	 * 
	 * Class        : PythonStartThread
	 * Description  : Starts a python engine process.  Monitors and 
	 *                restarts it on failure.  Terminates on system shutdown.
	 *
	 */
	private static class PythonStartThread implements Runnable {

		public static final Logger logger = Logger.getLogger( PythonStartThread.class );
		long startTime;
		/**
		 * Both fields are captured once, at class initialization, from the controller's config at
		 * that time.
		 */
		private static PythonConfig cfg = config;
		private static PythonProcessBuilder ppb = cfg.processBuilder;
		private OutHandler errThread = null;
		private OutHandler outThread = null;
		private int id;
		private int restarts = 0;
		/**
		 * Shared by all starters, so exceeding the restart limit in one thread stops restarts in
		 * every thread.
		 */
		private static Boolean restartable = true;

		static {
			// These variables go into the process builder's environment, which is how the Python
			// process learns the port and the message encoding.
			Map<String, String> env = ppb.getEnv();
			env.put("PORT", Integer.toString( cfg.serverPort ));  
			env.put("OSE_MSG_ENCODING", Encoding.DEFAULT.charsetName );  
		}


		PythonStartThread( int id )
		{
			super();
			this.id = id;
		}

		public void run() {
			try
			{
				/* start a new instance of python process  */
				for (;;) { 
					
					// Resetting the counter means terminations caused by a redeploy never use up
					// the restart limit.
					if( redeploying() )
						restarts = 0;          // this keeps the python process alive during a redeployment
					
					long threadId = Thread.currentThread().getId();
					ProcessBuilder pb = ppb.getProcessBuilder(threadId, cfg);					

					Process process = pb.start(); 
					pythonProcesses.add(process);
					
					logger.info("starting Python process... ");
					startTime = System.currentTimeMillis();
					// Draining stderr and stdout on their own threads keeps the child from
					// blocking on a full pipe.
					errThread = (new OutHandler(process.getErrorStream()));
					errThread.setName("Python stderr  " + id );
					outThread = (new OutHandler(process.getInputStream()));
					outThread.setName("Python stdout  " + id );
					errThread.start();
					outThread.start();
					// The output threads are joined after waitFor() so that all remaining output
					// is logged before the process is reported as terminated.
					process.waitFor();                        // wait for it to stop
					errThread.join();
					outThread.join();

					logger.info("Python process terminated");
					pythonProcesses.remove(process);
					
					// Each process that ends during a redeploy leaves the snapshot, so
					// redeployCount shows how many are left.
					if( redeploying() )
					{
						redeployPythonProcesses.remove(process);
						redeployCount.set(redeployPythonProcesses.size());
						logger.info("Python process will restart due to redeployment");
					}
					
					// Example: with restartCount 5, the sixth unplanned termination clears
					// restartable and stops all further restarts.
					if ((redeploying() == false ) && (starting() == false) && restartable)
					{
						restarts++;
						if (restarts > cfg.restartCount )
						{
							restartable = false;
							logger.info("restart count exceeded - Python process will not restart");
						}
						else
						{
							logger.info("Python process will restart" + " - restarts = "+restarts );
							PythonController.sleep( 1000L );						
						}							
					}				

					
					// Without a restart the loop ends here; otherwise it goes back and launches a
					// fresh process.
					if ( starting() || !restartable )
						break;
				}
			}
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
			catch (InterruptedException e)
			{
				logger.debug("Python thread interrupt exception");
			}
			finally
			{
				// Runs on every exit path, so startThreads only ever holds live starter threads.
				startThreads.remove(Thread.currentThread());
			}
		}
		
		public static void stop()
		{
			restartable = false;
		}
		
		public static void start()
		{
			restartable = true;
		}

	}
	/**
	 * 
	 * Class        : OutHandler
	 * Description  : Logs the I/O from Python stderr and stdout
	 *
	 */	
	private static class OutHandler extends Thread {
        public static final Logger logger = Logger.getLogger( OutHandler.class );
		private InputStream is;
		OutHandler( InputStream is )
		{
			this.is = is;
		}
		public void run()
		{
			InputStreamReader isr = null;
			BufferedReader br = null;

			try
			{
				isr = new InputStreamReader(is);
				br = new BufferedReader(isr);
				String line=null;
				// readLine returns null when the process closes the stream, which normally ends
				// this thread.
				while ( ( line = br.readLine()) != null )
				{
					logger.info("> "+line);
					// The interrupt is only checked after a line arrives, so a silent stream keeps
					// this thread blocked in readLine.
					if( Thread.interrupted() )
					{
						logger.debug("interrupted");
						break;
					}
				}
			}
			catch (IOException e)
			{
				logger.debug("received IOException");
				e.printStackTrace();
			}
			finally
			{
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
	
	public PythonConfig getConfig()
	{
		return config;
	}
	
	public static boolean redeploying()
	{
		return redeployFlag.get();
	}
	
	public static void redeploying( boolean b )
	{
		redeployFlag.set(b);
	}
	
    public static boolean requireMetadata()
    {
    	// Returns true only to the first caller after the flag is set, so metadata is requested
    	// once.
    	if( metadataFlag.compareAndSet(true, false ) )
    		return true;
    	else
    		return false;
    }	
    
    public static void setMetadataFlag( boolean b )
    {
    	metadataFlag.set(b);
    }
    
	public static boolean starting()
	{
		return startFlag;
	}
	
	public static void starting( boolean b )
	{
		startFlag = b;
	}
	
    public static void setActive(boolean b)
    {
       active = b;
    }

	
	public int getProcessCount()
	{
		return pythonProcesses.size();
	}
	
	public long getTime()
	{
		return time;
	}
	
	@Override
	public MultiOrg[] getMetadata()
	{
		return pythonMetadata;
	}
	
	public static void setMetadata( MultiOrg[] meta )
	{
		pythonMetadata = meta;
	}
	
    /**
     * Format the given time interval, in milliseconds, as
     * <tt>mm:ss.mmm</tt>.
     * <p>
     * Example: <tt>00:58.609</tt> would represent 58.609 seconds.
     *
     * @param   elapsedMillis the interval to be formatted
     * @return  the given time interval formatted as <tt>mm:ss.mmm</tt>
     */
    public static String formatInterval(final long elapsedMillis) {

        TimeUnit millisTimeUnit = TimeUnit.MILLISECONDS;
        // Checked only when assertions are enabled; intervals of an hour or more would print
        // minutes above 59.
        assert millisTimeUnit.toHours(              elapsedMillis  ) == 0;
        long min = millisTimeUnit.toMinutes(        elapsedMillis  );
        // Example: 65123 ms gives min 1 and sec 65; ms becomes 65123 - 65000 = 123, sec becomes 5,
        // and the result is "01:05.123".
        long sec = millisTimeUnit.toSeconds(        elapsedMillis  );
        long ms  =                             (      elapsedMillis  -
                   TimeUnit.SECONDS.toMillis(sec));
                                           sec -= TimeUnit.MINUTES.toSeconds(min);
        return String.format("%02d:%02d.%03d", min,sec,ms);
    }

    /**
     * Any interruption is logged and the thread's interrupt status is restored instead of being
     * thrown.
     */
    private static void sleep(long millis)
    {
        try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			logger.debug(e,e);
			Thread.currentThread().interrupt();
		}    	
    }
    
    public static void statIncr(CountStatistic s)
    {
    	s.increment();
    }
    
    public static void statReset(CountStatistic s)
    {
    	s.reset();
    }
      
	public static OSE getOSE()
	{
		return ose;
	}
	
	@Override
	public String toString()
	{
		StringBuilder output = new StringBuilder();
		
       	output.append( "Status: ");
		// The first matching case wins, so zero processes reads as Down even while a redeploy or
		// start is in progress.
		if( pythonProcesses.size() == 0 ) 
			output.append( "Down    " );
		else if( redeploying() )
			output.append( "Redeploy" );
		else if( !init ) 
			output.append( "Starting" );
		else
			output.append( "Active"   );
       	output.append( "\n");
 
		output.append( "Processes:  " + pythonProcesses.size() + "\n" );
		output.append( " \n" );
		output.append(fmtStat(trxCount.toString()));
		output.append(fmtStat(trxErrorCount.toString()));
		output.append(fmtStat(pythonTimeOutCount.toString()));
		output.append(fmtStat(socketTimeOutCount.toString()));
		output.append("Queued Transactions:     " + trxQueue.size() + "\n" );
		output.append(fmtStat(queueErrorCount.toString()));
		output.append(fmtStat(badDataCount.toString()));
		
		return output.toString();
	}
	
	public String fmtStat( String s )
	{
    	// Reads words 1, 2 and 4 of the statistic's text, so that text needs at least five
    	// whitespace-separated words or an index exception is thrown.
    	String[] words = s.trim().split("\\s+");
    	String outline = words[1] + " " + words[2] +":";
    	outline = String.format("%-25s",outline);
    	outline = outline + words[4] + "\n"; 
    	
    	return outline;
	}

}
