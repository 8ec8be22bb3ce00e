/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.transaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * One global transaction: an enlisted resource gets a branch of its own (start on enlist, end on
 * delist) unless it is the same resource manager as an enlisted one, which it then joins
 * (TMJOIN on that branch); commit is one-phase for a single branch, else prepare then commit.
 */
class TransactionImpl implements Transaction {
  private static class Branch {
    final XAResource xa;
    final Xid xid;
    final boolean joined;
    boolean active = true;

    Branch(XAResource xa, Xid xid, boolean joined) {
      this.xa = xa;
      this.xid = xid;
      this.joined = joined;
    }
  }

  final Xid xid;
  private int status = Status.STATUS_ACTIVE;
  private final List<Branch> branches = new ArrayList<Branch>();
  private final List<Synchronization> syncs = new ArrayList<Synchronization>();

  TransactionImpl(Xid xid) {
    this.xid = xid;
  }

  public synchronized boolean enlistResource(XAResource xa) throws RollbackException, SystemException {
    if (status == Status.STATUS_MARKED_ROLLBACK) throw new RollbackException("marked for rollback");
    if (status != Status.STATUS_ACTIVE) throw new IllegalStateException("transaction not active");
    Branch b = find(xa);
    try {
      if (b == null) {
        Branch rm = sameRM(xa);
        if (rm == null) {
          byte[] q = xid.getBranchQualifier(), bq = java.util.Arrays.copyOf(q, Math.min(q.length + 1, Xid.MAXBQUALSIZE));
          bq[bq.length - 1] = (byte) (branchCount() + 1);
          b = new Branch(xa, new XidImpl(xid.getFormatId(), xid.getGlobalTransactionId(), bq), false);
        } else {
          b = new Branch(xa, rm.xid, true);
        }
        xa.start(b.xid, rm == null ? XAResource.TMNOFLAGS : XAResource.TMJOIN);
        branches.add(b);
      } else if (!b.active) {
        xa.start(b.xid, XAResource.TMJOIN);
        b.active = true;
      }
      return true;
    } catch (XAException e) {
      throw (SystemException) new SystemException("start failed: " + e.errorCode).initCause(e);
    }
  }

  public synchronized boolean delistResource(XAResource xa, int flag) throws SystemException {
    Branch b = find(xa);
    if (b == null || !b.active) return false;
    b.active = false;
    if (flag == XAResource.TMFAIL) status = Status.STATUS_MARKED_ROLLBACK;
    try {
      xa.end(b.xid, flag);
      return true;
    } catch (XAException e) {
      status = Status.STATUS_MARKED_ROLLBACK;
      throw (SystemException) new SystemException("end failed: " + e.errorCode).initCause(e);
    }
  }

  /**
   * JTA refuses a synchronization with RollbackException once the transaction is marked for
   * rollback and with IllegalStateException once it is no longer active; this stub adds it in any
   * state.
   */
  public synchronized void registerSynchronization(Synchronization sync) {
    syncs.add(sync);
  }

  public synchronized int getStatus() {
    return status;
  }

  public synchronized void setRollbackOnly() {
    status = Status.STATUS_MARKED_ROLLBACK;
  }

  /**
   * JTA's commit throws IllegalStateException when the transaction is not active; this stub has no
   * such check, so a second call runs the synchronizations and the branch commits again.
   */
  public void commit() throws RollbackException, SystemException {
    try {
      beforeCompletion();
      if (getStatus() == Status.STATUS_MARKED_ROLLBACK) {
        rollbackBranches();
        throw new RollbackException("marked for rollback");
      }
      boolean decided = false;
      try {
        if (branchCount() == 1) {
          endAll();
          commitBranches(true);
        } else if (prepare() == XAResource.XA_OK) {
          TransactionManagerImpl.txManager.decided(xid);
          decided = true;
          commitBranches(false);
        }
      } catch (XAException e) {
        if (decided)
          throw (SystemException) new SystemException("commit failed: " + e.errorCode).initCause(e);
        rollbackBranches();
        throw (RollbackException) new RollbackException("rolled back: " + e.errorCode).initCause(e);
      }
    } finally {
      afterCompletion();
    }
  }

  /**
   * JTA's rollback throws IllegalStateException when the transaction is prepared or inactive; this
   * stub rolls back in any state and runs the after-completion callbacks on every call.
   */
  public void rollback() {
    rollbackBranches();
    afterCompletion();
  }

  synchronized int branchCount() {
    int n = 0;
    for (Branch b : branches) if (!b.joined) n++;
    return n;
  }

  /** First phase; XA_RDONLY when no branch is left to commit. A failed vote rolls all back. */
  synchronized int prepare() throws XAException {
    endAll();
    status = Status.STATUS_PREPARING;
    for (Iterator<Branch> it = branches.iterator(); it.hasNext();) {
      Branch b = it.next();
      if (b.joined || b.xa.prepare(b.xid) == XAResource.XA_RDONLY) it.remove();
    }
    status = branches.isEmpty() ? Status.STATUS_COMMITTED : Status.STATUS_PREPARED;
    return branches.isEmpty() ? XAResource.XA_RDONLY : XAResource.XA_OK;
  }

  synchronized void commitBranches(boolean onePhase) throws XAException {
    status = Status.STATUS_COMMITTING;
    for (Branch b : branches) if (!b.joined) b.xa.commit(b.xid, onePhase);
    status = Status.STATUS_COMMITTED;
  }

  synchronized void rollbackBranches() {
    status = Status.STATUS_ROLLING_BACK;
    for (Branch b : branches) {
      try {
        if (b.active) b.xa.end(b.xid, XAResource.TMFAIL);
      } catch (XAException e) {
        // the branch is rolled back below all the same
      }
      try {
        if (!b.joined) b.xa.rollback(b.xid);
      } catch (XAException e) {
        System.err.println("rollback of " + b.xid + " failed: " + e.errorCode);
      }
    }
    status = Status.STATUS_ROLLEDBACK;
  }

  void beforeCompletion() {
    for (Synchronization s : syncs()) {
      try {
        s.beforeCompletion();
      } catch (RuntimeException e) {
        setRollbackOnly();
      }
    }
  }

  void afterCompletion() {
    int st = getStatus();
    for (Synchronization s : syncs()) s.afterCompletion(st);
  }

  private synchronized List<Synchronization> syncs() {
    return new ArrayList<Synchronization>(syncs);
  }

  private void endAll() throws XAException {
    for (Branch b : branches) {
      if (b.active) {
        b.active = false;
        b.xa.end(b.xid, XAResource.TMSUCCESS);
      }
    }
  }

  private Branch sameRM(XAResource xa) {
    for (Branch b : branches) {
      try {
        if (!b.joined && b.xa.isSameRM(xa)) return b;
      } catch (XAException e) {
        // not the same resource manager then
      }
    }
    return null;
  }

  private Branch find(XAResource xa) {
    for (Branch b : branches) if (b.xa == xa) return b;
    return null;
  }
}
