package com.ralnoro.finserv.creditfraud.common.persistence.datasource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Changes a connection handed out by {@link DataSourceWrapper}, returning the one to use.
 */
public interface ConnectionModifier {
    Connection getInstance(Connection connection) throws SQLException;
}
