/*
 * Reads the contexts and password entries from a resource bundle named by a defaults file.
 * setGenericBundleFile must run before the getters, since they read the static bundle it sets.
 */
package com.ralnoro.finance.fraud.dbms.util;

import java.util.ResourceBundle;

public class DDLInstallerResources {

    public static ResourceBundle dbFiles;
	private static final String CONTEXT_KEY = "contexts";

	public static void setGenericBundleFile(String defaultsFile) {
		dbFiles=ResourceBundle.getBundle(defaultsFile.replace(".properties",""));
	}

	public final static String getContexts(String cmdLineContextValue) {
		String value=null;
		try {
			value = dbFiles.getString(CONTEXT_KEY);
			// This is a substring test, so with contexts sor_dev a command line value of sor
			// counts as present and is not appended.
			if(!value.contains(cmdLineContextValue.trim())){
				value+=","+cmdLineContextValue;
			}
		} catch (Exception e) {
			// contexts unavailable; whatever was read so far is returned, else the command line value
			if(value==null){
				value=cmdLineContextValue;
			}
		}
		return value;
	}

	private static final String getValue(String key) {
		String value=null;
		try {
			return dbFiles.getString(key.toLowerCase());
		} catch (Exception e) {
			return value;
		}
	}

	public final static String getPassword() throws Exception {
		try {
			return getValue("password");
		} catch (Exception e) {
			return null;
		}
	}
}
