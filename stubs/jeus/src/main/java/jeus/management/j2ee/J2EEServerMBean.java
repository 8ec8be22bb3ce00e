/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.management.j2ee;

public interface J2EEServerMBean {
  JeusServerState getCurrentStatus();
  String getServerName();
}
