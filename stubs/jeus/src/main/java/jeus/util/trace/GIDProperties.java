/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.util.trace;

/** Read by name by GID: the server name and product id that make up the unique part of a trace id. */
public class GIDProperties {
  public static final String UNIQUE_NAME = System.getProperty("jeus.server.name", "server1");
  public static final int PRODUCT_ID = 1;
}
