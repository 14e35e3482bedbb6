/*
 * Runs the analysis application against one in-memory H2 database that the installer fills with
 * both schemas and a small hand-written model, then checks what the application derives from it.
 * The class setup installs the schemas, inserts the rows, sets the db.url and tdr.db.url
 * properties and starts the application once. Every test then reads the shared static app, model
 * and metadata, so all of them depend on that setup having run first. The helpers names and newest
 * turn field lists and indexing callbacks into plain values that the assertions can compare.
 */
package com.ralnoro.finance.fraud.analysis.system.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finance.fraud.analysis.components.AbstractResultCallback;
import com.ralnoro.finance.fraud.analysis.components.callbacks.BatchResultCallback;
import com.ralnoro.finance.fraud.analysis.core.es.EsCoreConfig;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.dbms.ddlInstaller;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeKind;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.filters.TransactionFieldsFilter;
import com.ralnoro.finserv.common.model.domain.transactions.Transaction;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

public class ApplicationTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes,
     * so the installer runs, the inserts below and the application's own connections all see the
     * same data.
     */
    private static final String URL = "jdbc:h2:mem:analysis;DB_CLOSE_DELAY=-1";
    /**
     * Filled once by load and read by every test.
     */
    private static Application app;
    private static TypeModel model;
    /**
     * Text the application gives describing the data sources it found, captured before the model
     * is built.
     */
    private static String metadata;

    /** Installs both schemas, puts in a small message model and one stored transaction, starts as the analysis server does. */
    @BeforeClass
    public static void load() throws Exception {
        // Each context is a separate installer run against the same URL, so the FCM_ and TDR_
        // tables inserted into below exist side by side in one database.
        for (String context : new String[] {"sor", "tdr"}) {
            ddlInstaller.main(new String[] {"--defaultsFile=liquibase.properties", "--url=" + URL,
                    "--username=sa", "--password=sa", "--contexts=" + context, "update"});
        }
        // The rows form one chain for the model to link: transaction type 1 (TRX) has component 1,
        // which holds segment 10, whose fields are 100 and 101.
        try (Connection c = DriverManager.getConnection(URL, "sa", "sa"); Statement s = c.createStatement()) {
            // Org 2 sits under tenant 1, and its node key G.B is the one the stored transactions
            // and the tenant lookups use.
            s.execute("INSERT INTO FCM_MULTI_ORG (MULTI_ORG_ID, MULTI_ORG_NAME, TENANT_MULTI_ORG_ID, MULTI_ORG_NODE_KEY) VALUES (1, 'GLOBAL', NULL, 'G'), (2, 'BANK', 1, 'G.B')");
            s.execute("INSERT INTO FCM_TRANSACTION_TYPE (TRANSACTION_ACRONYM, DESCRIPTION, TDR_TABLE_NAME, TRANSACTION_TYPE_ID) VALUES ('TRX', 'card', 'TDR_TRANSACTION', 1)");
            s.execute("INSERT INTO FCM_COMPONENT VALUES (1, 'HEADER', 'header', 'HDR')");
            s.execute("INSERT INTO FCM_TRANSACTION_COMPONENT VALUES (1, 1)");
            // Segment 10 is the fixed SMH header, 20 is the V## template with no tenant, and 21 is
            // V01 owned by tenant 1 at version 01.00.00.
            s.execute("INSERT INTO FCM_SEGMENT_DEFINITION (SEGMENT_ID, SEGMENT_ACRONYM, SEGMENT_ID_VERSION, SEGMENT_LENGTH, TENANT_MULTI_ORG_ID) VALUES "
                    + "(10, 'SMH', '01.00.00', 133, NULL), (20, 'V##', '01.00.00', 16, NULL), (21, 'V01', '01.00.00', 16, 1)");
            s.execute("INSERT INTO FCM_COMPONENT_SEGMENT VALUES (1, 10)");
            // Field 101 is the only one flagged '0' for rule access. Fields 200 and 201 live in
            // V01, carry the business names CITY and VISITS, and 201 has the numeric informat F8.
            s.execute("INSERT INTO FCM_FIELD_DEFINITION (FIELD_ID, SEGMENT_ID, FIELD_NAME, FIELD_LENGTH, FIELD_STARTING_POS, FIELD_BUSINESSNAME, SAS_INFORMAT, FIELD_RULE_ACCESSIBLE_IND) VALUES "
                    + "(100, 10, 'SMH_TRAN_TYPE', 3, 0, NULL, '$CHAR3.', '1'), (101, 10, 'SMH_RTN_CODE', 2, 3, NULL, '$CHAR2.', '0'), "
                    + "(200, 21, 'V_CITY', 8, 0, 'CITY', '$CHAR8.', '1'), (201, 21, 'V_COUNT', 8, 8, 'VISITS', 'F8.', '1')");
            // The three stored rows differ only in id, timestamp and balance; the lookback test
            // turns on their timestamps.
            s.execute("INSERT INTO TDR_TRANSACTION (CMX_TRAN_ID, RQO_PROC_UTC_DATETIME, SMH_MULTI_ORG_NODE_KEY, SMH_TRAN_TYPE, AQC_BAL) VALUES (7, '2026-12-01 10:00:00', 'G.B', 'TRX', 12.5), "
                    + "(8, '2026-11-20 10:00:00', 'G.B', 'TRX', 1), (9, '2026-10-01 10:00:00', 'G.B', 'TRX', 2)");
            // Only row 7 gets a user-variable segment, keyed by the same id and timestamp as its
            // transaction row.
            PreparedStatement vxx = c.prepareStatement("INSERT INTO TDR_TRANSACTION_VXX VALUES (7, '2026-12-01 10:00:00', 'G.B', 'A', 1, '01.00.00', '01', ?)");
            // The 16 ASCII bytes match V01's length: bytes 0 to 7 are V_CITY (start 0, length 8)
            // and bytes 8 to 15 are V_COUNT (start 8).
            vxx.setBytes(1, "PARIS          3".getBytes("US-ASCII"));
            vxx.executeUpdate();
        }
        // The application takes its data source URLs from these properties, so they are set after
        // the database is filled and before the initializer runs.
        System.setProperty("db.url", URL);
        System.setProperty("tdr.db.url", URL);
        // as the analysis server starts
        app = ApplicationInitializer.instance().init().getApplication();
        app.setAllCurrentSchema();
        metadata = app.getDaoMetadata();
        app.initUnconnectedModel();
        model = app.getTypeModel();
        // Every lookup the tests make on model comes after this init call.
        model.init();
    }

    /** The analysis server's start: its context loads, finds each database's schema and describes both. */
    @Test
    public void analysisServerStartDescribesBothDatabases() {
        // A split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of occurrences: one for each of the two data sources, even though both
        // point at the same database.
        assertEquals(2, metadata.split("Schema: PUBLIC", -1).length - 1);
        // The whole metadata text is the failure message, so a failed check shows what was
        // described.
        assertTrue(metadata, metadata.contains("Driver URL: jdbc:h2:mem:analysis"));
        assertTrue(model.getTransactionTypeModel().getByKey("TRX") != null);
    }

    /**
     * Collects the names into a sorted set, so comparisons ignore order and duplicates; as the
     * assertions show, the names come back in lower case.
     */
    private static TreeSet<String> names(List<FieldType> fields) {
        return fields.stream().map(FieldType::getName).collect(Collectors.toCollection(TreeSet::new));
    }

    /** The model comes from the database: types, their components, segments and fields, linked. */
    @Test
    public void modelIsLoadedFromTheSystemOfRecord() {
        TransactionType trx = model.getTransactionTypeModel().getByKey("TRX");
        assertEquals("TDR_TRANSACTION", trx.getDbTableName());
        // The ID lookup takes the string form of TRANSACTION_TYPE_ID 1 and returns the same type
        // as the acronym lookup.
        assertEquals(trx, model.getTransactionTypeModel().getByIDString("1"));
        assertEquals("HDR", model.getFieldTypeModel().getByKey("SMH_TRAN_TYPE").getCategory());
        // With no filter, the result is exactly the two SMH fields of segment 10, the only segment
        // linked to TRX through component 1; the V01 fields are not among them.
        assertEquals(new TreeSet<>(Arrays.asList("smh_rtn_code", "smh_tran_type")), names(model.getAllFieldsByTxnTypeName("TRX", null, null)));
        // rules see only the rule accessible fields unless the filter says otherwise
        assertEquals(new TreeSet<>(Arrays.asList("smh_tran_type")), names(model.getAllFieldsByTxnTypeName("TRX", null, new TransactionFieldsFilter(null))));
        // ruleAccessible=false reverses the selection, leaving only the field flagged '0'.
        assertEquals(new TreeSet<>(Arrays.asList("smh_rtn_code")), names(model.getAllFieldsByTxnTypeName("TRX", null, new TransactionFieldsFilter("ruleAccessible=false"))));
        // user fields take their business name as their name in upper case
        assertEquals("CITY", model.getFieldTypeModel().getByKey("v_city").getAltName());
        // An unknown type name yields an empty list rather than an error.
        assertTrue(model.getAllFieldsByTxnTypeName("99", null, null).isEmpty());
    }

    /** Stored transactions come back with their columns and their decoded user variables. */
    @Test
    public void transactionsAreReadWithTheirUserVariables() {
        TransactionType trx = model.getTransactionTypeModel().getByKey("TRX");
        // The key pairs CMX_TRAN_ID with the processing timestamp, which together pick out stored
        // row 7.
        TransactionUniqueKey key = new TransactionUniqueKey().setCmxTranId(7L).setRqoProcUtcDateTime(Timestamp.valueOf("2026-12-01 10:00:00"));
        // The asked columns include NO_SUCH, which exists nowhere; the read still succeeds, and
        // the assertions below find it simply absent.
        List<Transaction> txns = model.getTransactionModel().getAll(Arrays.asList("SMH_TRAN_TYPE", "AQC_BAL", "NO_SUCH"), Arrays.asList(key), 10, true, trx);
        assertEquals(1, txns.size());
        Transaction t = txns.get(0);
        assertEquals("G.B", t.getSmhMultiOrgNodeKey());
        Map<String, Object> fields = t.getAllFields();
        assertEquals("TRX", fields.get("SMH_TRAN_TYPE"));
        // compareTo ignores scale, so the stored 12.5 matches 12.50 whatever scale the column
        // returns, which equals would not allow.
        assertEquals(0, new java.math.BigDecimal("12.50").compareTo((java.math.BigDecimal)fields.get("AQC_BAL")));
        // V_CITY's eight bytes come back trimmed and keyed by the business name CITY rather than
        // the field name.
        assertEquals("PARIS", fields.get("CITY"));
        // The F8. informat turns the right-aligned digit in bytes 8 to 15 into the Double 3.0.
        assertEquals(3.0, fields.get("VISITS"));
        assertNull(fields.get("NO_SUCH"));
    }

    /**
     * Reads TDR_TRANSACTION for indexing through a BatchResultCallback of size 10 and returns each
     * row's CMX_TRAN_ID in delivery order. Flushes are counted into the caller's counter, so a
     * test can see how many flushes one read caused.
     */
    private static List<Object> newest(int rows, int lookbackDays, AtomicInteger flushes) throws Exception {
        List<Object> ids = new ArrayList<>();
        app.getTxDAO().getTransactions(new BatchResultCallback(10, new AbstractResultCallback<IndexableMap>() {
            @Override
            public void callback(IndexableMap row) {
                // Every delivered row carries _TYPE set to its table name.
                assertEquals("TDR_TRANSACTION", row.get("_TYPE"));
                ids.add(row.get("CMX_TRAN_ID"));
            }

            @Override
            public void callback(List<IndexableMap> batch) {
                // Batches go through the per-row callback, so rows delivered either way are
                // checked and collected alike.
                batch.forEach(this::callback);
            }

            @Override
            public void flush() {
                flushes.incrementAndGet();
            }
        }), "TDR_TRANSACTION", rows, lookbackDays, null);
        return ids;
    }

    /** A table is read for indexing from its newest row back over the lookback days, at most the rows asked, and flushed once. */
    @Test
    public void newestTransactionsAreReadForIndexing() throws Exception {
        AtomicInteger flushes = new AtomicInteger();
        // Rows 7 and 8 come back newest first; row 9 lies outside the 30 days back from row 7 and
        // is left out.
        assertEquals(Arrays.asList(7L, 8L), newest(10, 30, flushes));
        // Two rows were delivered, yet the whole read ends with a single flush.
        assertEquals(1, flushes.get());
        // With at most one row asked for, only the newest, 7, is returned.
        assertEquals(Arrays.asList(7L), newest(1, 30, flushes));
    }

    /** Which fields an index takes, per kind: user fields by the lists (by name or "@RULEACCESSIBLE"), in Explore all of them; fixed fields by their own rule. */
    @Test
    public void fieldIndexabilityPerKind() {
        FieldTypeModel fields = model.getFieldTypeModel();
        // city and visits are V01 user fields; tranType is a fixed SMH field.
        FieldType city = fields.getByKey("v_city"), visits = fields.getByKey("v_count"), tranType = fields.getByKey("smh_tran_type");
        LuceneConfiguration lucene = new LuceneConfiguration(new SchemaRegistry());
        // @ruleAccessible takes every rule-accessible user field; the exclude entry then removes
        // VISITS, matched by business name even though the list holds it in lower case.
        lucene.setIncludeIndexFields(Arrays.asList("@ruleAccessible"));
        lucene.setExcludeIndexFields(Arrays.asList("visits"));
        assertTrue(lucene.isCustomFieldIndexable("CITY", city, fields));
        assertFalse(lucene.isCustomFieldIndexable("VISITS", visits, fields));
        // A fixed field is not custom-indexable, whatever the lists say.
        assertFalse(lucene.isCustomFieldIndexable("SMH_TRAN_TYPE", tranType, fields));
        // For fixed fields isIndexable takes SMH_TRAN_TYPE and refuses SMH_RTN_CODE, two fields
        // that differ in the database only by their rule-access flag.
        assertTrue(lucene.isIndexable("SMH_TRAN_TYPE", tranType, app, null));
        assertFalse(lucene.isIndexable("SMH_RTN_CODE", fields.getByKey("smh_rtn_code"), app, null));

        // A fresh config with no lists takes every user field, VISITS included, but still no fixed
        // field.
        EsCoreConfig explore = new EsCoreConfig(new SchemaRegistry());
        assertTrue(explore.isCustomFieldIndexable("VISITS", visits, fields));
        assertFalse(explore.isCustomFieldIndexable("SMH_TRAN_TYPE", tranType, fields));
    }

    /** The custom fields an index registers: variable fields of the kinds asked, of a tenant's segments, by name or all ("*"). */
    @Test
    public void variableFieldsByKindTenantAndName() {
        FieldTypeModel fields = model.getFieldTypeModel();
        // Only the user-variable kind is asked for in the lookups below that use this array.
        FieldTypeKind[] user = {FieldTypeKind.USER_VAR_KIND};
        // With tenant and version null, "*" selects every user field: both fields of V01.
        assertEquals(new TreeSet<>(Arrays.asList("v_city", "v_count")), names(fields.getVariableFieldTypesByTenant(null, null, Arrays.asList("*"), user)));
        // The name entry matches the business name VISITS and selects v_count.
        assertEquals(new TreeSet<>(Arrays.asList("v_count")), names(fields.getVariableFieldTypesByTenant(null, null, Arrays.asList("visits"), user)));
        // Tenant G.B at version 01.00.00 reaches V01, owned by tenant 1, the parent of G.B's org.
        // Null names here means no name filter, unlike the empty list below.
        assertEquals(2, fields.getVariableFieldTypesByTenant("G.B", "01.00.00", null, user).size());
        // No segment has version 02.00.00, so nothing is selected.
        assertTrue(fields.getVariableFieldTypesByTenant("G.B", "02.00.00", null, user).isEmpty());
        // No field of the input-client kind was inserted, so the result is empty even without a
        // name filter.
        assertTrue(fields.getVariableFieldTypesByTenant(null, null, null, new FieldTypeKind[] {FieldTypeKind.INPUT_CLIENT_VAR_KIND}).isEmpty());
        // no names (an SOR with no explore fields), or no kinds, select none
        assertTrue(fields.getVariableFieldTypesByTenant(null, null, new ArrayList<String>(), user).isEmpty());
        // An empty kinds array selects nothing.
        assertTrue(fields.getVariableFieldTypesByTenant(null, null, null, new FieldTypeKind[0]).isEmpty());
    }
}
