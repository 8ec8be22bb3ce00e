/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.transaction;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The host transaction manager seen as a resource by an inbound gateway: begin (or start) makes
 * the caller thread run in the transaction of an imported Xid, end leaves it, and prepare,
 * commit, rollback and recover drive that transaction as the remote coordinator decides.
 */
public class TMXAResource implements XAResource {
  private static final TMXAResource instance = new TMXAResource();
  private final TransactionManagerImpl tm = TransactionManagerImpl.txManager;

  public static TMXAResource getTMXAResource() {
    return instance;
  }

  public void begin(Xid xid, long timeout) throws XAException, TMException {
    TransactionImpl cur = tm.current().get();
    TransactionImpl tx = tm.imported.computeIfAbsent(XidImpl.key(xid), k -> new TransactionImpl(xid));
    if (cur != null && cur != tx) throw new TMException("thread already runs in " + cur.xid, null);
    if (tx.getStatus() != Status.STATUS_ACTIVE) throw new XAException(XAException.XAER_PROTO);
    tm.current().set(tx);
  }

  /**
   * The XAResource contract fails a TMNOFLAGS start on a known Xid with XAER_DUPID and a TMJOIN or
   * TMRESUME start on an unknown one with XAER_NOTA; this stub ignores the flags and creates or
   * joins alike.
   */
  public void start(Xid xid, int flags) throws XAException {
    try {
      begin(xid, 0L);
    } catch (TMException e) {
      throw new XAException(XAException.XAER_OUTSIDE);
    }
  }

  public void end(Xid xid, int flags) throws XAException {
    TransactionImpl tx = get(xid);
    if (tm.current().get() == tx) tm.current().remove();
    if (flags == TMFAIL) tx.setRollbackOnly();
  }

  public int prepare(Xid xid) throws XAException {
    TransactionImpl tx = get(xid);
    tx.beforeCompletion();
    if (tx.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
      rollback(xid);
      throw new XAException(XAException.XA_RBROLLBACK);
    }
    try {
      int vote = tx.prepare();
      if (vote == XA_RDONLY) done(xid, tx);
      return vote;
    } catch (XAException e) {
      tx.rollbackBranches();
      done(xid, tx);
      throw new XAException(XAException.XA_RBROLLBACK);
    }
  }

  public void commit(Xid xid, boolean onePhase) throws XAException {
    TransactionImpl tx = get(xid);
    if (onePhase) {
      imported(xid);
      try {
        tx.commit();
      } catch (RollbackException e) {
        throw new XAException(XAException.XA_RBROLLBACK);
      } catch (SystemException e) {
        throw new XAException(XAException.XAER_RMERR);
      }
      return;
    }
    try {
      tx.commitBranches(false);
    } finally {
      done(xid, tx);
    }
  }

  public void rollback(Xid xid) throws XAException {
    TransactionImpl tx = get(xid);
    tx.rollbackBranches();
    done(xid, tx);
  }

  /** The imported transactions that are prepared and wait for the decision. */
  public Xid[] recover(int flag) throws XAException {
    List<Xid> list = new ArrayList<Xid>();
    for (TransactionImpl tx : tm.imported.values()) if (tx.getStatus() == Status.STATUS_PREPARED) list.add(tx.xid);
    return list.toArray(new Xid[0]);
  }

  /**
   * The XAResource contract answers XAER_NOTA for an unknown Xid; this stub raises nothing and
   * just removes nothing.
   */
  public void forget(Xid xid) throws XAException {
    tm.imported.remove(XidImpl.key(xid));
  }

  public boolean isSameRM(XAResource other) {
    return other == this;
  }

  public int getTransactionTimeout() {
    return 0;
  }

  public boolean setTransactionTimeout(int seconds) {
    return false;
  }

  private TransactionImpl get(Xid xid) throws XAException {
    TransactionImpl tx = tm.imported.get(XidImpl.key(xid));
    if (tx == null) throw new XAException(XAException.XAER_NOTA);
    return tx;
  }

  private void imported(Xid xid) {
    tm.imported.remove(XidImpl.key(xid));
  }

  private void done(Xid xid, TransactionImpl tx) {
    imported(xid);
    tx.afterCompletion();
  }
}
