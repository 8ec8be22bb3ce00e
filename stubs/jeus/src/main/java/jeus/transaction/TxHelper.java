/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.transaction;

public class TxHelper {
  public static TransactionManager getTransactionManager() {
    return TransactionManagerImpl.txManager;
  }
}
