/*
 * Starts a host in a child JVM from a properties file that defines one shared pool, mpool,
 * pointing at a TmaxServer, along with a JMX port. The test drives the host by writing commands to
 * its standard input and waiting for text in its output file. A WebtMonitor in this JVM connects
 * to that JMX port and reads the server name, the containers, the groups, the pool's maximum and
 * the per-connection request counts. The request total is taken before and after the Call class
 * runs inside the host, and a wrong password must raise SecurityException.
 */
package tmax.webt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.naming.InitialContext;

import jeus.server.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tmax.server.TmaxServer;
import tmax.webt.external.ConnectionInfo;
import tmax.webt.util.ChildJvm;

/** WebtMonitor, in this JVM, reads the pools of a host (stand-in) running in another JVM through its JMX connector. */
public class WebtMonitorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Calls TOUPPER once through the pool bound under args[0] (typed at the host as "run"). */
  public static class Call {
    /**
     * Runs inside the host JVM. It looks up the group by the JNDI name in args[0], makes one
     * TOUPPER call, and prints "reply " plus the result, which the test waits for.
     */
    public static void main(String[] args) throws Exception {
      WebtConnection con = ((WebtConnectionGroup) new InitialContext().lookup(args[0])).getConnection();
      System.out.println("reply " + StandInCase.upper(con, "monitored"));
      con.close();
    }
  }

  /** Types line at the host and waits until its output holds text. */
  private static void type(Writer in, File out, String line, String text) throws Exception {
    // The newline ends the command, and the flush pushes it through the buffered writer. The wait
    // loop has no bound of its own; the test's 60-second timeout limits it.
    in.write(line + "\n");
    in.flush();
    while (!ChildJvm.text(out).contains(text)) Thread.sleep(100);
  }

  private static int requests(WebtMonitor monitor) {
    int n = 0;
    // Sums getRequest over every connection info of mpool, so one call through any pooled
    // connection raises the total by one.
    for (Object c : monitor.getConnectionInfos("mpool")) n += ((ConnectionInfo) c).getRequest();
    return n;
  }

  @Test(timeout = 60000)
  public void figuresOfTheHostsPoolsFromAnotherJvm() throws Exception {
    TmaxServer server = new TmaxServer(0).start();
    int jmx;
    // A loopback socket on port 0, closed at once, gives a free port for the host's JMX connector.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      jmx = s.getLocalPort();
    }
    File out = tmp.newFile("host.out");
    // The pool is set to min 1 and max 3 with its MBean enabled. The max of 3 is what getGroupInfo
    // reports later.
    Files.write(new File(tmp.getRoot(), "host.properties").toPath(), ("system.jeus.jmx.port=" + jmx
        + "\njmx.user=administrator\njmx.password=admin\nresources=webt\nwebt.class=tmax.webt.external.WebtResource\n"
        + "webt.mpool.type=shared\nwebt.mpool.host-name=127.0.0.1\nwebt.mpool.host-port=" + server.getPort() + "\nwebt.mpool.min=1\n"
        + "webt.mpool.max=3\nwebt.mpool.mbean=true\n").getBytes());
    Process host = ChildJvm.start(tmp.getRoot(), out, Host.class, "host.properties");
    System.setProperty("jeus.jmx.port", "" + jmx); // where the admin server is (its provider URL has no port)
    try (Writer in = new OutputStreamWriter(host.getOutputStream())) {
      // Seeing "SharedConnectionGroup" in the output shows that the host has booted and bound
      // mpool before the monitor connects.
      type(in, out, "lookup mpool", "SharedConnectionGroup");
      WebtMonitor monitor = new WebtMonitor("127.0.0.1", "" + jmx, "domain1", "administrator", "admin");
      assertEquals("server1", monitor.getServerName());
      assertEquals("[server1]", "" + monitor.getContainersList());
      assertArrayEquals(new String[] { "mpool" }, monitor.getGroupsList());
      assertEquals(3, monitor.getGroupInfo("mpool").getMax());
      int before = requests(monitor);
      // Waiting for "reply MONITORED" means the call has finished before the counts are read
      // again.
      type(in, out, "run tmax.webt.WebtMonitorTest$Call mpool", "reply MONITORED");
      assertEquals(before + 1, requests(monitor));
      try {
        new WebtMonitor("127.0.0.1", "" + jmx, "domain1", "administrator", "wrong");
        fail("a wrong password got in");
      } catch (SecurityException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("wrong user or password"));
      }
    } finally {
      System.clearProperty("jeus.jmx.port");
      // By this point the writer has been closed, which ends the host's input; waitFor blocks
      // until the host process ends.
      host.waitFor();
      server.stop();
    }
  }
}
