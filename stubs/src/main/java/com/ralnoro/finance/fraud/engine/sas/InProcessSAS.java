/*
 * Stand-in for the SAS scoring processes (shared memory, native jnishm), which cannot be had here.
 * It scores inside the engine: each score is a checksum of the transaction's own segments, so
 * different transactions score differently and the same one always the same. Its multi-orgs are
 * configured as the rows a SAS process would report. It runs no rule code: the alert rules it
 * fires are configured as a slot and the lowest rrr_score_1 that fires it; a fired rule is flagged
 * in the RRF segment with the multi-org's build, as a SAS process flags the rules of its build. A
 * transaction of a multi-org it does not know fires none.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.SASAction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.io.MessageApiEncodingFactory;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.SegmentType;

import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class InProcessSAS extends AbstractSAS {
    private final MEHDatabase database;
    private List<String> multiOrgs = Collections.emptyList();
    private Map<Integer, Integer> alertRules = Collections.emptyMap();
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

    @Override
    public void start(final ServerContext ctx) throws Exception {
        final MessageAPIEncoding apie = MessageApiEncodingFactory.getDefault().get(MessageAPI.getDefault(), Encoding.DEFAULT);
        metadata = new SASMetadata(apie, database);
        for (final String row : multiOrgs) metadata.addMultiOrg(row, Collections.<MEHSegment>emptyList());
        super.start(ctx);
    }

    @Override
    public SAS redeploy(final DeploymentId deploymentId) {
        final InProcessSAS rv = new InProcessSAS(database);
        rv.multiOrgs = multiOrgs;
        rv.alertRules = alertRules;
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
        api.getField("smh_rtn_code").setString(txn, "00");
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
