/*
 * Hands out connections from a delegate data source after passing each one through a chain of
 * ConnectionModifier instances, each of which may return a replacement built from the previous
 * result. Every other DataSource call, including unwrap and isWrapperFor, goes straight to the
 * delegate. The modifier list is read at each getConnection call, so setting it after construction
 * takes effect for the next connection.
 */
package com.ralnoro.finserv.creditfraud.common.persistence.datasource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

public class DataSourceWrapper extends AbstractDataSource {

  private List<ConnectionModifier> _connectionModifiers;

  public DataSourceWrapper(DataSource dataSource) {
    super(dataSource);
  }

  public List<ConnectionModifier> getConnectionModifiers() {
    return _connectionModifiers;
  }

  public void setConnectionModifiers(List<ConnectionModifier> connectionModifiers) {
    _connectionModifiers = connectionModifiers;
  }

  /**
   * Folds the modifiers in list order: with [A, B] the caller receives
   * B.getInstance(A.getInstance(raw)). A null list returns the raw connection, and an empty list
   * does too because the loop never runs.
   */
  private Connection getModifiedConnection(Connection connection) throws SQLException {
    if (_connectionModifiers == null) {
      return connection;
    }

    Connection proxy = connection;
    for (ConnectionModifier handler : _connectionModifiers) {
      proxy = handler.getInstance(proxy);
    }
    return proxy;
  }

  @Override
  public Connection getConnection() throws SQLException {
    return getModifiedConnection(_dataSource.getConnection());
  }

  @Override
  public Connection getConnection(String username, String password) throws SQLException {
    return getModifiedConnection(_dataSource.getConnection(username, password));
  }

  @Override
  public PrintWriter getLogWriter() throws SQLException {
    return _dataSource.getLogWriter();
  }

  @Override
  public void setLogWriter(PrintWriter out) throws SQLException {
    _dataSource.setLogWriter(out);
  }

  @Override
  public void setLoginTimeout(int seconds) throws SQLException {
    _dataSource.setLoginTimeout(seconds);
  }

  @Override
  public int getLoginTimeout() throws SQLException {
    return _dataSource.getLoginTimeout();
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return _dataSource.isWrapperFor(iface);
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return _dataSource.unwrap(iface);
  }

}
