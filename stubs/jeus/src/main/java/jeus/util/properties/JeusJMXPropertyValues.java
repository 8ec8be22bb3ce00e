/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.util.properties;

public class JeusJMXPropertyValues {
  public static String getJMXManagerName() {
    return System.getProperty("jeus.jmx.manager.name", "JMXManager");
  }
}
