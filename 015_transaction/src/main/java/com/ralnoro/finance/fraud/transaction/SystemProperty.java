/*
 * Named configuration settings, each read from a JVM system property once when the enum is loaded,
 * with a built-in default as fallback. Class initialization logs every setting, at DEBUG when
 * defaulted and at INFO when overridden.
 */
package com.ralnoro.finance.fraud.transaction;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public enum SystemProperty {
	API_FACTORY("transaction.apiFactory", "com.ralnoro.finance.fraud.transaction.drivers.xml.XmlApiFactory"),
	API_VERSION("transaction.apiVersion", "04.03.08"),
	ENCODING("transaction.apiEncoding", "ASCII"),
	TRANSACTION_ID_FIELD("transaction.messageIdField", "yyy_transaction_id"),
	ASCII_ENCODING_CHARSET("ascii.encoding", "ISO8859_1"),
	EBCDIC_ENCODING_CHARSET("ebcdic.encoding", "cp1047"),
	EBCDIC_SQL_VALUE("ebcdic.type", "F"),
	TWO_DIGIT_YEAR_CUTOFF("sas.yearcutoff", "1926");

	public final String key;
	public final String value;
	public final boolean isDefault;

	static {
		final Logger logger = Logger.getLogger(SystemProperty.class);
		for(final SystemProperty p : values()) {
			final Level lvl = p.isDefault ? Level.DEBUG : Level.INFO;
			if(logger.isEnabledFor(lvl))
				logger.log(lvl, p.key + "='" + p.value + "'");
		}
	}

	SystemProperty(String key, String dflt) {
		this.key = key;
		// isDefault records whether the property was unset; later System.setProperty calls have no
		// effect on value.
		this.isDefault = System.getProperty(key) == null;
		this.value = System.getProperty(key, dflt);
	}

	/**
	 * Trims before parsing; a non-numeric value becomes a ConfigurationException naming both key
	 * and value.
	 */
	public int intValue() {
		try {
			return Integer.parseInt(value.trim());
		}catch(NumberFormatException e) {
			throw new ConfigurationException(key + "=" + value, e);
		}
	}
}
