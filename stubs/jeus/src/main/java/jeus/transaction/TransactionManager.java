/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.transaction;

/** The host transaction manager: JTA plus the registration of resource factories for recovery. */
public interface TransactionManager extends javax.transaction.TransactionManager {
  void registerResource(String name, XAResourceFactory factory) throws TMException;
}
