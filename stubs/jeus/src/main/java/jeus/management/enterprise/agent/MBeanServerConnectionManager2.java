/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.management.enterprise.agent;

import java.util.Hashtable;

import javax.management.MBeanServerConnection;

import jeus.server.JeusEnvironment;
import jeus.util.HostInfo;

/** Connections to the MBean servers of the domain; with one server per JVM all are the local one. */
public class MBeanServerConnectionManager2 {
  private static final MBeanServerConnectionManager2 instance = new MBeanServerConnectionManager2();

  public static MBeanServerConnectionManager2 getInstance() {
    return instance;
  }

  public MBeanServerConnection getLocalMBeanServer() {
    return JeusEnvironment.currentServerContext().getMBeanServer();
  }

  public MBeanServerConnection get(HostInfo hostInfo, Hashtable env) {
    return getLocalMBeanServer();
  }
}
