/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.management.j2ee;

import java.util.List;

public interface J2EEDomainMBean {
  List getAllServers();
}
