/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

/** java.naming.factory.initial of the host: every context shares the one in-memory name space of the JVM. */
public class JNSContextFactory implements InitialContextFactory {
  public Context getInitialContext(Hashtable env) {
    return new JNSContext(env);
  }
}
