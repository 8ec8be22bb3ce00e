/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.transaction;

import java.io.Serializable;

import javax.transaction.xa.XAResource;

/** Registered for recovery: the host asks it for a resource to recover, then hands it back. */
public interface XAResourceFactory extends Serializable {
  XAResource getXAResource();
  void close(XAResource xaResource);
}
