/*
 * Exercises action building blocks outside the engine. The first test runs a TryAction around a
 * TransactionValidator whose true branch is a ValidateSegmentPresence rule; others test that rule
 * alone, TryAction's catch and finally, ThrottleAction's pacing and ElapsedTimeStats' counters.
 * Actions are started with a StartContext where the test needs it, then executed one transaction
 * at a time. Probe actions sit on the branches so each test can see which transactions reached
 * them.
 */
package com.ralnoro.finance.fraud.engine.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.action.client.ThrottleAction;
import com.ralnoro.finance.fraud.engine.action.client.TransactionValidator;
import com.ralnoro.finance.fraud.engine.action.client.TryAction;
import com.ralnoro.finance.fraud.engine.action.client.ValidateSegmentPresence;
import com.ralnoro.finance.fraud.engine.client.InvalidTransactionException;
import com.ralnoro.finance.fraud.engine.client.SmhReasonCode;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEStats;
import com.ralnoro.finance.fraud.engine.client.jmx.PredicateStats;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ActionTreeTest {

    private static final MessageAPI API = MessageAPI.getDefault();

    /** Records that it ran, and fails when told to. */
    private static class Probe extends Action {
        /**
         * Every transaction passed to execute, recorded before any throw, so failing probes count
         * too.
         */
        final List<Transaction> seen = new ArrayList<Transaction>();
        final boolean fails;
        Probe(boolean fails) { this.fails = fails; }
        @Override public void execute(Transaction txn) {
            seen.add(txn);
            if (fails) throw new IllegalStateException("probe");
        }
    }

    private static Transaction transaction(String tranType, SegmentType... segments) {
        Transaction txn = new Transaction(MessageApiEncoding.getDefault());
        txn.addSegment(SegmentType.SMH);
        API.getField("smh_tran_type").setString(txn, tranType);
        for (SegmentType s : segments) txn.addSegment(s);
        return txn;
    }

    private static ValidateSegmentPresence presence() {
        // TRX requires an RQO segment and CMD requires an SCC segment; other tran types are
        // unknown to the rule.
        return new ValidateSegmentPresence("smh_tran_type", Map.of("TRX", "RQO", "CMD", "SCC"));
    }

    /** The engine's way: a started tree executed per transaction, its statistics visited. */
    @Test
    public void actionTreeSetsFieldsAndCountsItsPredicates() throws Exception {
        TransactionValidator valid = new TransactionValidator();
        valid.setTrue(presence());
        Probe invalid = new Probe(false);
        valid.setFalse(invalid);
        // Validation runs inside the try. A rule that throws sends the transaction to caught, a
        // rejected one goes to invalid, and the finally sets rqo_tran_date on each one.
        TryAction tree = new TryAction(valid);
        Probe caught = new Probe(false);
        tree.setCatch(caught);
        tree.setFinally(new SetDateTimeAction("rqo_tran_date"));
        // Started once; the same tree then handles all three transactions.
        tree.start(new StartContext(MessageApiEncoding.getDefault()));

        Transaction good = transaction("TRX", SegmentType.RQO);
        tree.execute(good);
        // 86400000 ms is one day, so the date must lie within a day of today's UTC midnight. For
        // example, at 1.5 days after the epoch the expected value is 86400000.
        assertEquals(System.currentTimeMillis() / 86400000 * 86400000, API.getField("rqo_tran_date").decodeMilliTime(good), 86400000);

        Transaction missing = transaction("CMD", SegmentType.RQO);
        tree.execute(missing);
        // CMD requires SCC, which this transaction lacks, so the rule throws and only the catch
        // sees it.
        assertEquals(List.of(missing), caught.seen);

        Transaction bad = transaction("TRX", SegmentType.RQO);
        bad.getSegment(SegmentType.RQO)[10] = 0;          // a NUL inside the date text
        tree.execute(bad);
        // The damaged date makes the validator answer false, sending the transaction to the false
        // branch.
        assertEquals(List.of(bad), invalid.seen);

        OSEStats stats = new OSEStats();
        tree.accept(stats);
        // Visiting the tree collects the validator's counts under its predicate name.
        PredicateStats p = stats.getPredicateStats().get("Predicate.TransactionValidator");
        // True for good and for missing, which both passed validation before the rule ran; false
        // once, for bad.
        assertEquals(2, p.getTrueCount());
        assertEquals(1, p.getFalseCount());
        tree.shutdown();
    }

    @Test
    public void segmentPresenceRulesGiveTheirReasonCodes() throws Exception {
        ValidateSegmentPresence rule = presence();
        rule.start(new StartContext(MessageApiEncoding.getDefault()));
        // TRX with RQO passes without an exception.
        rule.execute(transaction("TRX", SegmentType.RQO));
        try {
            rule.execute(transaction("CMD"));
            fail();
        } catch (InvalidTransactionException e) {
            // The exception names the segment that is missing.
            assertEquals(SmhReasonCode.MISSING_SEGMENT, e.reasonCode);
            assertEquals("SCC", e.value);
        }
        try {
            rule.execute(transaction("XYZ"));
            fail();
        } catch (InvalidTransactionException e) {
            // A tran type absent from the map is rejected as a bad field value and carries that
            // value.
            assertEquals(SmhReasonCode.BAD_FIELD_VALUE, e.reasonCode);
            assertEquals("XYZ", e.value);
        }
        rule.setIgnoreUnknownFieldValues(true);
        // With unknown values ignored, XYZ passes.
        rule.execute(transaction("XYZ"));
    }

    @Test
    public void tryRunsCatchOnlyOnFailureAndFinallyAlways() throws Exception {
        Probe body = new Probe(true), caught = new Probe(false), last = new Probe(false);
        TryAction t = new TryAction(body);
        t.setCatch(caught);
        t.setFinally(last);
        t.start(new StartContext(MessageApiEncoding.getDefault()));
        Transaction txn = transaction("TRX");
        // The body's exception is handled by the catch and does not leave execute.
        t.execute(txn);
        assertEquals(1, caught.seen.size());
        assertEquals(1, last.seen.size());

        // When the catch throws as well, an IllegalStateException reaches the caller, yet the
        // finally still runs.
        TryAction failingCatch = new TryAction(new Probe(true));
        failingCatch.setCatch(new Probe(true));
        Probe always = new Probe(false);
        failingCatch.setFinally(always);
        try {
            failingCatch.execute(txn);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(1, always.seen.size());

        TryAction unset = new TryAction(new Probe(false));
        // start rejects a null catch with a message that names it.
        unset.setCatch(null);
        try {
            unset.start(new StartContext(MessageApiEncoding.getDefault()));
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("catch"));
        }
    }

    @Test
    public void throttleHoldsTheRate() {
        ThrottleAction throttle = new ThrottleAction();
        // 20 per second is one call per 50 ms.
        throttle.setTargetTps(20);
        long start = System.nanoTime();
        for (int i = 0; i < 6; i++) throttle.execute(null);
        // 200 ms is four such intervals; six calls must take at least that long.
        assertTrue(System.nanoTime() - start >= 200_000_000L);
    }

    @Test
    public void elapsedStatsCountResetAndSubtract() {
        ElapsedTimeStats s = new ElapsedTimeStats("Run", "runs");
        // Two timings and one error are recorded before the snapshot.
        s.addElapsedNanos(2_000_000);
        s.addElapsedNanos(4_000_000);
        s.error(new RuntimeException());
        Stat snapshot = s.toJMX();
        s.addElapsedNanos(6_000_000);
        // Subtracting the snapshot leaves only what came after it: one timing of 6 ms and no
        // error.
        ElapsedTimeStats delta = (ElapsedTimeStats)s.remove(snapshot);
        assertEquals(1, delta.count());
        assertEquals(6_000_000, delta.totalNanos());
        assertEquals(0, delta.getErrorCount());
        // The average still covers all three timings: (2 + 4 + 6) / 3 = 4 ms.
        assertEquals(4_000_000, s.bucketAverageNanos());
        new Stat.Reset().visit(s);
        assertTrue(s.isEmpty());
        // Resetting s leaves the snapshot non-empty, so the snapshot does not share s's counters.
        assertFalse(((ElapsedTimeStats)snapshot).isEmpty());
    }
}
