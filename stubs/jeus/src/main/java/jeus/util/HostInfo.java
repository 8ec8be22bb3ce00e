/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.util;

/** Address of a server in the domain; the stand-in runs one server in one JVM. */
public class HostInfo implements java.io.Serializable {
  private final String host;
  private final int port;

  public HostInfo(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public String toString() {
    return host + ":" + port;
  }
}
