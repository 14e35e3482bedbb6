/*
 * Stand-in for the SAS metadata server (OMR), which cannot be had here: the server that the
 * metadata client stand-ins of this folder connect to, inside the program. It is reached at the
 * host and port of metadata-server.properties (beside this file: this machine) and answers the
 * logins configured there for its users.
 */
package com.ralnoro.services.connection;

import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder;
import com.ralnoro.meta.SASOMI.ISecurity_1_1;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.omg.CORBA.StringHolder;
import org.omg.CORBA.portable.ObjectImpl;

/** The metadata server, with its security interface: the logins stored for a user. */
public final class LocalMetadataServer extends ObjectImpl implements ISecurity_1_1 {
    static final LocalMetadataServer INSTANCE = new LocalMetadataServer();

    private final Properties settings = new Properties();
    /** Each login: user (* for any), auth domain, login, password, identity. */
    private final List<String[]> logins = new ArrayList<String[]>();

    private LocalMetadataServer() {
        try (InputStream in = LocalMetadataServer.class.getResourceAsStream("metadata-server.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        TreeMap<Integer, String> numbered = new TreeMap<Integer, String>();
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith("login.")) {
                numbered.put(Integer.valueOf(name.substring("login.".length())), settings.getProperty(name));
            }
        }
        for (String login : numbered.values()) {
            logins.add(login.split("\\|", -1));
        }
    }

    /** Whether the server is the one at that host and port. */
    boolean isAt(BridgeServer server) {
        try {
            return Integer.parseInt(settings.getProperty("port")) == server.port
                    && InetAddress.getByName(settings.getProperty("host")).equals(InetAddress.getByName(server.host));
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /** Whether the password is one of this server's logins'. */
    public static boolean holds(String password) {
        for (String[] login : INSTANCE.logins) {
            if (login[3].equals(password)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String[] _ids() {
        return new String[0];
    }

    /** The handle of a user's credentials is the user's name. */
    @Override
    public void GetCredentials(String userName, StringHolder credentialHandle) {
        credentialHandle.value = userName;
    }

    /** The user's logins of the domain (of every domain for none): login, password, domain, identity. */
    @Override
    public void GetLoginForAuthDomain(String credentialHandle, String authDomain, String[][] options,
            VariableArray2dOfStringHolder output) {
        List<String[]> rows = new ArrayList<String[]>();
        for (String[] login : logins) {
            if ((login[0].equals("*") || login[0].equals(credentialHandle)) && (authDomain == null || login[1].equals(authDomain))) {
                rows.add(new String[] {login[2], login[3], login[1], login[4]});
            }
        }
        output.value = rows.toArray(new String[rows.size()][]);
    }
}
