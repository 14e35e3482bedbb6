/*
 * Runs the schema installers, ddlInstaller and DbmsInstaller, against named in-memory H2 databases
 * and inspects the tables and change-log rows they leave. Each test uses its own database name,
 * kept alive by DB_CLOSE_DELAY=-1, so no test sees another's tables. Helpers capture standard
 * error and intercept System.exit, so refused commands can be checked without ending the test JVM.
 */
package com.ralnoro.finance.fraud.dbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finance.fraud.dbms.util.DDLInstallerResources;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class InstallerTest {

    /**
     * A context name plus ".changelog.xml" completes this argument to pick one change log.
     */
    private static final String CHANGELOGS = "--changeLogFile=com/ralnoro/finance/fraud/dbms/sasfm.";

    private static String url(String name) {
        return "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
    }

    /**
     * Lists every table name in the PUBLIC schema through JDBC metadata; "%" matches any name.
     */
    private static List<String> tables(String name) throws SQLException {
        List<String> rv = new ArrayList<String>();
        try (Connection c = DriverManager.getConnection(url(name), "sa", "");
             ResultSet rs = c.getMetaData().getTables(null, "PUBLIC", "%", null)) {
            while (rs.next()) rv.add(rs.getString("TABLE_NAME"));
        }
        return rv;
    }

    /**
     * Counts a table's rows; on a change-log table, comparing counts before and after a rerun
     * shows whether anything new was recorded.
     */
    private static int changes(String name, String table) throws SQLException {
        try (Connection c = DriverManager.getConnection(url(name), "sa", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Swaps System.err for an autoflushing buffer while run executes. The finally restores the
     * original even when run throws, so a failed assertion inside does not leave later output
     * captured.
     */
    private static String stderrOf(Runnable run) {
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true));
        try {
            run.run();
        } finally {
            System.setErr(err);
        }
        return bytes.toString();
    }

    /** The status that run passes to System.exit, or -1 when it returns. */
    @SuppressWarnings("removal")
    private static int exitOf(Runnable run) {
        // The status is held in a one-element array so the anonymous manager can write to it.
        int[] status = {-1};
        SecurityManager before = System.getSecurityManager();
        // This manager allows every permission but records the code passed to exit and throws
        // instead; without it, the installer's exit would end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            run.run();
        } catch (SecurityException e) {
            // the exit, stopped
        } finally {
            // The previous manager is restored whether run returned, exited or threw.
            System.setSecurityManager(before);
        }
        return status[0];
    }

    private static void ddl(String db, String... more) {
        // Every call uses the same defaults file and the user sa with no password argument;
        // callers add the context and command. The immutable List.of result is copied so the extra
        // arguments can be appended.
        List<String> args = new ArrayList<String>(List.of("--defaultsFile=liquibase.properties", "--url=" + url(db), "--username=sa"));
        args.addAll(List.of(more));
        ddlInstaller.main(args.toArray(new String[0]));
    }

    /** The installer's job: each schema installs, once, with its own change-log tables. */
    @Test
    public void installsEachSchemaOnceWithItsOwnChangeLog() throws SQLException {
        // All three contexts are installed into the same "all" database, one run each.
        for (String context : new String[] {"sor", "tdr", "meh"}) {
            ddl("all", "--contexts=" + context, "update");
        }
        List<String> tables = tables("all");
        // Each context leaves a change-log table of its own, suffixed with the context name.
        for (String t : new String[] {"FCM_MULTI_ORG", "FCM_FIELD_DEFINITION", "FCM_SEGMENT_DEFINITION", "FCM_ALERT",
                "FCM_ALERT_ACTION", "FCM_RULE", "TDR_TRANSACTION", "TDR_TRANSACTION_VXX", "FMH_V_DATA",
                "FMX_CHANGE_LOG_SOR", "FMX_CHANGE_LOG_LOCK_SOR", "FMX_CHANGE_LOG_TDR", "FMX_CHANGE_LOG_MEH"}) {
            assertTrue(t, tables.contains(t));
        }
        int sor = changes("all", "FMX_CHANGE_LOG_SOR");
        ddl("all", "--contexts=sor", "update");
        // Rerunning the sor update records no new changes, so nothing already applied is run
        // again.
        assertEquals(sor, changes("all", "FMX_CHANGE_LOG_SOR"));
        // The meh context records exactly two changes.
        assertEquals(2, changes("all", "FMX_CHANGE_LOG_MEH"));
    }

    @Test
    public void dbmsInstallerNamesTheChangeLogAfterTheContext() throws SQLException {
        // DbmsInstaller takes the change log file directly instead of a defaults file, plus an
        // empty password.
        DbmsInstaller.main(new String[] {CHANGELOGS + "tdr.changelog.xml", "--url=" + url("plain"), "--username=sa",
                "--password=", "--contexts=tdr", "update"});
        List<String> tables = tables("plain");
        assertTrue(tables.contains("TDR_TRANSACTION"));
        assertTrue(tables.contains("FMX_CHANGE_LOG_TDR"));
        assertTrue(tables.contains("FMX_CHANGE_LOG_LOCK_TDR"));
        // The default change-log table name is not used.
        assertFalse(tables.contains("DATABASECHANGELOG"));
    }

    @Test
    public void previewPrintsTheSqlInsteadOfRunningIt() throws SQLException {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The preview command prints the SQL to standard output, which is captured here and
            // restored in the finally.
            ddl("preview", "--contexts=meh", "preview");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("CREATE TABLE PUBLIC.FMH_V_DATA"));
        // The previewed table was never created.
        assertFalse(tables("preview").contains("FMH_V_DATA"));
    }

    @Test
    public void commandWithParameterRollsBack() throws SQLException {
        ddl("rollback", "--contexts=meh", "update");
        assertTrue(tables("rollback").contains("FMH_V_DATA"));
        // The command and its count travel as one argument containing a space; afterwards
        // FMH_V_DATA is still present and FMH_Z_DATA is not.
        ddl("rollback", "--contexts=meh", "rollbackCount 1");
        assertTrue(tables("rollback").contains("FMH_V_DATA"));
        assertFalse(tables("rollback").contains("FMH_Z_DATA"));
    }

    @Test
    public void otherContextsAreRefused() throws SQLException {
        // exitOf runs inside stderrOf, so the message printed before the exit is captured, and the
        // exit status must be 1.
        String err = stderrOf(() -> assertEquals(1, exitOf(() -> ddl("refused", "--contexts=abc", "update"))));
        assertTrue(err, err.contains("dbms target context not valid. Valid contexts are meh|sor|tdr"));
        err = stderrOf(() -> assertEquals(1, exitOf(() -> DbmsInstaller.main(new String[] {CHANGELOGS + "sor.changelog.xml",
                "--url=" + url("refused"), "--username=sa", "--password=", "--contexts=abc", "update"}))));
        assertTrue(err, err.contains("Context not valid"));
        // Neither refused run created any sor tables.
        assertFalse(tables("refused").contains("FCM_MULTI_ORG"));
    }

    @Test
    public void bundleContextsMergeWithTheCommandLine() {
        // getContexts merges the bundle's contexts with the one given: sor becomes "fcm,sor",
        // while fcm on its own is not repeated.
        DDLInstallerResources.setGenericBundleFile("liquibase.properties");
        assertEquals("fcm,sor", DDLInstallerResources.getContexts("sor"));
        assertEquals("fcm", DDLInstallerResources.getContexts("fcm"));
    }
}
