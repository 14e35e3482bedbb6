/*
 * Starts the REST web application in an embedded Tomcat over an in-memory H2 database and checks
 * its alert, lookup list and user endpoints, a variable data decoder and a rule test context.
 * start installs the schema, seeds the rows that every expected JSON depends on, sets the database
 * properties and starts RestServer on a free port. call sends one request, asserts its status and
 * returns the body, and the other helpers build on it. The tests share the database, so rows added
 * by one test, such as alert 1 or list contents, stay for the rest of the run.
 */
package com.ralnoro.finserv.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ralnoro.finance.fraud.dbms.ddlInstaller;
import com.ralnoro.finserv.common.ags.data.sasinformat.Encoding;
import com.ralnoro.finserv.common.ags.data.sasinformat.SASParsingException;
import com.ralnoro.finserv.common.security.authorization.ConfiguredAuthorizationManager;
import com.ralnoro.finserv.creditfraud.rules.service.RuleTestRaptorImpl;
import com.ralnoro.finserv.creditfraud.rules.util.VariableDataDecoder;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.Locale;
import java.util.Scanner;
import java.util.function.BiFunction;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * /alerts, the lookup lists, /users, the Struts plug-in and the variable data decoder of the web
 * start, over a database holding a card transaction (id 7) of account A-100 and card C-200, a
 * lookup list of watched accounts of business unit 1, two users and a user variable segment.
 */
public class RestControllersTest {
    /**
     * Named in-memory database kept open between connections; the installer, the seeding and the
     * web application reach it through db.url and tdr.db.url.
     */
    private static final String URL = "jdbc:h2:mem:restcontrollers;DB_CLOSE_DELAY=-1";
    private static Tomcat web;
    private static String rest;

    @BeforeClass
    public static void start() throws Exception {
        for (String context : new String[] {"sor", "tdr"}) {
            ddlInstaller.main(new String[] {"--defaultsFile=liquibase.properties", "--url=" + URL,
                    "--username=sa", "--password=sa", "--contexts=" + context, "update"});
        }
        try (Connection c = DriverManager.getConnection(URL, "sa", "sa"); Statement s = c.createStatement()) {
            // Two business units; all lookup lists belong to unit 1, so requests under unit 2 find
            // nothing.
            s.execute("INSERT INTO FCM_MULTI_ORG (MULTI_ORG_ID, MULTI_ORG_NAME, MULTI_ORG_NODE_KEY) VALUES (1, 'NORTH BANK', 'N'), (2, 'SOUTH BANK', 'S')");
            s.execute("INSERT INTO FCM_TRANSACTION_TYPE (TRANSACTION_ACRONYM, TDR_TABLE_NAME, TRANSACTION_TYPE_ID) VALUES ('TRX', 'TDR_TRANSACTION', 1)");
            // Fields 1 to 3 hold account, card and customer ids and are the key fields of alert
            // types ACCT, CARD and CUST. Transaction 7 has an account and a card but no customer,
            // which is why CUST fails below.
            s.execute("INSERT INTO FCM_FIELD_DEFINITION (FIELD_ID, SEGMENT_ID, FIELD_NAME) VALUES (1, 12, 'hct_acct_id'), (2, 12, 'hct_card_id'), (3, 12, 'hct_cust_id')");
            s.execute("INSERT INTO FCM_ALERT_TYPE (ALERT_TYPE, ALERT_TYPE_NAME, CONTACT_TYPE, KEY_FIELD_ID) VALUES ('ACCT', 'Account', 'ACCT', 1), ('CARD', 'Card', 'ACCT', 2), ('CUST', 'Customer', 'CUST', 3)");
            s.execute("INSERT INTO TDR_TRANSACTION (CMX_TRAN_ID, RQO_PROC_UTC_DATETIME, HCT_ACCT_ID, HCT_CARD_ID, HCT_TERM_CNTRY_CODE) VALUES (7, LOCALTIMESTAMP, 'A-100', 'C-200', 'FR')");
            // HCT_ACCT_ID is NOT NULL, so a row posted without it fails.
            s.execute("CREATE TABLE LL_WATCHED (HCT_ACCT_ID VARCHAR(40) NOT NULL, HCT_TERM_CNTRY_CODE VARCHAR(3))");
            s.execute("INSERT INTO LL_WATCHED VALUES ('A-001', 'US')");
            // List 1 is active, list 2 is inactive, and list 3 is active but names a contents
            // table that is never created.
            s.execute("INSERT INTO FCM_LOOKUP_LIST (LOOKUP_LIST_ID, LOOKUP_LIST_NAME, BUSINESS_UNIT_ID, CONTENTS_TABLE_NAME, ACTIVE_IND) VALUES "
                    + "(1, 'WATCHED', 1, 'LL_WATCHED', '1'), (2, 'RETIRED', 1, 'LL_WATCHED', '0'), (3, 'LOST', 1, 'LL_GONE', '1')");
            s.execute("INSERT INTO FCM_USER VALUES (1, 'analyst', 'Ann Analyst'), (2, 'admin', 'Adam Admin')");
            // user variable segments: the template and version 10010001, whose fields a decoder reads
            s.execute("INSERT INTO FCM_SEGMENT_DEFINITION (SEGMENT_ID, SEGMENT_ACRONYM, SEGMENT_ID_VERSION, SEGMENT_LENGTH) VALUES (30, 'V##', '10##0001', 26), (31, 'V01', '10010001', 26)");
            s.execute("INSERT INTO FCM_FIELD_DEFINITION (FIELD_ID, SEGMENT_ID, FIELD_NAME, FIELD_BUSINESSNAME, FIELD_LENGTH, FIELD_STARTING_POS, SAS_INFORMAT, DBMS_VARIABLE_TYPE) VALUES "
                    + "(300, 31, 'V_CITY', 'CITY', 8, 0, '$CHAR8.', 'VARCHAR'), (301, 31, 'V_AGE', 'AGE', 4, 8, 'F4.', 'DECIMAL'), "
                    + "(302, 31, 'V_SEEN', 'SEEN', 8, 12, 'YYMMDD8.', 'Date'), (303, 31, 'V_NOTE', 'NOTE', 6, 20, '$CHAR6.', 'VARCHAR')");
        }
        // Set before RestServer.start so that the application reads this database when it starts.
        System.setProperty("db.url", URL);
        System.setProperty("tdr.db.url", URL);
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Kept both for stopping and for reaching the Spring context inside the servlet in the
        // users test.
        web = RestServer.start(port);
        rest = "http://localhost:" + port;
    }

