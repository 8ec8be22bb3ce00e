/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.server.admin;

import jeus.management.j2ee.J2EEDomainMBean;
import jeus.server.JeusEnvironment;

public class DomainAdminServer {
  public static J2EEDomainMBean getDomainMBean() {
    return JeusEnvironment.currentServerContext();
  }
}
