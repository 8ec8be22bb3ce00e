/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.server.admin;

import jeus.server.JeusEnvironment;
import jeus.server.ServerContext;

public class ManagedServerManager {
  /** Only the server of this JVM is up. */
  public static boolean isServiceUp(String serverName) {
    ServerContext ctx = JeusEnvironment.currentServerContext();
    return ctx.getServerName().equals(serverName) && ctx.getCurrentStatus().isRunning();
  }
}
