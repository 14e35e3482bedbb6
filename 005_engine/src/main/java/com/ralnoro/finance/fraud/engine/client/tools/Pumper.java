package com.ralnoro.finance.fraud.engine.client.tools;

import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.client.ClientTransaction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.TransactionInputStream;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;
import com.ralnoro.finance.fraud.engine.client.utils.Services;

import java.beans.ConstructorProperties;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Description: Pump an engine.
 *
 */
public class Pumper implements Callable<ElapsedTimeStats>
{ final static Logger logger = Logger.getLogger(Pumper.class);

  /** Handler configuration. */
  public final PumperConfig config;


  /** Thread identifier. */
  int thread;


  /** Response time statistics. */
  private ElapsedTimeStats stats;


  /** Transaction action.*/
  public Action action;


  /** Transaction input stream. */
  private TransactionInputStream txnInputStream;


  /** Transaction limit for flow control. */
  private long transactionLimit;


  /** The bytes to pump, otherwise a stream will be used. */
  private byte[] bytes;


  /**
   * Signals pumpers to stop sending transactions.
   */
  private static volatile boolean terminate = false;


  /**
   * {@link ConstructorProperties} names the constructor argument.
   */
  @ConstructorProperties("action")
  public Pumper(final Action action)
  { this.action = action;
    this.config = new PumperConfig();
  }


  /**
   * Creates a pumper with the given configuration.
   *
   * @param action
   * @param config
   */
  public Pumper(final Action action, final PumperConfig config)
  { this(action, config, null, 0);
  }


  /**
   *
   * @param action
   * @param config
   * @param txnInputStream
   * @param thread
   */
  public Pumper(final Action action,
                final PumperConfig config,
                final TransactionInputStream txnInputStream,
                final int thread)
  { this.action = action;
    this.config = config;
    this.thread = thread;
    this.txnInputStream = txnInputStream;
  }


  public PumperConfig getConfig()
  { return config;
  }


  public void setConfig(PumperConfig config)
  { assert config != null;
    // config is final, so this setter always throws.
    throw new UnsupportedOperationException();
  }


  /**
   * Set the termination flag such that the pumper should gracefully pack
   * up and go home.
   */
  public static void terminate()
  { terminate = true;
  }


  /**
   * Load the transaction file to the memory.
   *
   * @throws IOException
   */
  void loadBytes() throws IOException
  { if (bytes != null || !config.preload) return;
    // Do some sanity check.
    if (config.deckURLs.length != 1)
    { throw new ConfigurationException("preload cannot be used with multiple sources");
    }
    final File file;
    try
    { file = new File(config.deckURLs[0].toURI());
    }
    catch (URISyntaxException e)
    { throw new AssertionError(e);
    }
    long fileLen = file.length();
    int maxBytesLen = 2147483547;

    // This bound keeps the (int) cast of fileLen below from overflowing.
    if (fileLen > maxBytesLen)
    { throw new ConfigurationException(
      String.format("\"%s\" is too big to load to memory (%,d > %,d). " +
                    "Disable \"preload\" (performance will degrade).",
                    file, fileLen, maxBytesLen));
    }
    // A non-positive recordLength skips this check. 1,000 bytes with records of 300 fails because
    // 1,000 % 300 = 100.
    if (config.recordLength > 0 && fileLen % config.recordLength != 0)
    { throw new ConfigurationException(
        file + " doesn't look like a fixed record length file, " +
        "its length (" + fileLen + ") is not a multiple of " +
        "the record length (" + config.recordLength + ")");
    }
    // Now load.
    long t = System.nanoTime();

    bytes = new byte[(int) fileLen];
    FileInputStream is = null;
    try
    { is = new FileInputStream(file);
      new DataInputStream(is).readFully(bytes);
    }
    finally
    { if (is != null) is.close();
    }
    logger.info(String.format("\"%s\" loaded in %,.1f seconds", file,
      (double)(System.nanoTime() - t) / TimeUnit.SECONDS.toNanos(1)));
  }


  /**
   * Callback to allow sub-class to override.
   *
   * @return a transaction input stream
   * @throws IOException
   */
  protected TransactionInputStream openStream() throws IOException
  { if (config.deckURLs.length == 0)
    { throw new ConfigurationException("no deck specified");
    }
    if (config.preload)
    { loadBytes();
      if (bytes != null)
      { return new TransactionInputStream(config.deckURLs, bytes);
      }
    }
    return new TransactionInputStream(config.deckURLs, config.deckBufferSize);
  }


