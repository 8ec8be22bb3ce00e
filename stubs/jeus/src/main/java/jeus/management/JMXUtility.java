/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.management;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

public class JMXUtility {
  /** The MBeans of one server (key J2EEServer), optionally of one j2eeType. */
  public static List<ObjectName> queryMBeanList(MBeanServerConnection conn, String serverName, String j2eeType)
      throws IOException {
    String pattern = "JEUS:J2EEServer=" + serverName + (j2eeType == null ? "" : ",j2eeType=" + j2eeType) + ",*";
    return new ArrayList<ObjectName>(conn.queryNames(name(pattern), null));
  }

  /** The J2EEServer MBean of the named server, or of any server for null; null if none. */
  public static ObjectName queryJ2EEServer(MBeanServerConnection conn, String serverName) throws IOException {
    return first(conn, "JEUS:j2eeType=J2EEServer," + (serverName == null ? "*" : "name=" + serverName));
  }

  public static ObjectName queryJ2EEDomain(MBeanServerConnection conn, String domainName)
      throws JeusManagementException {
    try {
      ObjectName on = first(conn, "JEUS:j2eeType=J2EEDomain," + (domainName == null ? "*" : "name=" + domainName));
      if (on == null) throw new JeusManagementException("no J2EEDomain " + domainName, null);
      return on;
    } catch (IOException e) {
      throw new JeusManagementException(e.getMessage(), e);
    }
  }

  public static Object getProxy(MBeanServerConnection conn, ObjectName name, Class type, boolean notificationBroadcaster) {
    return MBeanServerInvocationHandler.newProxyInstance(conn, name, type, notificationBroadcaster);
  }

  private static ObjectName first(MBeanServerConnection conn, String pattern) throws IOException {
    Iterator<ObjectName> it = conn.queryNames(name(pattern), null).iterator();
    return it.hasNext() ? it.next() : null;
  }

  private static ObjectName name(String s) {
    try {
      return new ObjectName(s);
    } catch (Exception e) {
      throw new IllegalArgumentException(s, e);
    }
  }
}
