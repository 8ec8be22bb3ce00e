/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.server;

import java.util.Collections;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import jeus.management.j2ee.J2EEDomainMBean;
import jeus.management.j2ee.J2EEServerMBean;
import jeus.management.j2ee.JeusServerState;
import jeus.util.HostInfo;

/**
 * The running server: it is its own admin server, and its MBean server (domain JEUS) holds the
 * J2EEServer MBean (RUNNING) and the J2EEDomain MBean listing this one server.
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
}
