package com.ralnoro.finserv.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.common.model.domain.filters.Filters;
import com.ralnoro.finserv.common.util.SystemInfo;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The finserv mains, each run as its user runs it, in a program of its own. */
public class FinservMainsTest {

    /** What the main printed, standard output and error together; it must end with 0. */
    private static String run(Class<?> main, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    /** OmrHelper prints the current user's logins that the metadata server (the stand-in on this machine) holds. */
    @Test
    public void omrHelperPrintsTheUsersLogins() throws Exception {
        String output = run(OmrHelper.class, "-host", "localhost", "-port", "8561");
        assertTrue(output, output.contains("Found 4 accounts for " + System.getProperty("user.name")));
        assertTrue(output, output.contains("user:sa:DefaultAuth OSE SOR GRP:"));
        assertTrue(output, output.contains("user:operator:DefaultAuth OSE JMX GRP:"));
    }

    /** Options: without a host (or with a port that is no number) no server is found and the usage follows; -help only prints it; -config names the server; another domain has no logins. */
    @Test
    public void omrHelperOptions() throws Exception {
        String usage = "-authdomain <domain name> -trace [-host <host name> -port <port number> ] [-config <path to file>]";
        for (String[] args : new String[][] {{}, {"-host", "localhost", "-port", "x8561"}, {"-host", "localhost", "-port", "8562"}}) {
            String output = run(OmrHelper.class, args);
            assertTrue(output, output.contains("Could not connect to a metadata server") && output.contains(usage));
        }
        String help = run(OmrHelper.class, "-help", "-host", "localhost", "-port", "8561");
        assertTrue(help, help.contains(usage));
        assertFalse(help, help.contains("Successfully connected"));
        String config = run(OmrHelper.class, "-config", "018_finserv/src/main/resources/metadataConfig.xml", "-authdomain", "DefaultAuth");
        assertTrue(config, config.contains("Found 4 accounts"));
        String other = run(OmrHelper.class, "-host", "localhost", "-port", "8561", "-authdomain", "OtherAuth");
        assertTrue(other, other.contains("Found 0 accounts"));
    }

    /** SystemInfo prints its labelled JVM, OS, environment and user sections. */
    @Test
    public void systemInfoPrintsItsSections() throws Exception {
        String output = run(SystemInfo.class);
        assertTrue(output, output.contains("Java virtual machine"));
        assertTrue(output, output.contains("\tJava version: " + System.getProperty("java.version")));
        assertTrue(output, output.contains("Operating system"));
        assertTrue(output, output.contains("\tName: " + System.getProperty("os.name")));
        assertTrue(output, output.contains("Running environment"));
        assertTrue(output, output.contains("\tHome: " + System.getProperty("user.home")));
    }

    /** Filters prints the field types its filter (not rule accessible) selects. */
    @Test
    public void filtersPrintsTheSelectedFieldTypes() throws Exception {
        String output = run(Filters.class).trim();
        assertTrue(output, output.startsWith("[FieldType [ruleAccessible=0") && output.contains("getName()=name2") && !output.contains("name1"));
    }
}
