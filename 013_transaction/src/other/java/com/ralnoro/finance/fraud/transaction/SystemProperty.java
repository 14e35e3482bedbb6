package com.ralnoro.finance.fraud.transaction;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Container for all system properties, defined in one place.
 */
public enum SystemProperty {
  API_VERSION("transaction.apiVersion", "06.01.00"),
  
  FIELD_LOCKS_ENABLED("transaction.fieldLocksEnabled", "true"),
  
  API_URL("transaction.apiURL", ""),
  API_ADDENDUM_URL("transaction.apiAddendumURL", ""),
  
  /** Message api encoding. */
  ENCODING("transaction.apiEncoding", "ASCII"),

  /** Transaction content id field name literal */
  TRANSACTION_ID_FIELD("transaction.messageIdField", "yyy_transaction_id"),

  /**
   * Ascii character set name literal.
   */
  ASCII_ENCODING_CHARSET("ascii.encoding", "ISO8859_1"),

  /**
   * EBCDIC character set encoding. 'cp1047' is IBM’s EBCDIC format.
   */
  EBCDIC_ENCODING_CHARSET("ebcdic.encoding", "cp1047"),
  
  //
  // IEEE - the ieee binary floating-point format
  DOUBLE_ENCODING("double.encoding", "IEEE"),
  
  /**
   * F - A floating-point value that can be any numeric value. Specify F for 
   * floating-point numbers that are larger than 15 digits.
   * C - A floating-point value that has 15 or fewer digits to the left of 
   * the decimal point.
   */
  EBCDIC_SQL_VALUE("ebcdic.type", "F"),
    
  /**
   *  Cutoff year used to window two-digit years.
   */
  TWO_DIGIT_YEAR_CUTOFF("sas.yearcutoff", "1926")
   
  ;

  /** The system property's key. */
  public final String key;
  /** The system property's value. */
  public final String value;
  /** true if the value is the property's default. */
  public final boolean isDefault;

  static {
    // This block runs after every constant is constructed, so each value is final when logged.
    final Logger logger = LogManager.getLogger(SystemProperty.class);

    // Log all defaults at debug, explicitly set properties at info.
    for (SystemProperty p : values()) {
      Level lvl = p.isDefault ? Level.DEBUG : Level.INFO;

      if (logger.isEnabled(lvl)) {
        logger.log(lvl, p.key + "='" + p.value + "'");
      }
    }
  }

  /**
   * Reads the initial value of this property definition.
   * 
   * @param key the system property key
   * @param dflt the default value of the property
   */
  SystemProperty(final String key, final String dflt) {
    this.key = key;
    // A property set explicitly counts as non-default even if it equals the default. Values are
    // read once at class load, so later System.setProperty calls are not seen.
    isDefault = System.getProperty(key) == null;
    value = System.getProperty(key, dflt);
  }

  /**
   * Parse the property value as an int.
   * 
   * @return the integer value of the property
   */
  public int intValue() {
    try {
      // Surrounding spaces are allowed; a non-integer value is reported with its key and value.
      return Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e) {
      throw new ConfigurationException(key+"="+value, e);
    }
  }
}
