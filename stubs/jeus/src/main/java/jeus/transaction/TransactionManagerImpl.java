/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.transaction;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The host transaction manager (also read by name through its static txManager field, and bound
 * as java:comp/UserTransaction by the host): one transaction per thread, resource factories registered for recovery, and the transactions
 * imported through TMXAResource.
 */
public class TransactionManagerImpl implements TransactionManager, UserTransaction {
  public static final TransactionManagerImpl txManager = new TransactionManagerImpl();
  static final int FORMAT_ID = 0x4a455553;

  private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
  private final ThreadLocal<TransactionImpl> current = new ThreadLocal<TransactionImpl>();
  private final Map<String, XAResourceFactory> factories = new ConcurrentHashMap<String, XAResourceFactory>();
  private final Set<String> committed = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  final Map<String, TransactionImpl> imported = new ConcurrentHashMap<String, TransactionImpl>();

  public void begin() throws NotSupportedException {
    if (current.get() != null) throw new NotSupportedException("nested transactions are not supported");
    byte[] gtrid = ByteBuffer.allocate(8).putLong(ids.incrementAndGet()).array();
    current.set(new TransactionImpl(new XidImpl(FORMAT_ID, gtrid, new byte[0])));
  }

  public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
    take().commit();
  }

  public void rollback() throws SystemException {
    take().rollback();
  }

  public Transaction getTransaction() {
    return current.get();
  }

  public int getStatus() {
    TransactionImpl tx = current.get();
    return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
  }

  public void setRollbackOnly() {
    if (current.get() == null) throw new IllegalStateException("no transaction");
    current.get().setRollbackOnly();
  }

  public Transaction suspend() {
    Transaction tx = current.get();
    current.remove();
    return tx;
  }

  public void resume(Transaction tx) throws InvalidTransactionException {
    if (!(tx instanceof TransactionImpl)) throw new InvalidTransactionException("not a host transaction");
    current.set((TransactionImpl) tx);
  }

  public void setTransactionTimeout(int seconds) {
    // the stand-in has no transaction timer
  }

  public void registerResource(String name, XAResourceFactory factory) throws TMException {
    if (name == null || factory == null) throw new TMException("resource name and factory are required", null);
    factories.put(name, factory);
  }

  /**
   * Recovery as at host start: asks each registered factory for a resource, commits the in-doubt
   * branches whose global transaction was decided to commit here and rolls back the others.
   * Returns the number of branches resolved.
   */
  public int recover() {
    int n = 0;
    for (Map.Entry<String, XAResourceFactory> e : factories.entrySet()) {
      XAResource xa = e.getValue().getXAResource();
      if (xa == null) continue;
      try {
        Xid[] xids = xa.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
        for (int i = 0; xids != null && i < xids.length; i++) {
          if (committed.contains(gtrid(xids[i]))) xa.commit(xids[i], false);
          else xa.rollback(xids[i]);
          n++;
        }
      } catch (XAException ex) {
        System.err.println("recovery of " + e.getKey() + " failed: " + ex.errorCode);
      } finally {
        e.getValue().close(xa);
      }
    }
    return n;
  }

  void decided(Xid xid) {
    committed.add(gtrid(xid));
  }

  ThreadLocal<TransactionImpl> current() {
    return current;
  }

  private static String gtrid(Xid xid) {
    return xid.getFormatId() + ":" + java.util.Arrays.toString(xid.getGlobalTransactionId());
  }

  private TransactionImpl take() {
    TransactionImpl tx = current.get();
    if (tx == null) throw new IllegalStateException("no transaction");
    current.remove();
    return tx;
  }
}
