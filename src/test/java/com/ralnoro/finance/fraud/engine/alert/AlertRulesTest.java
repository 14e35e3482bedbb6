/*
 * Builds a system-of-record schema in an in-memory H2 database and seeds it with one multi-org,
 * two alert types, two queues and four rules packaged into build 1. It then wires a metadata
 * service, an alert service and an alert action onto an engine with no connectors. Each test
 * builds a transaction whose rule-fired bits name build slots, passes it to the action's evaluate,
 * and reads the resulting FCM_ALERT and FCM_ALERT_ACTION rows back over plain JDBC. All tests
 * share the static engine and database, so each works on its own entity value (A-1, B-2, L-3000)
 * and none depends on another's rows.
 */
package com.ralnoro.finance.fraud.engine.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finance.fraud.dbms.ddlInstaller;
import com.ralnoro.finance.fraud.engine.Connector;
import com.ralnoro.finance.fraud.engine.MetadataService;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.SamsAlertAction;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/** How fired rules open, update, close and reopen alerts, on the metadata of the system of record. */
public class AlertRulesTest {
    private static final MessageAPI API = MessageAPI.getDefault();
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the short-lived connections
     * opened by start and rows, so seeded data and written alerts last for the whole class.
     */
    private static final String URL = "jdbc:h2:mem:alerts;DB_CLOSE_DELAY=-1";
    private static OSE ose;
    private static MetadataService metadata;
    private static SamsAlertAction action;

    @BeforeClass
    public static void start() throws Exception {
        // Runs the schema installer with the sor context against the same URL, so the tables
        // filled by the inserts below exist before any row is written.
        ddlInstaller.main(new String[] {"--defaultsFile=liquibase.properties", "--url=" + URL, "--username=sa", "--password=sa", "--contexts=sor", "update"});
        try (Connection c = DriverManager.getConnection(URL, "sa", "sa"); Statement s = c.createStatement()) {
            s.execute("INSERT INTO FCM_MULTI_ORG (MULTI_ORG_ID, MULTI_ORG_NAME, MULTI_ORG_NODE_KEY) VALUES (1, 'GLOBAL', 'G')");
            s.execute("INSERT INTO FCM_FIELD_DEFINITION (FIELD_ID, SEGMENT_ID, FIELD_NAME) VALUES (1, 12, 'hct_acct_id'), (2, 12, 'hct_cust_id')");
            // Each alert type names the field holding its entity key: ACCT keys on field 1
            // (hct_acct_id) and CUST on field 2 (hct_cust_id).
            s.execute("INSERT INTO FCM_ALERT_TYPE (ALERT_TYPE, ALERT_TYPE_NAME, CONTACT_TYPE, KEY_FIELD_ID) VALUES ('ACCT', 'Account', 'CUST', 1), ('CUST', 'Customer', 'CUST', 2)");
            // A lower QUEUE_PRIORITY number ranks higher: queue 20 with priority 1 wins over queue
            // 10 with priority 5 when both fire, as the first test asserts.
            s.execute("INSERT INTO FCM_QUEUE (QUEUE_ID, QUEUE_NAME, QUEUE_PRIORITY) VALUES (10, 'Low', 5), (20, 'High', 1)");
            s.execute("INSERT INTO FCM_RULE_TYPE VALUES (1, 'Fraud')");
            // Rules 100, 200 and 400 raise account alerts and 300 a customer alert; 200 is the
            // only rule in the high-priority queue 20.
            s.execute("INSERT INTO FCM_RULE (RULE_ID, BASE_RULE_ID, RULE_VERSION_NBR, RULE_TYPE_ID, QUEUE_ID, ALERT_TYPE) VALUES "
                    + "(100, 100, 1, 1, 10, 'ACCT'), (200, 200, 1, 1, 20, 'ACCT'), (300, 300, 1, 1, 10, 'CUST'), (400, 400, 1, 1, 10, 'ACCT')");
            s.execute("INSERT INTO FCM_BUILD VALUES (1, 'Completed', CURRENT_TIMESTAMP, '0')");
            // Build 1 maps slot 1 to rule 100, slot 2 to 200, slot 3 to 300 and slot 3000 to 400,
            // so txn(account, slot) fires a rule by its slot number.
            s.execute("INSERT INTO FCM_BUILD_PACKAGE (BUILD_ID, RULE_ID, SLOT_ID, STATE) VALUES (1, 100, 1, 'ACTIVE'), (1, 200, 2, 'ACTIVE'), (1, 300, 3, 'ACTIVE'), (1, 400, 3000, 'ACTIVE')");
        }
        SqlDatabase db = new SqlDatabase("jdbc:db2:mem:alerts;DB_CLOSE_DELAY=-1");
        db.setCredentials(new OmrHelper.Credential("sa", "sa", "sa", null));
        db.setDefaultSchema("PUBLIC");
        metadata = new MetadataService(db);
        ose = new OSE(null, null, new Connector[0], metadata);
        ose.messageApiEncoding = MessageAPIEncoding.getDefault();
        ServerContext ctx = new ServerContext(ose);
        // Metadata is started with the context before its view is handed to the alert service on
        // the next line.
        metadata.start(ctx);
        ose.setAlertService(new AlertService(db, metadata.getView(), null));
        ose.getAlertService().start(ctx);
        action = new SamsAlertAction(null);
        // Lets the action close alerts that were never confirmed; the alert of the first test is
        // closed with no confirmation step in between.
        action.setAllowCloseOfUnconfirmed(true);
        action.start(ctx);
    }

