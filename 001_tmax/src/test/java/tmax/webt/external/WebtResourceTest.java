/*
 * Boots WebtResource the way the host does: a property map, initResources on a JNS context, then
 * JNDI lookups of the pools. The helpers fill the keys for a shared pool with min and max 1, wait
 * for background connections, and find a group's MBean name. The first test covers shared and
 * clustered pools, MBean attributes and statistics, shrinking all pools or one named pool, the
 * cluster list, and reconfigure followed by destroy. The second returns forgotten connections when
 * autoclose is on, and the third checks the HTML adaptor of the private MBean server.
 */
package tmax.webt.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tmax.webt.StandInCase.upper;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

import jeus.jndi.JNSContextFactory;
import jeus.management.j2ee.webt.WebtSharedResourceStats;
import jeus.server.JeusEnvironment;
import jeus.server.ResourceRegistry;

import org.junit.Test;

import tmax.server.TmaxServer;
import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionGroup;
import tmax.webt.io.WebtConnectionPoolInfo;
import tmax.webt.util.WebtConnectionInfo;

/** WebtResource booted as the host boots it, with a shared and a clustered pool, and their MBeans. */
public class WebtResourceTest {
  /**
   * The extra arguments are taken two at a time as key and value. For example, "enable-autoclose",
   * "true" becomes apool.enable-autoclose=true.
   */
  private static Map<String, String> pool(Map<String, String> p, String name, int port, String... more) {
    p.put(name + ".type", "shared");
    p.put(name + ".host-name", "127.0.0.1");
    p.put(name + ".host-port", String.valueOf(port));
    p.put(name + ".min", "1");
    p.put(name + ".max", "1"); // no growth in the background
    for (int i = 0; i < more.length; i += 2) p.put(name + "." + more[i], more[i + 1]);
    return p;
  }

