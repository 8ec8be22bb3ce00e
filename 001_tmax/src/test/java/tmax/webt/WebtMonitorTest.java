package tmax.webt;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jeus.server.JeusEnvironment;
import tmax.server.TmaxServer;
import tmax.webt.external.SharedGroupInfo;
import tmax.webt.util.ChildJvm;

/** WebtMonitor reads the pools of a program running in the host (stand-in) through its MBeans. */
public class WebtMonitorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  public static class MonitorMain {
    public static void main(String[] args) throws Exception {
      JeusEnvironment.currentServerContext().getMBeanServer();
      WebtConnection con = WebtConnectionPool.getConnection("g1");
      WebtMonitor monitor = new WebtMonitor("127.0.0.1", "9736", "domain1", "administrator", "admin");
      SharedGroupInfo info = monitor.getGroupInfo("g1");
      System.out.println("server=" + monitor.getServerName() + " groups=" + java.util.Arrays.toString(monitor.getGroupsList())
          + " min=" + info.getMin() + " max=" + info.getMax() + " connections=" + monitor.getConnectionInfos("g1").size());
      con.close();
      System.exit(0);
    }
  }

  @Test(timeout = 60000)
  public void figuresOfTheRunningPools() throws Exception {
    TmaxServer server = new TmaxServer(0).start();
    try {
      String file = ChildJvm.settings(tmp.getRoot(), "log.level=none\nwebt.mbean=true\nenableConnectionPool=true\n"
          + "connectionPool.groups=g1\nconnectionPool.g1.hostAddr=127.0.0.1\nconnectionPool.g1.hostPort="
          + server.getPort() + "\nconnectionPool.g1.initCapacity=1\nconnectionPool.g1.maxCapacity=3\n");
      String out = ChildJvm.run(tmp.getRoot(), "", MonitorMain.class, "-Dwebt.properties=" + file);
      assertTrue(out, out.matches("(?s).*server=server1 groups=\\[g1\\] min=1 max=3 connections=[1-3]\n.*"));
    } finally {
      server.stop();
    }
  }
}
