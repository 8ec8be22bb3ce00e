/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.server;

public class JeusEnvironment {
  private static ServerContext context;

  /** The one server of this JVM, named by -Djeus.server.name (default server1). */
  public static synchronized ServerContext currentServerContext() {
    if (context == null) context = new ServerContext(System.getProperty("jeus.server.name", "server1"));
    return context;
  }
}
