/*
 * Loads a credentials file into CredentialsStore and checks the lookup for each account type. The
 * file mixes a comment, a blank line, a comma and double spaces as separators, and a repeated JMX
 * line, of which the later one wins. An absent type, or a reloaded file whose line lacks a
 * password, raises ConfigurationException.
 */
package com.ralnoro.finance.fraud.engine.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CredentialsStoreTest {

    @Test
    public void credentialsFileGivesOneLoginPerAccount() throws Exception {
        File f = File.createTempFile("credentials", ".txt");
        f.deleteOnExit();
        Files.writeString(f.toPath(), "# engine accounts\nJMX, operator  secret\n\nSOR sa sorpw\nJMX admin other\n");
        CredentialsStore store = new CredentialsStore();
        store.setCredentialsFile(f.getPath());
        assertEquals("admin", store.getCredentials(UserType.JMX)._username);
        assertEquals("other", store.getCredentials(UserType.JMX)._decodedPasswd);
        assertEquals("sorpw", store.getCredentials(UserType.SOR)._decodedPasswd);
        try {
            store.getCredentials(UserType.MEH);
            fail();
        } catch (ConfigurationException expected) {
        }
        Files.writeString(f.toPath(), "JMX onlyuser\n");
        try {
            store.setCredentialsFile(f.getPath());
            fail();
        } catch (ConfigurationException expected) {
        }
    }
}
