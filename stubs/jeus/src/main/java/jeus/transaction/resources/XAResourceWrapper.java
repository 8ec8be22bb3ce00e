/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.transaction.resources;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/** The host wraps each resource it enlists; the wrapper hands every call on. */
public class XAResourceWrapper implements XAResource {
  private final XAResource xa;

  public XAResourceWrapper(XAResource xa) {
    this.xa = xa;
  }

  public void start(Xid xid, int flags) throws XAException { xa.start(xid, flags); }
  public void end(Xid xid, int flags) throws XAException { xa.end(xid, flags); }
  public int prepare(Xid xid) throws XAException { return xa.prepare(xid); }
  public void commit(Xid xid, boolean onePhase) throws XAException { xa.commit(xid, onePhase); }
  public void rollback(Xid xid) throws XAException { xa.rollback(xid); }
  public void forget(Xid xid) throws XAException { xa.forget(xid); }
  public Xid[] recover(int flag) throws XAException { return xa.recover(flag); }
  public boolean isSameRM(XAResource other) throws XAException { return xa.isSameRM(other); }
  public int getTransactionTimeout() throws XAException { return xa.getTransactionTimeout(); }
  public boolean setTransactionTimeout(int seconds) throws XAException { return xa.setTransactionTimeout(seconds); }
}
