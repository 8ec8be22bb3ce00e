/*
 * Reaches the application server's transaction manager and XA resource wrapper by reflection, so
 * this class loads even when they are absent. The static block resolves both once. Each method
 * then falls back to null or NotSupportedException when they could not be found or a call fails.
 */
package tmax.webt.jeus;

import java.lang.reflect.Constructor;

import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public class TransactionManager {
  private static javax.transaction.TransactionManager manager;
  private static Constructor con;
    
  private static final String JEUS5_MANAGER_NAME = "jeus.transaction.TransactionManagerImpl";
  private static final String TX_MANAGER_NAME = 
      System.getProperty("jeus.transaction.manager.classname", JEUS5_MANAGER_NAME);
  private static final String JEUS5_WRAPPER_NAME = "jeus.transaction.resources.XAResourceWrapper";
  
  static {
    // manager is assigned only after both classes load, and is reset if the constructor lookup
    // then fails, so manager is non-null only when con is too.
    try {
      Class txClass = Class.forName(TX_MANAGER_NAME);
      Class wrClass = Class.forName(JEUS5_WRAPPER_NAME);
    
      // Reads the static txManager field, hence the null target.
      manager = (javax.transaction.TransactionManager) 
          txClass.getField("txManager").get(null);
      
      con = wrClass.getConstructor(new Class[] {XAResource.class});
    } catch(Exception e) {
      manager = null;
    }
  }
  
  public static XAResource getResourceWrapper(XAResource resource) {
    try {
      return (XAResource) con.newInstance(new Object[] {resource});
    } catch(Exception e) {
      return null;
    }
  }
  
  public static Transaction getTransaction() {
    try {
      return manager == null ? null : manager.getTransaction();
    } catch(Exception e) {
      return null;
    }
  }
  
  /**
   * If getTransaction fails after begin, the new transaction is suspended before reporting. A
   * SystemException from suspend propagates in place of the NotSupportedException.
   */
  public static Transaction beginTransaction() throws NotSupportedException, SystemException {
    if (manager == null) {
      throw new NotSupportedException();
    }
    
    // Separates a failed begin, which leaves nothing to undo, from a failed getTransaction.
    boolean begun = false;
    try {
      manager.begin();
      begun = true;
      return manager.getTransaction();
    } catch(Exception e) {
      if (begun) {
        manager.suspend();
      }
      throw new NotSupportedException();
    }
  }
  
  public static Transaction suspendTransaction() {
    try {
      return manager == null ? null : manager.suspend();
    } catch(Exception e) {
      return null;
    }
  }
}
