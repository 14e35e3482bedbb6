/*
 * Base for DataSource decorators: holds the delegate that subclasses forward calls to, and answers
 * getParentLogger with null so subclasses need not.
 */
package com.ralnoro.finserv.creditfraud.common.persistence.datasource;

import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public abstract class AbstractDataSource implements DataSource {

  protected DataSource _dataSource;


  public AbstractDataSource(DataSource dataSource) {
    super();
    _dataSource = dataSource;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return null;
  }

}