    @AfterClass
    public static void stop() throws Exception {
        web.stop();
        // After the server stops, the rule test context is null again.
        assertNull(RuleTestRaptorImpl.getContext());
    }

    /** The status and body of a request, its body JSON. */
    private static String call(String method, String path, String body, int status) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(rest + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        // A body, when given, is sent as UTF-8 JSON; without one no output stream is opened.
        if (body != null) {
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(method + " " + path, status, c.getResponseCode());
        // Statuses below 400 are read from the input stream, others from the error stream. The \A
        // delimiter makes the whole body a single token, and an empty body gives "".
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    private static String get(String path, int status) throws Exception {
        return call("GET", path, null, status);
    }

    /** A transaction's entity is alerted once an alert is created from it; other entities are not. */
    @Test
    public void alertCreatedFromATransaction() throws Exception {
        // Lower-case "trx" and "acct" are accepted by the GET.
        String acct = "/alerts?transactionStorageType=trx&transactionId=7&alertTypeId=acct";
        assertEquals("{\"entityType\":\"ACCT\",\"entityValue\":\"A-100\",\"alertId\":null,\"alerted\":false}", get(acct, 200));
        String id = call("POST", "/alerts?alertTypeId=ACCT&queueId=10&transactionStorageType=TRX&transactionId=7", null, 200);
        // The first alert created in this database gets id 1.
        assertEquals("{\"id\":1}", id);
        assertEquals("{\"entityType\":\"ACCT\",\"entityValue\":\"A-100\",\"alertId\":1,\"alerted\":true}", get(acct, 200));
        // fields limits the JSON to the listed properties.
        assertEquals("{\"entityValue\":\"C-200\",\"alerted\":false}",
                get("/alerts?transactionStorageType=TRX&transactionId=7&alertTypeId=CARD&fields=entityValue,alerted", 200));
    }

    /** An unknown transaction or storage type: 500/2; an entity the transaction lacks: 500/2 on POST, an empty 200 on GET. */
    @Test
    public void alertErrors() throws Exception {
        assertEquals("{\"httpStatusCode\":500,\"errorCode\":2,\"message\":\"transaction 7 has no CUST entity\"}",
                call("POST", "/alerts?alertTypeId=CUST&queueId=10&transactionStorageType=TRX&transactionId=7", null, 500));
        // No transaction 99 exists, so the request answers 500.
        call("POST", "/alerts?alertTypeId=ACCT&queueId=10&transactionStorageType=TRX&transactionId=99", null, 500);
        // only the GET upper-cases the storage type
        call("POST", "/alerts?alertTypeId=ACCT&queueId=10&transactionStorageType=trx&transactionId=7", null, 500);
        assertEquals("{\"httpStatusCode\":500,\"errorCode\":2,\"message\":\"no transaction storage type PAY\"}",
                get("/alerts?transactionStorageType=PAY&transactionId=7&alertTypeId=ACCT", 500));
        // For an entity the transaction lacks, a GET answers 200 with an empty body, not an error.
        assertEquals("", get("/alerts?transactionStorageType=TRX&transactionId=7&alertTypeId=CUST", 200));
    }

    /** A list's contents grow from a body and from a transaction, and shrink by either; each GET shows it. */
    @Test
    public void lookupListContents() throws Exception {
        String lists = "/businessunits/1/lookuplists";
        // the active ones, by name
        assertEquals("[{\"id\":3,\"name\":\"LOST\",\"description\":null,\"businessUnitId\":1,\"contentsTableName\":\"LL_GONE\",\"active\":true},"
                + "{\"id\":1,\"name\":\"WATCHED\",\"description\":null,\"businessUnitId\":1,\"contentsTableName\":\"LL_WATCHED\",\"active\":true}]",
                items(get(lists, 200)));
        // The regex extracts the name from the single list's JSON.
        assertEquals("WATCHED", get(lists + "/1", 200).replaceAll(".*\"name\":\"(\\w+)\".*", "$1"));
        String contents = lists + "/1/contents";
        // Body keys are matched to columns whatever their case and come back in upper case.
        call("POST", contents, "{\"hct_acct_id\":\"A-555\",\"Hct_Term_Cntry_Code\":\"DE\"}", 204);
        // An empty body with a transaction fills the row from transaction 7: A-100 and FR.
        call("POST", contents + "?transactionStorageType=TRX&transactionId=7", "{}", 204);
        // The seeded row plus both added rows.
        assertEquals("[{\"HCT_ACCT_ID\":\"A-001\",\"HCT_TERM_CNTRY_CODE\":\"US\"},{\"HCT_ACCT_ID\":\"A-100\",\"HCT_TERM_CNTRY_CODE\":\"FR\"},"
                + "{\"HCT_ACCT_ID\":\"A-555\",\"HCT_TERM_CNTRY_CODE\":\"DE\"}]", items(get(contents, 200)));
        call("DELETE", contents, "{\"hct_acct_id\":\"A-001\"}", 204);
        // Rows are removed once by body key and once by the transaction's values, leaving only
        // A-555.
        call("DELETE", contents + "?transactionStorageType=TRX&transactionId=7", "{}", 204);
        assertEquals("[{\"HCT_ACCT_ID\":\"A-555\",\"HCT_TERM_CNTRY_CODE\":\"DE\"}]", items(get(contents, 200)));
    }

    private static String items(String collection) {
        // Keeps the items array and drops the wrapper and the "start" paging fields that follow
        // it; this relies on "items" coming first.
        return collection.replaceAll("^\\{\"items\":(\\[.*\\]),\"start.*$", "$1");
    }

    /** 404/16 for a list of another unit, no list or no transaction; 500/3 for a missing storage type, a bad row, a missing contents table. */
    @Test
    public void lookupListErrors() throws Exception {
        String notFound = "{\"httpStatusCode\":404,\"errorCode\":16,\"message\":\"The resource does not exist.\"}";
        // List 1 belongs to unit 1, so asking for it under unit 2 gives 404.
        assertEquals(notFound, get("/businessunits/2/lookuplists/1/contents", 404));
        assertEquals(notFound, get("/businessunits/1/lookuplists/9/contents", 404));
        assertEquals(notFound, call("POST", "/businessunits/1/lookuplists/1/contents?transactionStorageType=TRX&transactionId=99", "{}", 404));
        assertEquals("{\"httpStatusCode\":500,\"errorCode\":3,\"message\":\"The attribute transactionStorageType is missing.\"}",
                call("DELETE", "/businessunits/1/lookuplists/1/contents?transactionId=7", "{}", 500));
        // The row lacks HCT_ACCT_ID, which is NOT NULL.
        call("POST", "/businessunits/1/lookuplists/1/contents", "{\"hct_term_cntry_code\":\"IT\"}", 500);
        // "other" is not a column of LL_WATCHED.
        call("DELETE", "/businessunits/1/lookuplists/1/contents", "{\"other\":\"x\"}", 500);
        assertEquals("{\"httpStatusCode\":500,\"errorCode\":3,\"message\":\"lookup list 3 has no contents table LL_GONE\"}",
                get("/businessunits/1/lookuplists/3/contents", 500));
        get("/businessunits/2/lookuplists/1", 500);
    }

    /** The current user needs no privilege, another user needs VIEWUSER (403/1 without it), an id must be a number (400/8). */
    @Test
    public void users() throws Exception {
        // The current user resolves to user 1.
        assertEquals("{\"id\":1,\"name\":\"analyst\",\"displayName\":\"Ann Analyst\"}", get("/users/@currentUser", 200));
        assertEquals("{\"id\":2,\"name\":\"admin\",\"displayName\":\"Adam Admin\"}", get("/users/2", 200));
        // An unknown user id answers 200 with an empty body.
        assertEquals("", get("/users/9", 200));
        // A non-numeric id gives 400, and the error code is pulled out of the JSON and must be 8.
        assertEquals(8, Integer.parseInt(get("/users/admin", 400).replaceAll(".*\"errorCode\":(\\d+).*", "$1")));
        // Reaches the DispatcherServlet's Spring context through Tomcat's root context "" and its
        // servlet "rest".
        ConfigurableWebApplicationContext context = (ConfigurableWebApplicationContext) ((DispatcherServlet) ((Wrapper) web.getHost()
                .findChild("").findChild("rest")).getServlet()).getWebApplicationContext();
        DefaultListableBeanFactory beans = (DefaultListableBeanFactory) context.getBeanFactory();
        // Replaces the authorizationManager singleton with one for user 1 without privileges. The
        // finally block installs one granting VIEWUSER for the tests that follow.
        beans.destroySingleton("authorizationManager");
        beans.registerSingleton("authorizationManager", new ConfiguredAuthorizationManager(1, Collections.emptyList()));
        try {
            // "@CURRENTUSER" in upper case is matched too, and needs no privilege.
            assertEquals("{\"id\":1,\"name\":\"analyst\",\"displayName\":\"Ann Analyst\"}", get("/users/@CURRENTUSER", 200));
            assertEquals("{\"httpStatusCode\":403,\"errorCode\":1,\"message\":null}", get("/users/2", 403));
        } finally {
            beans.destroySingleton("authorizationManager");
            beans.registerSingleton("authorizationManager", new ConfiguredAuthorizationManager(1, Collections.singletonList("VIEWUSER")));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        // Every method of the interface goes to answer with its name and arguments, so each stub
        // answers only what the decoder asks of it.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> answer.apply(method.getName(), args));
    }

    /**
     * The web application's variable data decoder reads a segment's fields with their informats: text trimmed, numbers,
     * dates in the application's format; a field past the data ends it with a marker; an unknown version is refused.
     */
    @Test
    public void variableDataDecodedWithTheFieldsInformats() throws Exception {
        // Only the init parameter "dateFormat" has a value; every other lookup gives null.
        ServletContext application = proxy(ServletContext.class, (method, args) -> "dateFormat".equals(args[0]) ? "dd/MM/yyyy" : null);
        HttpSession session = proxy(HttpSession.class, (method, args) -> application);
        // getLocales returns US, and every other request method returns the session.
        HttpServletRequest req = proxy(HttpServletRequest.class,
                (method, args) -> "getLocales".equals(method) ? Collections.enumeration(Collections.singletonList(Locale.US)) : session);
        VariableDataDecoder decoder = new VariableDataDecoder();
        assertEquals("{CITY=PARIS, FIELD_IDCITY=300, AGE=42.0, FIELD_IDAGE=301, SEEN=17/12/2026, FIELD_IDSEEN=302, NOTE=null, FIELD_IDNOTE=303}",
                decoder.decodeVxxData(req, null, "10010001", 1, Encoding.ASCII, "PARIS     4220261217      ".getBytes("US-ASCII")).toString());
        // Only 10 bytes: the city is read, age (bytes 8–11) runs past the end and gets the marker,
        // seen gets it too, and note is not reported.
        assertEquals("{CITY=PARIS, FIELD_IDCITY=300, AGE=***malformed data, FIELD_IDAGE=301, SEEN=***malformed data, FIELD_IDSEEN=302}",
                decoder.decodeVxxData(req, null, "10010001", 1, Encoding.ASCII, "PARIS     ".getBytes("US-ASCII")).toString());
        // Field id "301" restricts the output to AGE.
        assertEquals("{AGE=42.0, FIELD_IDAGE=301}",
                decoder.decodeVxxData(req, "301", "10010001", 1, Encoding.ASCII, "PARIS     4220261217      ".getBytes("US-ASCII")).toString());
        try {
            // Only version 10010001 and the template are defined, so 10020001 is refused.
            decoder.decodeVxxData(req, null, "10020001", 1, Encoding.ASCII, new byte[26]);
            fail();
        } catch (SASParsingException e) {
            assertEquals("Invalid Segment ID Version: 10020001", e.getMessage());
        }
    }

    /** The Struts plug-in started the rule test server for the application's context; stopping the server stops it. */
    @Test
    public void pluginStartsTheRuleTestServer() {
        // The plug-in registered the web application's context path, /rest.
        assertEquals("/rest", RuleTestRaptorImpl.getContext());
    }
}
