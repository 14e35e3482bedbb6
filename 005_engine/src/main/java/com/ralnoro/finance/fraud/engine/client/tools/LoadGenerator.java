/*
 * Command-line load tool: logs library versions, checks the Netty version, then fetches a
 * configured Pumper bean, preloads its deck and runs it once. It logs the returned statistics and
 * always shuts the pumper's action down.
 */
package com.ralnoro.finance.fraud.engine.client.tools;

import com.ralnoro.finance.fraud.engine.client.ClientTransaction;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.client.utils.ConfiguredTool;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.Packages;
import com.ralnoro.finance.fraud.transaction.Transaction;

import io.netty.bootstrap.Bootstrap;

public class LoadGenerator extends ConfiguredTool
{ /**
   * Command line entry point.
   *
   * @param args the command line args
   */
  public static void main(String... args)
  { new LoadGenerator(args).run();
  }


  /**
   * Command line constructor.
   *
   * @param args
   */
  public LoadGenerator(String... args)
  { super(args, "send", "txn.xml");
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public void run0() throws Exception
  { logger.info(Packages.implementationInfo(ClientTransaction.class));
    logger.info(Packages.implementationInfo(Transaction.class));
    logger.info(Packages.implementationInfo(Bootstrap.class));
    Configurations.checkNettyVersion();

    final Thread mainThread = Thread.currentThread();
    // Sets the shared terminate flag so pumper loops stop before their next transaction, then
    // gives the main thread up to one second to finish.
    Runtime.getRuntime().addShutdownHook(new Thread()
    { @Override
      public void run()
      { Pumper.terminate();
        try
        { mainThread.join(1000);
        }
        catch (InterruptedException ignored) { }
      }
    });

    // Create spring runtime.
    Pumper pumper = getBean(beanName, Pumper.class);
    // When call later opens the stream, loadBytes returns at once because bytes is already set.
    pumper.loadBytes();

    // Run transactions
    try
    { ElapsedTimeStats stats = pumper.call();
      logger.info(stats.toJMX());
    }
    finally
    { pumper.shutdown();
    }
  }
}
