/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.server;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

import jeus.management.j2ee.J2EEDomainMBean;
import jeus.management.j2ee.J2EEServerMBean;
import jeus.management.j2ee.JeusServerState;
import jeus.util.HostInfo;

/**
 * The running server: it is its own admin server, and its MBean server (domain JEUS) holds the
 * J2EEServer MBean (RUNNING) and the J2EEDomain MBean listing this one server. Other JVMs reach
 * it through the JMX connector server started by openConnector.
 */
public class ServerContext implements J2EEServerMBean, J2EEDomainMBean {
  private final String name;
  private MBeanServer mbeanServer;

  ServerContext(String name) {
    this.name = name;
  }

  public boolean isAdminServer() {
    return true;
  }

  public String getServerName() {
    return name;
  }

  public HostInfo getServerHostInfo(String serverName) {
    return new HostInfo("127.0.0.1", 0);
  }

  public JeusServerState getCurrentStatus() {
    return JeusServerState.RUNNING;
  }

  public List getAllServers() {
    return Collections.singletonList(name);
  }

  public synchronized MBeanServer getMBeanServer() {
    if (mbeanServer == null) {
      try {
        MBeanServer mbs = MBeanServerFactory.createMBeanServer("JEUS");
        mbs.registerMBean(new StandardMBean(this, J2EEServerMBean.class),
            new ObjectName("JEUS:j2eeType=J2EEServer,name=" + name));
        mbs.registerMBean(new StandardMBean(this, J2EEDomainMBean.class),
            new ObjectName("JEUS:j2eeType=J2EEDomain,name=" + System.getProperty("jeus.domain.name", "domain1")));
        mbeanServer = mbs;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
    return mbeanServer;
  }

  /**
   * Serves the MBean server to other JVMs at service:jmx:rmi:///jndi/rmi://127.0.0.1:port/jmxrmi
   * (RMI registry and connection on loopback only); with a user, only that user and password get in.
   */
  public void openConnector(int port, final String user, final String password) throws Exception {
    if (System.getProperty("java.rmi.server.hostname") == null) System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    RMIServerSocketFactory loopback = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
    LocateRegistry.createRegistry(port, null, loopback);
    Map<String, Object> env = new HashMap<String, Object>();
    env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
    if (user != null) {
      env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
        if (!(credentials instanceof String[]) || !Arrays.equals((String[]) credentials, new String[] { user, password })) {
          throw new SecurityException("wrong user or password");
        }
        return new Subject();
      });
    }
    JMXConnectorServerFactory.newJMXConnectorServer(
        new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), env, getMBeanServer()).start();
  }
}
