package com.ralnoro.finance.fraud.engine.action;

import com.google.common.base.Throwables;
import com.ralnoro.finance.fraud.engine.MetadataService;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.action.client.Predicate;
import com.ralnoro.finance.fraud.engine.alert.AlertContext;
import com.ralnoro.finance.fraud.engine.alert.meta.TransactionDefinition;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

public class SendToTransactionTables extends Predicate
{
  private static final Logger logger = Logger.getLogger(SendToTransactionTables.class);
  private final SqlDatabase database;
  private OnNo onNoTable = OnNo.THROW;
  private boolean enabled = true;
  public boolean vxxEnabled = true;

  @CheckForNull
  private volatile HashMap<String, Action> actions;

  public SendToTransactionTables(SqlDatabase database) {
    this.database = database;
  }

  /**
   * @param v the callback to invoke
   */
  @Override
  public void accept(Stat.Visitor v) {
    HashMap<String, Action> map = actions;
    if (map != null) {
      for (Action a : map.values()) {
        a.accept(v);
      }
    }
  }

  /**
   * set true to enable this feature.
   */
  public void setEnabled(boolean b) {
    enabled = b;
  }

  /**
   * set to IGNORE to disable warning behavior when the transaction does not
   * have a corresponding table entry.
   */
  public void setOnNoTable(OnNo onNo) {
    this.onNoTable = onNo;
  }

  public void setVxxEnabled(boolean b) {
    vxxEnabled = b;
  }

  @Override
  public void shutdown() {
    database.shutdown();
  }

  @Override
  public void start(StartContext ctx) {
    if (!enabled) {
      actions = null;
      logger.info("disabled");
      return;
    }
    final ServerContext sctx = (ServerContext) ctx;
    // Warns only when two distinct instances have the same URL after trimming.
    if (database != sctx.ose.metadataService.database &&
        database.connectionUrl.trim().equals(sctx.ose.metadataService.database.connectionUrl.trim()))
    {
      logger.warn("The SqlDatabase uses the same JDBC URL as the MetadataService.  Unless other properties differentiate them, they should share the same instance.");
    }
    // The database starts only after engine initialization completes, when the metadata the
    // actions are built from is loaded. The first report of connectivity builds the action map.
    sctx.ose.addListener(new OSE.Listener() {
      public void initializationComplete(OSE ose) {
        database.addListener(new SqlDatabase.Listener() {
          public void databaseConnectivityChanged(boolean connected) throws SQLException {
            if (connected && actions == null) {
              init(sctx);
            }
          }
        });
        database.start();
      }
    });
  }

  private void init(ServerContext ctx) throws SQLException {
    MetadataService svc = ctx.ose.metadataService;
    HashMap<String, TransactionDefinition> defsByTxnNm = svc.getView().transactionDefinitions;
    // create over-sized hash map to avoid re-hashing
    int sz = (int) (defsByTxnNm.size() / .75);
    HashMap<String,SendToTransactionTable> sendTosByTblNm = new HashMap<String,SendToTransactionTable>(sz);
    final HashMap<String,Action> a = new HashMap<String,Action>(sz);
    for (Map.Entry<String,TransactionDefinition> e : defsByTxnNm.entrySet()) {
      String tblNm =  e.getValue().tdr_table_name;
      // There is one action per table name, shared by every transaction name mapped to that table
      // and started once when created.
      SendToTransactionTable s = sendTosByTblNm.get(tblNm);
      if (s == null) {
        s = new SendToTransactionTable(database, tblNm);
        s.setVxxEnabled(vxxEnabled);
        sendTosByTblNm.put(tblNm, s);
        s.start(ctx);
      }
      a.put(e.getKey(), s);
    }
    actions = a;
  }

  /**
   * looks up the action to apply to the specified transaction and executes it.
   * If this predicate is not initialized, the transaction is ignored.  If the
   * AlertContext's SqlConnection belongs to a different database, a connection
   * to this database is temporarily used and committed; when the database
   * connection is lost, a new connection is tried.  Any other error rolls back
   * the AlertContext and returns false.
   * @param txn  the transaction
   * @return     false if the insert failed and the AlertContext was rolled back
   * @throws ConfigurationException if configured to throw on no table name match and there is no match
   */
  @Override
  public boolean evaluate0(Transaction txn) {
    HashMap<String, Action> map = actions;
    // Before initialization, or when disabled, transactions pass without being written.
    if (map == null) {
      return true;
    }
    ServerTransaction stxn = (ServerTransaction) txn;
    String txnNm = stxn.getTransactionName();
    Action a = map.get(txnNm);
    if (a == null) {
      switch (onNoTable) {
      // WARN falls through into IGNORE, so it logs and then returns true. THROW is handled by
      // default.
      case WARN:
        logger.warn("No table configured for transaction name " + txnNm);
      case IGNORE:
        return true;
      default:
        throw new ConfigurationException("No table configured for transaction name " + txnNm);
      }
    }

    AlertContext ctx = stxn.alertContext;
    // Runs directly when there is no alert connection or it already belongs to this database.
    if (ctx == null || ctx.sqlConnection == null || ctx.sqlConnection.database == database) {
      a.execute(txn);
      return true;
    }

    // Otherwise a connection from this database is borrowed and committed here. The alert's
    // connection is restored and the borrowed one released on every exit.
    SqlConnection sav = ctx.sqlConnection;
    do {
      SqlConnection cnxn = database.connect();
      ctx.sqlConnection = cnxn;
      try {
        a.execute(stxn);
        cnxn.commit();
        return true;
      } catch (Throwable e) {
        Throwable c = Throwables.getRootCause(e);
        // A recoverable root cause closes the connection and the loop retries with a new one. So
        // does an SQLException that left the connection closed. Any other failure rolls back the
        // alert context and returns false.
        if (c instanceof SQLRecoverableException) {
          ctx.sqlConnection.close();
        }
        else if (!(c instanceof SQLException) || !ctx.sqlConnection.isClosed()) {
          ctx.rollback();
          return false;
        }
      }
      finally {
        ctx.sqlConnection = sav;
        database.release(cnxn);
      }
    } while (true);
  }


  public enum OnNo {
    /** indicates that transactions without a table should be ignored */
    IGNORE,
    /** indicates that a ConfigurationException should be thrown */
    THROW,
    /** indicates that a warning should be logged */
    WARN
  }
}
