/*
 * Checks the jobs that a webt.properties file starts, each run in its own JVM. Before each test a
 * TmaxServer is started on a free loopback port, and it is stopped after the test. run writes the
 * settings with a log.dir line in front, then starts one of the nested mains with
 * -Dwebt.properties naming that file. The test then checks what the child printed or the files it
 * wrote. Each main ends with System.exit so that threads left running in the child cannot hold it
 * until ChildJvm's 60-second limit.
 */
package tmax.webt.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tmax.server.TmaxServer;
import tmax.webt.StandInCase;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionGroup;
import tmax.webt.WebtConnectionPool;
import tmax.webt.WebtRemoteService;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtConnectionPoolInfo;
import tmax.webt.io.WebtLogger;

/** The jobs that start from a webt.properties file (-Dwebt.properties), each in its own JVM. */
public class WebtPropertiesTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private TmaxServer server;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system choose a free port; server.getPort() gives the port that was chosen.
    server = new TmaxServer(0).start();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private String run(Class<?> main, String settings, String... args) throws Exception {
    // Backslashes are turned into forward slashes because a properties file reads a backslash as
    // an escape, which would break a Windows path.
    String file = ChildJvm.settings(tmp.getRoot(), "log.dir=" + new File(tmp.getRoot(), "logs").getPath()
        .replace('\\', '/') + "\n" + settings);
    String[] all = Arrays.copyOf(args, args.length + 1);
    // The -D argument goes last; ChildJvm.start moves every -D argument ahead of the main class,
    // so it becomes a JVM option.
    all[args.length] = "-Dwebt.properties=" + file;
    return ChildJvm.run(tmp.getRoot(), "", main, all);
  }

  public static class PoolMain {
    /**
     * Takes one connection from g1 and one from c1, which the settings make a clustered group over
     * g1. It prints g1's pool info while both are out and again after both are put back. It then
     * changes the monitor settings, removes c1 and rewrites the settings file that the test reads
     * afterwards.
     */
    public static void main(String[] args) throws Exception {
      WebtConnectionGroup group = WebtConnectionPool.getGroup("g1");
      WebtConnection a = WebtConnectionPool.getConnection("g1"), b = WebtConnectionPool.getConnection("c1");
      System.out.println("reply=" + StandInCase.upper(a, "pooled") + " taken=" + group.getConnectionPoolInfo());
      WebtConnectionPool.putConnection(a);
      WebtConnectionPool.putConnection(b);
      System.out.println("returned=" + group.getConnectionPoolInfo());
      Properties monitor = new Properties();
      monitor.setProperty("monitoring.pool.checkAlive", "true");
      WebtProperties.reconfigPoolMonitor_w(monitor);
      WebtProperties.removeGroup_w(new Properties(), 5000, new String[] {"c1"});
      // Rewrites the file named by -Dwebt.properties in place, which is the file the test reads
      // back after the child ends.
      WebtProperties.writeProperties();
      System.exit(0);
    }
  }

  @Test(timeout = 90000)
  public void poolsFromSettings() throws Exception {
    String out = run(PoolMain.class, "enableConnectionPool=true\nconnectionPool.groups=g1,c1\n"
        + "connectionPool.g1.hostAddr=127.0.0.1\nconnectionPool.g1.hostPort=" + server.getPort() + "\n"
        + "connectionPool.g1.initCapacity=1\nconnectionPool.g1.maxCapacity=2\nconnectionPool.g1.incrementRate=1\n"
        + "connectionPool.c1.type=clustered\nconnectionPool.c1.cluster=g1\nconnectionPool.g1.enableEvent=true\n"
        + "connectionPool.g1.eventSvcType=broadcast,notify\nconnectionPool.g1.eventHandler=tmax.webt.NullEventHandler\n");
    assertTrue(out, out.contains("reply=POOLED taken=[GRPMON-001] A2/F0/T2"));
    assertTrue(out, out.contains("returned=[GRPMON-001] A0/F2/T2"));
    // rewritten after a monitor change, the removal of c1, and once more: a reload gives the same g1 and monitor
    String written = ChildJvm.text(new File(tmp.getRoot(), "webt.properties"));
    // The rewritten file separates eventSvcType values with ", ", adds singleThread and
    // checkAliveTimeout entries for g1, writes no hostBackupAddr entry for a group without one,
    // keeps the monitor change and lists only g1 once c1 is removed.
    assertTrue(written, written.contains("\nconnectionPool.g1.eventSvcType=broadcast, notify\n")
        && written.contains("\nconnectionPool.g1.eventHandler=tmax.webt.NullEventHandler\n")
        && written.contains("\nconnectionPool.g1.singleThread=false\nconnectionPool.g1.checkAliveTimeout=20\n")
        && !written.contains("hostBackupAddr")
        && written.contains("\nmonitoring.pool.checkAlive=true\n") && written.contains("\nconnectionPool.groups=g1\n"));
  }

  public static class FailbackMain {
    /**
     * Nothing listens on the main port at first, so both connections go to the backup address.
     * After they are closed, a server starts on the main port. The main then polls the pool up to
     * 40 times, 500 ms apart (about 20 s), until the pool holds one connection whose address ends
     * with the main port.
     */
    public static void main(String[] args) throws Exception {
      WebtConnectionGroup group = WebtConnectionPool.getGroup("g1");
      WebtConnection a = group.getConnection(), b = group.getConnection();
      System.out.println("backup=" + Arrays.toString(group.getConnectionPoolInfo().getAddressInfo()));
      a.close();
      b.close();
      new TmaxServer(Integer.parseInt(args[0])).start();
      for (int i = 0; i < 40; i++) {
        WebtConnectionPoolInfo info = group.getConnectionPoolInfo();
        if (info.getCurrentPoolSize() == 1 && info.getAddressInfo()[0].endsWith(":" + args[0])) {
          System.out.println("failback=" + info);
          break;
        }
        Thread.sleep(500);
      }
      System.exit(0);
    }
  }

  @Test(timeout = 90000)
  public void poolMonitorFailsBackToTheMainAddress() throws Exception {
    int main;
    // Binding port 0 and closing the socket again yields a port that is free at this moment;
    // nothing listens there until FailbackMain starts its own server.
    try (ServerSocket s = new ServerSocket(0)) {
      main = s.getLocalPort();
    }
    String out = run(FailbackMain.class, "enableConnectionPool=true\nconnectionPool.groups=g1\n"
        + "connectionPool.g1.hostAddr=127.0.0.1\nconnectionPool.g1.hostPort=" + main + "\n"
        + "connectionPool.g1.hostBackupAddr=127.0.0.1\nconnectionPool.g1.hostBackupPort=" + server.getPort() + "\n"
        + "connectionPool.g1.initCapacity=1\nconnectionPool.g1.maxCapacity=2\nconnectionPool.g1.incrementRate=1\n"
        + "monitoring.pool.checkAlive=true\nmonitoring.pool.failback=true\nmonitoring.pool.interval=5\n", "" + main);
    // Printed while the main port is still dead, so the address list must show the backup server's
    // port.
    assertTrue(out, out.contains("host-127.0.0.1:" + server.getPort() + ", "));
    assertTrue(out, out.contains("failback=[GRPMON-001] A0/F1/T1"));
  }

  public static class LogMain {
    /**
     * Opening and closing a connection writes a _tpstart line into the client log. The "app"
     * logger adds a debug line to the same log, and a separate factory registered under "side"
     * writes its line to side.log in the folder given as args[1].
     */
    public static void main(String[] args) throws Exception {
      new WebtConnection("127.0.0.1", Integer.parseInt(args[0])).close();
      WebtLogger.getLogger("app").debug("app line");
      WebtLogger.addFactory("side", new WebtJournalFactory(700, args[1], "side.log", 512, -1, "MMddyyyy"));
      WebtLogger.getLogger("side").info("side line");
      System.exit(0);
    }
  }

  @Test(timeout = 90000)
  public void logFileInTheNamedDirectory() throws Exception {
    File side = tmp.newFolder("side");
    run(LogMain.class, "log.file=client.log\nlog.level=debug\nlog.valid.days=1\nlog.file.date.format=yyyyMMdd\n",
        "" + server.getPort(), side.getPath());
    // The log file name is log.file with the date in log.file.date.format inserted before its
    // extension, inside the logs folder that log.dir names.
    File log = new File(tmp.getRoot(), "logs/client_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
    String text = ChildJvm.text(log);
    assertTrue(text, text.contains("_tpstart") && text.contains("app line"));
    assertTrue(ChildJvm.text(new File(side, "side.log")).contains("side line"));
  }

  public static class DefaultsMain {
    /**
     * Under defaultCharset ISO-8859-1, the one character is encoded as a single byte. With
     * TPNOREPLY as the default tpacall flags, tpgetrply gets no reply, and the TP error is printed
     * instead of a reply.
     */
    public static void main(String[] args) throws Exception {
      WebtConnection con = new WebtConnection("127.0.0.1", Integer.parseInt(args[0]));
      WebtBuffer buf = WebtBuffer.createStringBuffer();
      buf.setString("\u00e4");
      System.out.println("bytes=" + buf.getBytes().length);
      con.setTPtimeout(1);
      WebtRemoteService svc = new WebtRemoteService("TOUPPER", con);
      try {
        System.out.println("reply=" + svc.tpgetrply(svc.tpacall(buf)).getString());
      } catch (WebtServiceException e) {
        System.out.println("noreply=" + e.getTPError());
      }
      System.exit(0);
    }
  }

  @Test(timeout = 90000)
  public void defaultCallFlagsAndCharset() throws Exception {
    String out = run(DefaultsMain.class, "defaultCharset=ISO-8859-1\ndefault.tpacall.flags=TPNOREPLY\n",
        "" + server.getPort());
    // Both settings must take effect: the one-byte length and the error code 13 from the failed
    // reply wait.
    assertTrue(out, out.contains("bytes=1") && out.contains("noreply=13"));
  }
}
