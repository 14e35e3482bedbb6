/*
 * Base for PreparedStatement decorators: keeps the wrapped statement in _ps for subclasses to
 * delegate to, and never passes close-on-completion requests to it.
 */
package com.ralnoro.finserv.creditfraud.common.persistence.datasource;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class AbstractPreparedStatement implements PreparedStatement {

  protected PreparedStatement _ps;

  public AbstractPreparedStatement(PreparedStatement ps) {
    super();
    _ps = ps;
  }

  /**
   * The request is dropped rather than forwarded to _ps, so isCloseOnCompletion keeps reporting
   * false.
   */
  @Override
  public void closeOnCompletion() throws SQLException {
    // no-op
  }

  @Override
  public boolean isCloseOnCompletion() throws SQLException {
    return false;
  }


}
