/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.management.j2ee;

public enum JeusServerState {
  RUNNING, STANDBY, SHUTDOWN;

  public boolean isRunning() {
    return this == RUNNING;
  }

  public boolean isStandby() {
    return this == STANDBY;
  }
}
