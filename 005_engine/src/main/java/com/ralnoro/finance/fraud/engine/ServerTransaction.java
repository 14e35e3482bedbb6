package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.alert.AlertContext;
import com.ralnoro.finance.fraud.engine.alert.AlertService;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.meh.MEHConnection;
import com.ralnoro.finance.fraud.engine.sas.SAS;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sas.meta.Model;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.transaction.SegmentType;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

/**
 * A transaction inside the engine: received on a connector, run through the connector's action
 * tree on an engine thread, and answered on the channel it came from.
 */
public class ServerTransaction extends com.ralnoro.finance.fraud.transaction.Transaction implements Runnable {
    private static final Logger logger = Logger.getLogger(ServerTransaction.class);

    public final OSE ose;
    /** The SAS that was deployed when the transaction arrived. */
    public final SAS sas;
    public Action executeAction;
    public ElapsedTimeStats executeActionStat;
    /** Where the reply goes. */
    public OSEChannel clientChannel;
    /** The history connection held between fetch and store. */
    public MEHConnection meh;
    /** The model chosen to score the transaction. */
    public Model model;
    /** Why the transaction failed, null while it has not. */
    public Object failureReason;
    public boolean sentToMinion;
    /** The alert service of the metadata the transaction is run with; null when alerting is off. */
    public AlertService alertService;
    /** The alert work in progress, null outside of it. */
    public AlertContext alertContext;
    /** Per table and segment position, the segments the local cache found, so the store need not be read for them. */
    public long segmentRowsExists;
    private long startNanos;
    private MultiOrg multiOrg;

    public ServerTransaction(final OSE ose, final Action executeAction) {
        super(ose.messageApiEncoding);
        this.ose = ose;
        this.sas = ose.sas;
        this.executeAction = executeAction;
    }

    @Override
    public MessageAPIEncoding getMessageApiEncoding() {
        return (MessageAPIEncoding)super.getMessageApiEncoding();
    }

    /** Starts the transaction's clock. */
    public void setStartTime() {
        startNanos = System.nanoTime();
    }

    public long getElapsedNanos() {
        return System.nanoTime() - startNanos;
    }

    /** The time since the clock started. */
    public long elapsedNanos() {
        return getElapsedNanos();
    }

    /** The time since the clock started, then restarts the clock at now. */
    public long elapsedNanos(final long now) {
        final long rv = now - startNanos;
        startNanos = now;
        return rv;
    }

    /** Records why the transaction failed; the first reason stays. */
    public void fail(final Object reason) {
        if (failureReason == null) {
            failureReason = reason;
            ose.stats.failedTransactionCount.incrementAndGet();
        }
    }

    /** Sends the transaction back as the reply on the channel it came from. */
    public void sendReply() {
        if (clientChannel == null) return;
        try {
            clientChannel.submit(this);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The multi-org named in the header; NoMultiOrg when there is none of that name. */
    public MultiOrg getMultiOrg() {
        if (multiOrg == null) {
            final StringBuilder sb = context.getStringBuilder();
            getApi().getField("smh_multi_org_name").decodeTrim(this, sb);
            final MultiOrg mo = getMultiOrg(sb);
            multiOrg = mo == null ? MultiOrg.NoMultiOrg : mo;
        }
        return multiOrg;
    }

    /** Looks a multi-org up among those the scoring models declared. */
    @CheckForNull
    protected MultiOrg getMultiOrg(final CharSequence name) {
        return sas.getSASMetadata().getMultiOrg(name);
    }

    /** The multi-org whose history the transaction's is: its tenant's, or its own. */
    public MultiOrg getTenantMultiOrg() {
        final MultiOrg mo = getMultiOrg();
        if (mo.tenantMultiOrgId == mo.id) return mo;
        for (final MultiOrg m : sas.getSASMetadata().getMultiOrgs()) {
            if (m.id == mo.tenantMultiOrgId) return m;
        }
        return mo;
    }

    private static long rowBit(final MEHSegment seg, final int position) {
        return 1L << (seg.table.index * 16 + position);
    }

    public boolean isSegmentRowExists(final MEHSegment seg, final int position) {
        return (segmentRowsExists & rowBit(seg, position)) != 0;
    }

    public void setSegmentRowExists(final MEHSegment seg, final int position) {
        segmentRowsExists |= rowBit(seg, position);
    }

    public void unsetSegmentRowExists(final MEHSegment seg, final int position) {
        segmentRowsExists &= ~rowBit(seg, position);
    }

    /** The history segments of the transaction's multi-org, by table. */
    public MEHSegment[][] getMEHSegments() {
        return getMultiOrg().segments;
    }

    public void addSegmentIfMissing(final SegmentType type) {
        if (!hasSegment(type)) addSegment(type);
    }

    public void dropSegment(final SegmentType type) {
        final byte[] seg = getSegment(type);
        if (seg != null) {
            addSegment(type, null);
            context.byteArrayFactory.recycle(seg);
        }
    }

    /** The transaction type named in the header. */
    public String getTransactionName() {
        final StringBuilder sb = context.getStringBuilder();
        getApi().getField("smh_tran_type").decodeTrim(this, sb);
        return sb.toString();
    }

    /** Runs the action tree on an engine thread. */
    @Override
    public void run() {
        final ElapsedTimeStats stat = executeActionStat != null ? executeActionStat : ose.stats.engineRun;
        final long t = stat.nanoTime();
        alertService = ose.alertService;
        try {
            executeAction.execute(this);
            stat.addElapsedTime(t);
        } catch (Throwable e) {
            stat.error(e);
            fail(e);
            logger.error(this + " failed", e);
        }
    }
}
