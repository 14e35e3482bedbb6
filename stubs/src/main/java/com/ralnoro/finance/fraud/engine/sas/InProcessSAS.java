/*
 * Stand-in for the SAS scoring processes (shared memory, native jnishm), which cannot be had here.
 * It scores inside the engine: each score is a checksum of the transaction's own segments, so
 * different transactions score differently and the same one always the same. Its multi-orgs are
 * configured as the rows a SAS process would report. It runs no rule code: the alert rules it
 * fires are configured as a slot and the lowest rrr_score_1 that fires it; a fired rule is flagged
 * in the RRF segment with the multi-org's build, as a SAS process flags the rules of its build. A
 * transaction of a multi-org it does not know fires none. Its multi-orgs keep the history segments
 * set in ose.xml (segment, entity key field, payload length); scoring counts the transactions of
 * each entity in them (asking the history to store the count) and gives the count of the first as
 * rrr_score_4.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.SASAction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.io.MessageApiEncodingFactory;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.SegmentType;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class InProcessSAS extends AbstractSAS {
    private final MEHDatabase database;
    private List<String> multiOrgs = Collections.emptyList();
    private Map<Integer, Integer> alertRules = Collections.emptyMap();
    private List<String> mehSegments = Collections.emptyList();
    private SASMetadata metadata;

    @ConstructorProperties("database")
    public InProcessSAS(final MEHDatabase database) {
        this.database = database;
    }

    /** The multi-org rows, as a SAS process reports them. */
    public void setMultiOrgs(final List<String> multiOrgs) {
        this.multiOrgs = multiOrgs;
    }

    /** The alert rules: by slot, the lowest rrr_score_1 that fires the rule. */
    public void setAlertRules(final Map<Integer, Integer> alertRules) {
        this.alertRules = alertRules;
    }

    /** The history segments of the multi-orgs, each "segment:key field:payload length", e.g. "V00:hct_acct_id:8". */
    public void setMehSegments(final List<String> mehSegments) {
        this.mehSegments = mehSegments;
    }

    @Override
    public void start(final ServerContext ctx) throws Exception {
        final MessageAPIEncoding apie = MessageApiEncodingFactory.getDefault().get(MessageAPI.getDefault(), Encoding.DEFAULT);
        metadata = new SASMetadata(apie, database);
        final List<MEHSegment> segments = new ArrayList<MEHSegment>();
        for (final String s : mehSegments) {
            final String[] p = s.split(":");
            final SegmentType type = SegmentType.valueOf(p[0]);
            segments.add(new MEHSegment(apie.api, type, database.getTable(MEHTable.Type.valueOf(p[0].substring(0, 1))),
                    Integer.parseInt(p[0].substring(1)), apie.api.getField(p[1]), Integer.parseInt(p[2])));
        }
        for (final String row : multiOrgs) metadata.addMultiOrg(row, segments);
        super.start(ctx);
    }

    @Override
    public SAS redeploy(final DeploymentId deploymentId) {
        final InProcessSAS rv = new InProcessSAS(database);
        rv.multiOrgs = multiOrgs;
        rv.alertRules = alertRules;
        rv.mehSegments = mehSegments;
        rv.metadata = metadata;
        return rv;
    }

    /**
     * Scores: rrr_score_1..4 from the segments sent, the rules fired in RRF, an empty CQF for the
     * alerts, return code "00". Resolving keys needs nothing here.
     */
    @Override
    public void submit(final ServerTransaction txn, final SASAction.Type type) {
        if (type != SASAction.Type.SCORE) return;
        final MessageAPI api = txn.getApi();
        txn.addSegmentIfMissing(SegmentType.RRR);
        for (int i = 1; i <= 4; i++) {
            final CRC32 crc = new CRC32();
            crc.update(i);
            for (final SegmentType t : SegmentType.values()) {
                final byte[] seg = txn.getSegment(t);
                if (seg != null && t != SegmentType.RRR && t != SegmentType.YYY) crc.update(seg);
            }
            api.getField("rrr_score_" + i).setLong(txn, crc.getValue() % 1000);
        }
        txn.addSegmentIfMissing(SegmentType.RRF);
        txn.addSegmentIfMissing(SegmentType.CQF);
        api.getField("rrf_build_num").setLong(txn, txn.getMultiOrg().buildNum);
        final long score = api.getField("rrr_score_1").getLong(txn);
        final byte[] rrf = txn.getSegment(SegmentType.RRF);
        final int ruleData = api.getField("rrf_rule_data").offset;
        for (final Map.Entry<Integer, Integer> rule : alertRules.entrySet()) {
            if (score < rule.getValue() || txn.getMultiOrg() == MultiOrg.NoMultiOrg) continue;
            final int bit = rule.getKey() - 1;
            for (final int region : new int[] {0, 2}) { // any rule, alert rule
                rrf[ruleData + region * 375 + bit / 8] |= (byte) (0x80 >>> (bit % 8));
            }
        }
        long first = -1;
        for (final MEHSegment[] tsegs : txn.getMEHSegments()) {
            for (final MEHSegment seg : tsegs) {
                if (!txn.hasSegment(seg.type) || !seg.hasKeyValue(txn)) continue;
                final long count = count(txn, seg);
                if (first < 0) first = count;
            }
        }
        if (first >= 0) api.getField("rrr_score_4").setLong(txn, Math.min(first, 9999));
        api.getField("smh_rtn_code").setString(txn, "00");
    }

    /** Adds one to the count the segment's payload holds, asks to store it; returns the new count. */
    private static long count(final ServerTransaction txn, final MEHSegment seg) {
        final byte[] bytes = txn.getSegment(seg.type);
        final int len = seg.payloadLength;
        final String held = new String(bytes, seg.headerLength, len, txn.getEncoding().charset).trim();
        final long count = (held.isEmpty() ? 0 : Long.parseLong(held)) + 1;
        final byte[] text = String.format("%0" + len + "d", count).getBytes(txn.getEncoding().charset);
        System.arraycopy(text, text.length - len, bytes, seg.headerLength, len);
        seg.getLengthField.setLong(txn, len);
        seg.versionField.setLong(txn, txn.getMultiOrg().buildNum);
        seg.persistIndField.setString(txn, "1");
        return count;
    }

    @Override
    public SASMetadata getSASMetadata() {
        return metadata;
    }

    @Override
    public void accept(final Stat.Visitor visitor) {
    }

    @Override
    public void shutdown() {
    }
}