    /** A transaction of the account, scored by build 1, whose rules in the slots fired. */
    private static ServerTransaction txn(String account, int... slots) {
        // Segments are added in SMH, HCT, RRR, CQF, RRF order and each field is set only after its
        // segment exists; CQF starts empty and evaluate writes the alert id and create indicator
        // into it.
        ServerTransaction t = new ServerTransaction(ose, Action.NO_OP_ACTION);
        t.alertService = ose.getAlertService();
        t.addSegment(SegmentType.SMH);
        t.addSegment(SegmentType.HCT);
        API.getField("hct_acct_id").setString(t, account);
        t.addSegment(SegmentType.RRR);
        API.getField("rrr_score_1").setLong(t, 500);
        t.addSegment(SegmentType.CQF);
        byte[] rrf = t.addSegment(SegmentType.RRF);
        API.getField("rrf_build_num").setLong(t, 1);
        for (int slot : slots) {
            // Sets one bit per fired slot in the bitmap that starts 750 bytes into rrf_rule_data:
            // slot n maps to byte (n-1)/8 and bit 0x80 shifted right by (n-1)%8, so slot 1 sets
            // 0x80 of byte 0 and slot 3000 sets 0x01 of byte 374.
            rrf[API.getField("rrf_rule_data").offset + 750 + (slot - 1) / 8] |= (byte)(0x80 >>> ((slot - 1) % 8));
        }
        return t;
    }

