/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.management;

import java.util.Hashtable;

import javax.management.MBeanServerConnection;

import jeus.server.JeusEnvironment;

/** The stand-in serves only its own JVM: every provider URL gives the local MBean server. */
public class RemoteMBeanServerFactory {
  public static MBeanServerConnection getMBeanServer(Hashtable env) {
    return JeusEnvironment.currentServerContext().getMBeanServer();
  }
}