  /**
   * Pump up to {@code cnt} transactions, reading each with {@code span}.
   * The thread will stop if the deck sequence hits an {@link EOFException}.
   *
   * @throws IOException if an I/O error occurs
   */
  private void send(long cnt, int span) throws IOException
  { while (!terminate && cnt-- > 0)
    { final ClientTransaction txn = (ClientTransaction)txnInputStream.next(span);
      // terminate is checked before each transaction, so a stop waits at most for the one in
      // flight.
      this.action.execute(txn);
      stats.addElapsedNanos(txn.getParkedNanos());
    }
  }


  private ElapsedTimeStats pump() throws IOException
  { if (config.threadCount <= 0)
      throw new ConfigurationException(config.threadCount);
    if (thread < 0 || thread >= config.threadCount)
      throw new ConfigurationException(thread);

    // Share the transaction limit among the threads.
    transactionLimit = config.transactionLimit;
    // Split the limit across config.threadCount, with the remainder going to the lowest threads:
    // 10 over 3 threads gives 4, 3, 3.
    if (config.threadCount > 1)
    { transactionLimit /= config.threadCount;
      long remainder = config.transactionLimit % config.threadCount;
      if (thread < remainder)
      { transactionLimit++;
      }
    }
    // Worker stats are never reset between repetitions, so this leaves what is still owed. A
    // thread with a limit of 4 that sent 4 last round sends none now.
    transactionLimit -= stats.count();

    // Pump transactions.
    try
    { long limit = Math.min(transactionLimit, config.deckLimit);
      send(limit, config.span);
    }
    catch (EOFException e)
    { if (config.transactionLimit != Long.MAX_VALUE)
      { logger.info("End of file reached before the transaction limit.");
      }
    }
    logger.debug(stats.toJMX());
    return this.stats;
  }


  /**
   * Shutdown the pumper's action.
   */
  public void shutdown()
  { Services.shutdown(action);
  }


