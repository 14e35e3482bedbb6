/*
 * Rewrites each transaction into the layout of message API version 04.02.10. start must run first:
 * it builds the target encoding, packs the target version string into a long, finds where the SMH
 * holds that version, and parses the list of segments to add. execute fills a fresh target-layout
 * transaction. SMH is stamped with the new version, listed segments are moved field by field
 * through the rename table, other segments are copied whole, and missing segments are created. The
 * original transaction object then takes the target encoding and the migrated segments, so later
 * actions see the result.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.action.client.Action;
import static com.ralnoro.finance.fraud.transaction.SegmentType.*;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.MessageApiEncodingFactory;
import com.ralnoro.finance.fraud.transaction.MessageApiFactory;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.Bytes;

import java.util.Arrays;
import java.util.HashMap;

public class MigrateTo4_2_10 extends Action {

    /**
     * Target API, resolved when the instance is built; it supplies field lookups, segment layouts
     * and the encoding built in start.
     */
    private final MessageAPI api = MessageApiFactory.getDefault().getMessageAPI("04.02.10");
    /**
     * setEncoding replaces this by enum constant name, and it only has effect if called before
     * start, which uses it for the charset and the encoding.
     */
    private Encoding encoding = Encoding.ASCII;
    /**
     * The first 8 bytes of the target version string in the chosen charset, read as a long by
     * Bytes.getLong and written back as 8 bytes by execute.
     */
    private long messageAPIVersion;
    private int messageAPIVersionOffset;
    /**
     * Comma-separated SegmentType constant names such as "AQO,HDF"; items are not trimmed, so
     * "AQO, HDF" makes valueOf throw IllegalArgumentException in start.
     */
    private String segmentsToAdd;
    /**
     * Empty until start parses segmentsToAdd, so execute adds nothing when the setter is never
     * used.
     */
    private SegmentType[] segsToAdd = new SegmentType[0];
    /**
     * Stays null until start, and execute uses it as the encoding of every migrated transaction.
     */
    private MessageApiEncoding apie = null;

    // Segments whose fields are migrated one by one instead of being copied as is
    private static SegmentType[] changedSegs = { AQB, AQC, AQD, AQO, CMX,
                                                 DBA, DCB, DCQ, DPP, DUA,
                                                 HDF, HOB, HQO,
                                                 RDK, RQO, RRR, RUA, RUR, RUX,
                                                 TAB, TBT, TCK, TCW, TDP, TMO, TMP, TMT, TNG, TPP, TSR, TST,
                                                 UCM,
                                                 XQO
                                               };

    /**
     * Indexed by SegmentType ordinal so the visitor decides between field migration and a whole
     * copy with one array read.
     */
    private static final boolean[] segmentsToMigrate = new boolean[SegmentType.SEGMENT_TYPE_COUNT];

    /**
     * Maps an old field name to its target name; a name absent here keeps its name. Lookup is one
     * step, not chained. aqo_mod_curr_conv_rate becomes aqo_billing_curr_conv_rate, while a source
     * field already named aqo_billing_curr_conv_rate becomes aqo_bill_curr_conv_rate. Several old
     * names share one target, such as aqc_port_hier_1 and aqd_port_hier_1, so the segment visited
     * later overwrites the earlier value.
     */
    private static final HashMap<String,String> renamedFields = new HashMap<>();

    static {
        for (SegmentType seg : changedSegs)
            segmentsToMigrate[seg.ordinal()] = true;
        renamedFields.put("aqo_billing_curr_conv_rate", "aqo_bill_curr_conv_rate");
        renamedFields.put("aqo_daily_limit_amt",        "aqo_limit_amt");
        renamedFields.put("aqo_daily_limit_cnt",        "aqo_limit_cnt");
        renamedFields.put("aqo_daily_limit_sub_type",   "aqo_limit_sub_type");
        renamedFields.put("aqo_daily_limit_type",       "aqo_limit_type");
        renamedFields.put("aqo_mod_curr_conv_rate",     "aqo_billing_curr_conv_rate");
        renamedFields.put("dba_approved_by_userid1",    "dba_approval_userid1");
        renamedFields.put("dba_approved_by_userid2",    "dba_approval_userid2");
        renamedFields.put("dba_date_last_approval",     "dba_approval_date");
        renamedFields.put("dba_date_last_edit",         "dba_create_date");
        renamedFields.put("dba_last_edit_by_userid",    "dba_create_userid");
        renamedFields.put("dba_template_approval_date", "dba_tmplt_approval_date");
        renamedFields.put("dba_template_approval_time", "dba_tmplt_approval_time");
        renamedFields.put("dba_template_approval_userid","dba_tmplt_approval_user");
        renamedFields.put("dba_template_create_userid", "dba_tmplt_create_user");
        renamedFields.put("dba_template_last_edit_date","dba_tmplt_last_edit_date");
        renamedFields.put("dba_template_last_edit_time","dba_tmplt_last_edit_time");
        renamedFields.put("dba_template_last_edit_userid","dba_tmplt_last_edit_user");
        renamedFields.put("dba_time_last_approval",     "dba_approval_time");
        renamedFields.put("dba_time_last_edit",         "dba_create_time");
        renamedFields.put("hdf_http_acc_encod",         "hdf_http_accept_encod");
        renamedFields.put("hdf_http_acc_lang",          "hdf_http_accept_lang");
        renamedFields.put("hfd_http_acc",               "hdf_http_accept");
        renamedFields.put("hqo_daily_limit_amt",        "hqo_limit_amt");
        renamedFields.put("hqo_daily_limit_cnt",        "hqo_limit_cnt");
        renamedFields.put("hqo_daily_limit_sub_type",   "hqo_limit_sub_type");
        renamedFields.put("hqo_daily_limit_type",       "hqo_limit_type");
        renamedFields.put("hqo_sas_device_id_rand_dig", "hqo_sas_deviceid_rand_dig");
        renamedFields.put("hqo_sas_ob_userid_rand_dig", "hqo_sas_obuserid_rand_dig");
        renamedFields.put("hqo_sas_pb_userid_rand_dig", "hqo_sas_pbuserid_rand_dig");
        renamedFields.put("rrr_create_alert_ind",       "rrr_unused");
        renamedFields.put("tbt_client_amt",             "tbt_tran_amt");
        renamedFields.put("tbt_client_curr_code",       "tbt_tran_curr_code");
        renamedFields.put("tdp_rev_ind",                "tdp_reversal_ind");
        renamedFields.put("tdp_rev_reason",             "tdp_reversal_reason");
        renamedFields.put("tmt_client_type",            "tmt_term_client_type");
        renamedFields.put("tmt_term_type",              "tmt_term_model");
        renamedFields.put("tsr_und_undrv_sol_aprv_ind", "tsr_und_undrv_sol_aprv_id");
        renamedFields.put("tsr_undrly_cef_sol_apr_ind", "tsr_und_cef_sol_apr_id");
        renamedFields.put("tst_undrly_sec_in_strcd_ind","tst_undrly_sec_instrcd_id");
        renamedFields.put("xqo_daily_limit_amt",        "xqo_limit_amt");
        renamedFields.put("xqo_daily_limit_cnt",        "xqo_limit_cnt");
        renamedFields.put("xqo_daily_limit_sub_type",   "xqo_limit_sub_type");
        renamedFields.put("xqo_daily_limit_type",       "xqo_limit_type");

        // Fields moved into the AQO segment
        renamedFields.put("aqc_port_hier_1", "aqo_port_hier_1");
        renamedFields.put("aqc_port_hier_2", "aqo_port_hier_2");
        renamedFields.put("aqc_port_ind", "aqo_port_ind");
        renamedFields.put("aqd_port_hier_1", "aqo_port_hier_1");
        renamedFields.put("aqd_port_hier_2", "aqo_port_hier_2");
    }

    @Override
    public void execute(Transaction txn) {
        // Collects the output in the target layout; the source transaction is only read until the
        // final copy-back.
        Transaction migratedTxn = new Transaction(this.apie);
        byte[] smhBytes = txn.getSegment(SMH);
        // Copy the original SMH and stamp it with the target message API version
        smhBytes = Arrays.copyOf(smhBytes, smhBytes.length);
        // Writes the packed version long over the smh_msg_version field of the copy.
        Bytes.putLong(smhBytes, messageAPIVersionOffset, messageAPIVersion, 8);
        migratedTxn.addSegment(SMH, smhBytes);
        // The visitor skips SMH, so the stamped copy above is not overwritten.
        Segment.Visitor segmentVisitor = new MigrateSegmentVisitor(migratedTxn);
        txn.visitSegments(segmentVisitor);
        // Runs after the visit so segments already created by moved fields keep their data;
        // getOrCreateSegment only creates segments that are missing.
        for (SegmentType type : segsToAdd)
            getOrCreateSegment(migratedTxn, type); // Create segment if it doesn't yet exist
        txn.messageApiEncoding = migratedTxn.messageApiEncoding; // Change over to migrated transaction Api
        // Copy over migrated segments.
        for (SegmentType t : SegmentType.values())
            if (migratedTxn.hasSegment(t))
                txn.addSegment(t, migratedTxn.getSegment(t));
    }

    @Override
    public void start(StartContext ctx) throws Exception {
        // The base class start runs before any target-API state is built.
        super.start(ctx);
        this.apie = new MessageApiEncodingFactory().get(api, encoding);
        String v = api.getVersionString();
        byte[] b = v.getBytes(encoding.charset);
        // Reads from offset 0, so only the leading bytes of the version string form the stamped
        // value.
        this.messageAPIVersion = Bytes.getLong(b, 0);
        // The offset comes from the target layout, so it is correct for the SMH copy even if the
        // source layout differs.
        this.messageAPIVersionOffset = api.getField("smh_msg_version").offset;
        if (segmentsToAdd != null) {
            String[] segments = segmentsToAdd.split(",");
            segsToAdd = new SegmentType[segments.length];
            int i = 0;
            for (String segment : segments)
                segsToAdd[i++] = SegmentType.valueOf(segment);
        }
    }

    /**
     * Returns the target segment's bytes, creating them on first need. A new segment is a zeroed
     * array of the target length. It is added before initialize because initialize receives the
     * transaction rather than the array. Field moves and the segmentsToAdd loop share this helper,
     * so a segment is never created twice.
     */
    private byte [] getOrCreateSegment(Transaction migratedTxn, SegmentType type) {
        byte[] bytes = migratedTxn.getSegment(type);
        if (bytes == null) {
            Segment seg = api.getSegment(type);
            bytes = new byte[seg.getLength()];
            migratedTxn.addSegment(type, bytes);
            seg.initialize(migratedTxn);
        }
        return bytes;
    }

    public void setSegmentsToAdd(String segmentsToAdd) {
        this.segmentsToAdd = segmentsToAdd;
    }

    public void setEncoding(String encoding) {
        this.encoding = Encoding.valueOf(encoding);
    }

    /**
     * Inner class so it can reach the outer target API and getOrCreateSegment while filling one
     * migrated transaction.
     */
    public class MigrateSegmentVisitor implements Segment.Visitor {

        private final Transaction migratedTxn;

        MigrateSegmentVisitor(Transaction migratedTxn) {
            this.migratedTxn = migratedTxn;
        }

        @Override
        public void visitSegment(Segment segment, Transaction txn) {
            if (segment.type != SegmentType.SMH) {
                // Listed segments go field by field so renamed, moved and dropped fields land at
                // their target offsets.
                if (segmentsToMigrate[segment.type.ordinal()]) {
                    migrateSegment(segment, txn);
                } else {
                    // Just copy the same segment as is
                    migratedTxn.addSegment(segment.type, txn.getSegment(segment.type));
                }
            }
        }

        private void migrateSegment(Segment segment, Transaction txn) {
            // Layout from the source transaction's API, so fields are read at their old offsets.
            Segment seg = txn.getApi().getSegment(segment.type);
            Field.Visitor fieldVisitor = new Field.Visitor() {
                @Override
                public void visitField(Field field, Transaction txn) {
                    String fieldName = field.name;
                    // Check whether this field has been renamed
                    String newName = renamedFields.get(fieldName);
                    fieldName = newName == null ? fieldName : newName;
                    // Fields without a counterpart in the target API are dropped
                    Field newField = api.findField(fieldName);
                    if (newField != null) {
                        // The target segment can differ from the source one. For example,
                        // aqc_port_ind maps to aqo_port_ind, so its bytes go into AQO, which is
                        // created if it is not there yet.
                        byte[] bytes = getOrCreateSegment(migratedTxn, newField.segmentType);
                        Segment newSeg = api.getSegment(newField.segmentType);
                        // The segment id/version field keeps the value set on creation
                        if (newSeg.segIdVersion != newField) {
                            // Copies the source field's bytes into the target segment starting at
                            // the target field's offset.
                            field.getByteArray(txn, bytes, newField.offset);
                        }
                    }
                }
            };
            // Visits every field of the source segment, each handled by the visitor above.
            seg.visitFields(fieldVisitor, txn);
        }
    }
}
