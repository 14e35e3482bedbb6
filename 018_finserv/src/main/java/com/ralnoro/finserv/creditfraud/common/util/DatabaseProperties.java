/*
 * Records which database product a data source connects to, storing the same value under
 * "database" and "creditfraud.database". The detection runs inside setDataSource, which opens one
 * connection to read its metadata. If anything in that path throws, both keys fall back to db2.
 */
package com.ralnoro.finserv.creditfraud.common.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatabaseProperties extends Properties {

  private static final long serialVersionUID = 1L;

  private static final Log log = LogFactory.getLog(DatabaseProperties.class);


  public void setDataSource(DataSource dataSource) throws SQLException {
    try {
      Connection connection = dataSource.getConnection();
      DatabaseMetaData metadata = connection.getMetaData();
      String databaseName = metadata.getDatabaseProductName().toLowerCase();
      log.info("Database detected:  " + databaseName);

      // Stored when the product name matches none of the checks below.
      String value = "___UNKNOWN___";
      // Substring checks on the lower-cased product name, and the first match wins: "PostgreSQL"
      // becomes "postgres", and a name containing both "db2" and "oracle" gives "db2".
      if (databaseName.indexOf("db2") > -1) {
        value = "db2";
      } else if (databaseName.indexOf("oracle") > -1) {
        value = "oracle";
      } else if (databaseName.indexOf("postgresql") > -1) {
        value = "postgres";
      } else if (databaseName.indexOf("sas") > -1) {
        value = "sas";
      }

      setProperty("database",             value);
      setProperty("creditfraud.database", value);

      connection.close();

    } catch (Exception e) {
      // Any exception, including one from getConnection or close, lands here and writes db2 to
      // both keys.
      log.warn("Database type could not be detected, defaulting to db2", e);
      put("database",             "db2");
      put("creditfraud.database", "db2");
    }
  }

}
