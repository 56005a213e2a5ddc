package com.ibm.fluidquery.jdbcx.eloquabase;

import java.sql.SQLException;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XAResource of an XA connection: start and end mark the connection distributed; the service
 * keeps each change as it is made, so prepare, commit and rollback have nothing to hold or undo:
 * commit and rollback only finish the transaction on the connection, which leaves it.
 */
public class XAResourceImpl implements XAResource {

  private final XAConnectionWrapper owner;
  private int timeout;

  public XAResourceImpl(XAConnectionWrapper owner, ConnectionCore core) {
    this.owner = owner;
  }

  private static XAException xaError(SQLException e) {
    XAException x = new XAException(XAException.XAER_RMERR);
    x.initCause(e);
    return x;
  }

  @Override public void start(Xid xid, int flags) throws XAException {
    try {
      owner.beginXaWork();
      owner.setDistributed(true);
    } catch (SQLException e) {
      throw xaError(e);
    }
  }

  @Override public void end(Xid xid, int flags) throws XAException {
    try {
      owner.setDistributed(false);
      owner.endXaWork();
    } catch (SQLException e) {
      throw xaError(e);
    }
  }

  @Override public int prepare(Xid xid) { return XA_OK; }
  @Override public void commit(Xid xid, boolean onePhase) { owner.finishTransaction(List.of(), List.of()); }
  @Override public void rollback(Xid xid) { owner.finishTransaction(List.of(), List.of()); }
  @Override public void forget(Xid xid) { }
  @Override public Xid[] recover(int flag) { return new Xid[0]; }
  @Override public boolean isSameRM(XAResource other) { return other == this; }
  @Override public int getTransactionTimeout() { return timeout; }
  @Override public boolean setTransactionTimeout(int seconds) { timeout = seconds; return true; }
}