  /**
   * Runs the configured worker threads and collects their statistics.
   *
   * @return the combined response time statistics
   */
  @Override
  public ElapsedTimeStats call() throws Exception
  { Thread.currentThread().setName(config.name);

    // Create result sink.
    stats = new ElapsedTimeStats(config.name, "Response Times");

    // Execution parameters.
    int repetitionCount = config.repetitionCount;
    // Non-positive limits mean unlimited. This writes into the shared config, which the workers
    // read.
    if (config.deckLimit <= 0)
    { config.deckLimit = Long.MAX_VALUE;
    }
    if (config.transactionLimit <= 0)
    { config.transactionLimit = Long.MAX_VALUE;
    }
    int threadCnt = config.threadCount;
    // Never start more threads than transactions: a limit of 2 with 5 threads starts 2. pump still
    // divides by config.threadCount, and with 5 threads only threads 0 and 1 get a share, so
    // nothing is lost.
    if (config.transactionLimit < threadCnt)
    { threadCnt = (int)config.transactionLimit;
    }
    // Open the stream that produces transactions.
    this.txnInputStream = openStream();

    // Notify pumping begins.
    this.action.start(new StartContext(this.txnInputStream.codec.apie));

    // Start execution of worker threads.
    final ExecutorService xqtrSvc =
      Executors.newCachedThreadPool(new NamedThreadFactory(config.name, false));
    final ExecutorCompletionService<ElapsedTimeStats> completionSvc =
      new ExecutorCompletionService<ElapsedTimeStats>(xqtrSvc);
    ScheduledExecutorService dumpStatSvc = null;

    // Workers share action, config and stream, and each has its own stats. Their call runs pump
    // instead of this method.
    final Pumper[] pumperThreads = new Pumper[threadCnt];
    for(int i = 0; i < threadCnt; i++)
    { final Pumper thread = new Pumper(this.action, config, this.txnInputStream, i)
      { @Override
        public ElapsedTimeStats call() throws IOException, InterruptedException
        { return super.pump();
        }
      };
      // The same worker objects are resubmitted every repetition, so their stats accumulate across
      // rounds.
      assert thread.stats == null;
      thread.stats = new ElapsedTimeStats(config.name, "Response Times");
      pumperThreads[i] = thread;
    }

    if (config.dumpStatIntervalSecs > 0)
    { dumpStatSvc = Executors.newScheduledThreadPool(1);
      Runnable task = new PollStats(pumperThreads);
      dumpStatSvc.scheduleAtFixedRate(task, config.dumpStatIntervalSecs,
        config.dumpStatIntervalSecs, TimeUnit.SECONDS);
    }
    // Start transaction exectuion threads.
    boolean abnormalShutdown = false;
    try
    { while (repetitionCount-- > 0 && !terminate)
      { txnInputStream.skipTransactions(config.offset);
        for(Pumper pumper : pumperThreads)
          completionSvc.submit(pumper);
        // Wait for completion of each job, in the order in
        //   which they are done.
        int takeCount = threadCnt;
        // Exactly threadCnt results are taken per round. A failed worker sets abnormalShutdown.
        while (takeCount-- > 0)
        { try
          { completionSvc.take().get();
          }
          catch(ExecutionException e)
          { abnormalShutdown = true;
            logger.error(e, e);
            continue;
          }
        }
        // Reopen the transaction input stream if end of file is reached before all transactions have been sent.
        //   This is only applicable if we are going to run another round.
        if (repetitionCount > 0)
        { long cnt = 0;
          // Sums the workers' cumulative counts. Reaching the limit ends the repetitions without
          // reopening the deck.
          for(Pumper pumper : pumperThreads)
            cnt += pumper.stats.count();
          // If we have reached the tx limit, terminate.
          if (cnt >= config.transactionLimit)
            break;
          // Reopen the transaction input stream.
          txnInputStream.close();
          txnInputStream = openStream();
          for(Pumper pumper : pumperThreads)
            pumper.txnInputStream = this.txnInputStream;
        }
      }
    }
    finally
    { // The workers' stats count all their rounds, so they are added once, at the end.
      for(Pumper pumper : pumperThreads)
        this.stats.add(pumper.stats);
      xqtrSvc.shutdownNow();
      try
      { txnInputStream.close();
      }
      catch (IOException e)
      { logger.error(e, e);
      }
      if (dumpStatSvc != null)
      { dumpStatSvc.shutdownNow();
      }
    }
    // Prints where to resume: with offset 100 and a combined count of 5,000 it prints
    // DECK_OFFSET=5100.
    if (abnormalShutdown || terminate)
    { System.err.println("DECK=" + txnInputStream.getCurrentURL() + " DECK_OFFSET=" + (stats.count() + config.offset));
    }

    logger.info(stats.toJMX());

    return stats;
  }


  private static class PollStats implements Runnable
  { private final Pumper[] pumperThreads;

    private final StringBuilder sb = new StringBuilder();

    private
    ElapsedTimeStats last;


    PollStats(Pumper[] pumperThreads)
    { this.pumperThreads = pumperThreads;
      last = new ElapsedTimeStats("Last", "Last");
    }

    /**
     * {@inheritDoc}
     * Make sure errors get logged instead of disappearing into a black hole.
     */
    @Override
    public void run()
    { try
      { run0();
      }
      catch (final RuntimeException e)
      { logger.error("", e);
        // Rethrowing is needed because a periodic task that throws is not run again. The log is
        // the only record of why.
        throw e;
      }
      catch (final Error e)
      { logger.error("", e);
        throw e;
      }
    }


    /**
     * Logs the totals of all pumper threads and the change since the
     * previous poll.
     */
    private void run0()
    { Thread.currentThread().setName("Interval Stats");

      final ElapsedTimeStats total =
        new ElapsedTimeStats("[Interval]", "Response Times");
      for(final Pumper thread : pumperThreads)
        total.add(thread.stats);

      // interval is the change since the previous poll; total then becomes last for the next one.
      final ElapsedTimeStats interval = new ElapsedTimeStats(total);
      interval.remove(last);

      last = total;
      long cnt = total.count();
      // tps first holds total nanos. Multiplying before dividing keeps integer precision: 3,000
      // transactions over 1,500,000,000 ns give 1,000,000,000 * 3,000 / 1.5e9 = 2,000.
      long tps = total.totalNanos();
      if (tps > 0)
      { tps = TimeUnit.SECONDS.toNanos(1) * cnt / tps;
      }
      sb.setLength(0);
      sb.append(String.format("[Elapsed] %,6d transactions, %,5d TPS   %s",
        cnt, tps, interval.toJMX().toString()));
      logger.info(sb);
    }
  }
}