  /** The host's JNDI context, with its MBean server up, as the host stand-in hands it to resources. */
  public static Context context() throws Exception {
    // The call brings up the MBean server before resources register their MBeans. Its result is
    // not used here.
    JeusEnvironment.currentServerContext().getMBeanServer();
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, JNSContextFactory.class.getName());
    return new InitialContext();
  }

  /** The pool creates its first connections in the background. */
  private static WebtConnectionGroup filled(Object pool) throws Exception {
    // Waits up to 100 times 20 ms, 2 seconds, and returns the pool even if it is still empty.
    for (int i = 0; i < 100 && ((WebtConnectionGroup) pool).available() < 1; i++) Thread.sleep(20);
    return (WebtConnectionGroup) pool;
  }

  private static ObjectName group(MBeanServer mbs, String name) throws Exception {
    // The trailing ",*" matches any other key properties, and the first match is taken. An empty
    // result throws NoSuchElementException.
    return mbs.queryNames(new ObjectName("JEUS:jeusType=WebtConnectionGroup,name=" + name + ",*"), null).iterator().next();
  }

  @Test
  public void sharedAndClusteredPoolsBootAnswerTheirMBeansReconfigureAndDestroy() throws Exception {
    TmaxServer server = new TmaxServer(0).start(), gone = new TmaxServer(0).start();
    try {
      Context ctx = context();
      Map<String, String> p = pool(pool(new Hashtable<String, String>(), "rpool", server.getPort()), "rgone", gone.getPort());
      p.put("rcluster.type", "clustered");
      p.put("rcluster.tmax-delegation-source", "rpool");
      WebtResource resource = new WebtResource();
      resource.setProperties(p);
      resource.initResources(ctx);
      // The clustered pool reports exactly the two property names it was given, in order.
      assertEquals(Arrays.asList("type", "tmax-delegation-source"), Arrays.asList(resource.getProperties("rcluster")));
      assertTrue(Arrays.asList(resource.getProperties("rpool")).contains("host-port"));

      WebtConnectionGroup cluster = (WebtConnectionGroup) ctx.lookup("rcluster"), pool = (WebtConnectionGroup) ctx.lookup("rpool");
      WebtConnection con = cluster.getConnection();
      assertEquals("ABC", upper(con, "abc"));
      con.close();

      MBeanServer mbs = JeusEnvironment.currentServerContext().getMBeanServer();
      ObjectName shared = group(mbs, "rpool");
      assertEquals("127.0.0.1:" + server.getPort(), mbs.getAttribute(shared, "MainAddress"));
      assertEquals(pool.available(), mbs.invoke(shared, "available", null, null));
      assertEquals(1, ((WebtConnectionPoolInfo) mbs.getAttribute(shared, "ConnectionPoolInfo")).getMaxCapacity());
      WebtSharedResourceStats stats = (WebtSharedResourceStats) mbs.getAttribute(shared, "stats");
      // The create count equals the pool's current size, and the single call above accounts for
      // one using-time sample.
      assertEquals(pool.size(), stats.getCreateCount().getCount());
      assertEquals(1, stats.getUsingTime().getCount());
      List<?> idle = (List<?>) mbs.invoke(shared, "webtConAddressPortInfo", null, null);
      assertEquals(pool.available(), idle.size());
      assertTrue(((WebtConnectionInfo) idle.get(0)).getConnectionID().contains("rpool."));
      mbs.invoke(shared, "webtShrink", null, null); // alive: the connections stay
      assertEquals(idle.size(), pool.available());
      WebtConnectionGroup other = filled(ctx.lookup("rgone"));
      // The server behind rgone is stopped first, so its pooled connection is dead when the named
      // shrink runs.
      gone.stop();
      mbs.invoke(shared, "webtShrink", new Object[] {"rgone"}, new String[] {String.class.getName()}); // the named pool
      assertEquals(0, other.available());
      assertEquals(idle.size(), pool.available());
      assertEquals(Arrays.asList("rpool"), mbs.getAttribute(group(mbs, "rcluster"), "ClusterList"));

      p.put("rpool.max", "3");
      resource.modifyProperties(p);
      resource.reconfigResources(ctx);
      assertTrue(ctx.lookup("rpool") == pool); // the live pool stays until it is destroyed
      // Destroying marks the old pool inactive, and the next lookup gives a new pool built with
      // max 3.
      resource.destroyResources(ctx);
      assertFalse(pool.isActive());
      assertEquals(3, filled(ctx.lookup("rpool")).getConnectionPoolInfo().getMaxCapacity());
    } finally {
      new WebtResource().destroyResources(null);
      server.stop();
      gone.stop();
    }
  }

  @Test
  public void autocloseHandsForgottenConnectionsBackAtTheEndOfTheRequest() throws Exception {
    TmaxServer server = new TmaxServer(0).start();
    try {
      WebtResource resource = new WebtResource();
      resource.setProperties(pool(new Hashtable<String, String>(), "apool", server.getPort(), "enable-autoclose", "true"));
      Context ctx = context();
      resource.initResources(ctx);
      WebtConnectionGroup pool = filled(ctx.lookup("apool"));
      assertEquals("X", upper(pool.getConnection(), "x"));
      assertEquals(0, pool.available());
      // Returns the count of connections taken but never closed, here one, and hands it back to
      // the pool.
      assertEquals(1, ResourceRegistry.closeResources()); // never closed by the application
      assertEquals(1, pool.available());
      pool.getConnection().close();
      // A connection closed by the application is no longer registered, so nothing is returned.
      assertEquals(0, ResourceRegistry.closeResources()); // closed: no longer registered
    } finally {
      new WebtResource().destroyResources(null);
      server.stop();
    }
  }

  @Test
  public void privateMBeanServerStartsItsHtmlAdaptor() throws Exception {
    // Set before open(), because the adaptor's object name carries this port.
    System.setProperty("webtadmin.port", "6735");
    try {
      MBeanServer mbs = WebtMBeanServer.open(); // on the adaptor's own fixed port 9092
      ObjectName adaptor = new ObjectName("webt:name=webtAdaptor,port=6735");
      // Waits up to 50 times 100 ms, 5 seconds, for the adaptor to report Active.
      for (int i = 0; i < 50 && !(Boolean) mbs.getAttribute(adaptor, "Active"); i++) Thread.sleep(100);
      assertEquals(true, mbs.getAttribute(adaptor, "Active"));
      // Stops the adaptor so it is not left running after the test.
      mbs.invoke(adaptor, "stop", null, null);
    } finally {
      System.clearProperty("webtadmin.port");
    }
  }
}
