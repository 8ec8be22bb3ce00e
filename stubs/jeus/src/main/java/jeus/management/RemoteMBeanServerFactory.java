/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.management;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

/**
 * Connects to the JMX connector server of the host (stand-in) at the provider URL "host[:port]";
 * without a port, to -Djeus.jmx.port (default 9736). The principal and credentials are sent as
 * the user and password.
 */
public class RemoteMBeanServerFactory {
  public static MBeanServerConnection getMBeanServer(Hashtable env) {
    String url = (String) env.get(Context.PROVIDER_URL);
    int colon = url.lastIndexOf(':');
    String port = colon < 0 ? Integer.getInteger("jeus.jmx.port", 9736).toString() : url.substring(colon + 1);
    Map<String, Object> credentials = new HashMap<String, Object>();
    if (env.get(Context.SECURITY_PRINCIPAL) != null) {
      credentials.put(JMXConnector.CREDENTIALS,
          new String[] { (String) env.get(Context.SECURITY_PRINCIPAL), (String) env.get(Context.SECURITY_CREDENTIALS) });
    }
    try {
      return JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://"
          + (colon < 0 ? url : url.substring(0, colon)) + ":" + port + "/jmxrmi"), credentials).getMBeanServerConnection();
    } catch (IOException e) {
      throw new IllegalStateException("cannot reach the MBean server at " + url + ": " + e, e);
    }
  }
}
