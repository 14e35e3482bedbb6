/*
 * Implements an MEH that keeps no data: its connection's fetch calls addSegment on each MEH
 * segment the transaction already carries, and its store does nothing. getConnection lazily
 * creates one connection and returns it to every later caller. The pool builds connections through
 * the same createConnection and ignores recycled ones. shutdown does nothing, and fetchStats
 * returns one fresh TableStats per database table.
 */
package com.ralnoro.finance.fraud.engine.meh.stub;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.meh.MEH;
import com.ralnoro.finance.fraud.engine.meh.MEHConfig;
import com.ralnoro.finance.fraud.engine.meh.MEHConnection;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.meh.TableStats;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;

import java.beans.ConstructorProperties;

public class StubMEH extends MEH {
   /**
    * Set on the first getConnection call under the instance lock, then shared by every caller; the
    * pool creates its own connections separately.
    */
   private MEHConnection connection;

   @ConstructorProperties({"database"})
   public StubMEH(final MEHDatabase db) {
      super(db, new MEHConfig());
   }

   @Override
   protected MEHConnection createConnection() {
      return new MEHConnection() {
            // For the stub, we'll just write the mehSegments back into the txn.
            @Override
            protected void fetch(final ServerTransaction txn) {
               for (final MEHSegment[] tsegs : txn.getMEHSegments()) {
                  for (final MEHSegment seg : tsegs) {
                     seg.addSegment(txn);
                  }
               }
            }
            
            @Override
            protected void store(final ServerTransaction txn) {}
            
            @Override
            public StubMEH getMEH() {
                return StubMEH.this;
            }
         };
   }

   @Override
   public synchronized MEHConnection getConnection() {
      if (connection==null) {
         connection = createConnection();
      }
      return connection;
   }
   
   @Override
   protected Pool<MEHConnection> constructPool() {
      // create delegates to createConnection, so pooled connections behave like the one
      // getConnection returns; recycle discards nothing and keeps nothing.
      return new Pool<MEHConnection>(1, false, 1, 1) {
         @Override
         protected MEHConnection create() {
            return StubMEH.this.createConnection();
         }
         @Override
         public void recycle(final MEHConnection cnxn) {}
      };
   }

   @Override
   public void shutdown() {}

   @Override
   public TableStats[] fetchStats() {
      // Results follow the order of database.tables; an empty table array yields an empty result.
      final int tableCnt = database.tables.length;
      final TableStats[] rv = new TableStats[tableCnt];
      for (int t=0; t<tableCnt; t++) {
         rv[t] = new TableStats(database.tables[t]);
      }
      return rv;
   }
}
