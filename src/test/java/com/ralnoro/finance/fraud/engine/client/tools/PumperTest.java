/*
 * Drives Pumper over a five-transaction deck from the classpath through sequences of client
 * actions, counting results in ElapsedTimeStats or in Kept actions that collect whatever reaches
 * them. One test sends the deck to an engine started by MehStoresTest and matches the replies
 * against a baseline. The other converts the deck to EBCDIC, sends it to an engine started with
 * EBCDIC as the default encoding, then migrates and validates it. Encoding.DEFAULT is global
 * state, so it is restored in a finally block before the next pump runs.
 */
package com.ralnoro.finance.fraud.engine.client.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.action.client.SendToSocketAction;
import com.ralnoro.finance.fraud.engine.action.client.SequenceAction;
import com.ralnoro.finance.fraud.engine.client.OSESocketClientConfig;
import com.ralnoro.finance.fraud.engine.client.action.ConvertEncoding;
import com.ralnoro.finance.fraud.engine.client.action.Match;
import com.ralnoro.finance.fraud.engine.client.action.MigrateTo4_2_10;
import com.ralnoro.finance.fraud.engine.client.action.Validate;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

/** The deck of txn.xml pumped through the client actions, as LoadGenerator pumps it. */
public class PumperTest {

    /** Keeps what it is given. */
    private static class Kept extends Action {
        final List<Transaction> txns = new ArrayList<Transaction>();

        @Override
        public synchronized void execute(Transaction txn) {
            txns.add(txn);
        }
    }

    private static ElapsedTimeStats pump(int repetitions, int threads, Action... actions) throws Exception {
        // Each deck transaction passes through the actions in order, as one SequenceAction.
        Pumper pumper = new Pumper(new SequenceAction(actions));
        pumper.config.deckURLs = new java.net.URL[] {PumperTest.class.getResource("/txn-deck.bin")};
        pumper.config.threadCount = threads;
        pumper.config.repetitionCount = repetitions;
        try {
            // call runs all repetitions on the configured threads and returns the timing stats;
            // shutdown in finally releases the pumper even when call throws.
            return pumper.call();
        } finally {
            pumper.shutdown();
        }
    }

    @Test
    public void theDeckIsSentToTheEngineEachRepetitionAndMatchedWithItsBaseline() throws Exception {
        GenericXmlApplicationContext engine = com.ralnoro.finance.fraud.engine.MehStoresTest.start("pumped", "stubMeh", "sor");
        try {
            // The engine's listening port is read from the ose.port system property once start has
            // returned.
            int port = Integer.parseInt(System.getProperty("ose.port"));
            ElapsedTimeStats sent = pump(2, 2, new SendToSocketAction(new OSESocketClientConfig("localhost", port)));
            // Two repetitions of the five-transaction deck make 10 sends, none of them failing.
            assertEquals(10, sent.count());
            assertEquals(0, sent.getErrorCount());
            assertTrue(sent.totalNanos() > 0);

            Match match = new Match(PumperTest.class.getResource("/txn-baseline.bin").toURI());
            // Only these two fields are compared with the baseline, so any mismatch comes from one
            // of them.
            match.setIncludeFieldList("smh_client_tran_type,smh_rtn_code");
            Kept failed = new Kept();
            match.setFalse(failed);
            // Match pairs transactions with the baseline in order, so one thread sends them
            pump(1, 1, new SendToSocketAction(new OSESocketClientConfig("localhost", port)), match);
            // Exactly one deck transaction differs from its baseline on those fields and is handed
            // to the false action.
            assertEquals(1, failed.txns.size());
        } finally {
            com.ralnoro.finance.fraud.engine.MehStoresTest.stop(engine);
        }
    }

    @Test
    public void transactionsAreConvertedSentMigratedAndValidated() throws Exception {
        Kept converted = new Kept(), migrated = new Kept();
        pump(1, 2, new ConvertEncoding(), converted);
        assertEquals(5, converted.txns.size());
        Transaction t = converted.txns.get(0);
        // The converted transactions are EBCDIC, yet their fields decode to the same text:
        // smh_tran_type still reads TRX.
        assertEquals(Encoding.EBCDIC, t.getEncoding());
        StringBuilder sb = new StringBuilder();
        t.getApi().getField("smh_tran_type").decodeTrim(t, sb);
        assertEquals("TRX", sb.toString());

        // an engine that speaks EBCDIC answers them: the socket speaks the encoding of the transaction it sends
        Encoding engines = Encoding.DEFAULT;
        // The default is switched before the engine starts and put back in finally, so later code
        // sees the saved value.
        Encoding.DEFAULT = Encoding.EBCDIC;
        GenericXmlApplicationContext engine = com.ralnoro.finance.fraud.engine.MehStoresTest.start("ebcdic", "stubMeh", "sor");
        try {
            ElapsedTimeStats sent = pump(1, 2, new ConvertEncoding(),
                    new SendToSocketAction(new OSESocketClientConfig("localhost", Integer.parseInt(System.getProperty("ose.port")))));
            assertEquals(5, sent.count());
            assertEquals(0, sent.getErrorCount());
        } finally {
            Encoding.DEFAULT = engines;
            com.ralnoro.finance.fraud.engine.MehStoresTest.stop(engine);
        }

        pump(1, 2, new MigrateTo4_2_10(), migrated);
        // The migrated transactions report their message API version as 04.02.10.
        assertEquals("04.02.10", migrated.txns.get(0).getApi().getVersionString());

        StringWriter log = new StringWriter();
        // Captures Validate's log output in memory so its complaints can be counted.
        Logger.getLogger(Validate.class).addAppender(new WriterAppender(new SimpleLayout(), log));
        pump(1, 2, new Validate());
        assertTrue(log.toString(), log.toString().contains("hct_card_id"));
        // split with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences: the log reports exactly one invalid value and names hct_card_id.
        assertEquals(1, log.toString().split("has invalid value", -1).length - 1);
    }
}