    /**
     * Returns every row as comma-joined column values, each row ended by ';', so two rows read
     * like a,b;c,d; and a SQL NULL appears as the text null.
     */
    private static String rows(String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection c = DriverManager.getConnection(URL, "sa", "sa"); ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i > 1 ? "," : "").append(rs.getString(i));
                sb.append(';');
            }
        }
        return sb.toString();
    }

    /**
     * Decodes the field and trims both ends, so padded alert ids and indicators compare as bare
     * text.
     */
    private static String text(ServerTransaction t, String field) {
        StringBuilder sb = new StringBuilder();
        API.getField(field).decodeTrim(t, sb);
        return sb.toString().trim();
    }

    @Test
    public void alertsOpenInTheBestQueueOnceAndAreUpdatedClosedAndReopened() throws Exception {
        // two account rules and a customer rule fire: one account alert, in the queue of higher
        // priority; the transaction has no customer, so no customer alert
        ServerTransaction first = txn("A-1", 1, 2, 3);
        assertTrue(action.evaluate(first));
        // The kept rule is 200, the one whose queue won over rule 100's, and a newly opened alert
        // starts at version 0.
        assertEquals("ACCT,A-1,ACTIVE,0,20,200;", rows("SELECT ALERT_TYPE, ENTITY_VALUE, ALERT_STATUS, ALERT_VERSION_NBR, QUEUE_ID, RULE_ID FROM FCM_ALERT WHERE ENTITY_VALUE = 'A-1'"));
        String id = text(first, "cqf_alert_acct_id");
        // The create indicator is 1 because this transaction opened the alert; the id kept here
        // finds its action rows later.
        assertEquals("1", text(first, "cqf_create_alert_acct_ind"));

        // a rule of a queue of lower priority: the same alert, updated, still in its queue
        ServerTransaction second = txn("A-1", 1);
        assertTrue(action.evaluate(second));
        // The alert keeps its id and queue 20 although only rule 100 of queue 10 fired; this step
        // is logged as AMT_CHANGED, as the history check below shows.
        assertEquals(id + ",ACTIVE,20;", rows("SELECT ALERT_ID, ALERT_STATUS, QUEUE_ID FROM FCM_ALERT WHERE ENTITY_VALUE = 'A-1'"));
        // 0 because this transaction updated an existing alert instead of creating one.
        assertEquals("0", text(second, "cqf_create_alert_acct_ind"));

        // no rule, the close indicator: closed
        ServerTransaction close = txn("A-1");
        // No slot is set, so only the close indicator on RRF drives the action; evaluate still
        // returns true because there is alert work to do.
        API.getField("rrf_close_alert_acct_ind").setString(close, "1");
        assertTrue(action.evaluate(close));
        // Closing leaves the version at 0; only reopening moves it.
        assertEquals("CLOSED,0;", rows("SELECT ALERT_STATUS, ALERT_VERSION_NBR FROM FCM_ALERT WHERE ENTITY_VALUE = 'A-1'"));

        // a rule fires again: reopened as its next version, in the rule's queue
        assertTrue(action.evaluate(txn("A-1", 1)));
        // Reopened at version 1 in queue 10, the queue of rule 100, not the queue 20 it had before
        // closing.
        assertEquals("ACTIVE,1,10;", rows("SELECT ALERT_STATUS, ALERT_VERSION_NBR, QUEUE_ID FROM FCM_ALERT WHERE ENTITY_VALUE = 'A-1'"));
        // One action row per step above, in insertion order, each carrying the version and queue
        // the alert had at that step.
        assertEquals("OPEN,0,20;AMT_CHANGED,0,20;CLOSE,0,20;REOPEN,1,10;",
                rows("SELECT ACTION_TYPE, ALERT_VERSION_NBR, QUEUE_ID FROM FCM_ALERT_ACTION WHERE ALERT_ID = " + id + " ORDER BY _ROWID_"));

        // another account with no rule fired needs no alert work
        assertFalse(action.evaluate(txn("B-2")));
    }

    @Test
    public void theLastSlotsRuleFires() throws Exception {
        // Slot 3000 sets the last bit of byte 374, checking the slot-to-byte arithmetic at its far
        // end and that build 1 maps that slot to rule 400.
        assertTrue(action.evaluate(txn("L-3000", 3000)));
        assertEquals("400;", rows("SELECT RULE_ID FROM FCM_ALERT WHERE ENTITY_VALUE = 'L-3000'"));
    }

    @Test
    public void multiOrgsAreFoundByName() {
        // Multi-orgs are looked up by the seeded name; an unknown name gives null rather than an
        // exception.
        assertEquals(1, metadata.getView().getMultiOrg("GLOBAL").id);
        assertNull(metadata.getView().getMultiOrg("NOPE"));
    }
}
