/*
 * Checks that a WebtConnection given a main and a backup address, each served by a TmaxServer on a
 * free port, ends up on the backup in three cases. In the first, the main port has no listener
 * when the connection is built. In the second, a running main sends its down warning while the
 * reader thread runs. In the third, rolling-down mode is on, and an asynchronous call begun on the
 * main still gets its reply after later calls move to the backup. The helper on tells the two
 * servers apart by the port at the end of the connected address.
 */
package tmax.webt;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

import tmax.server.TmaxServer;
import tmax.webt.util.WebtProperties;

/** Failover: main down at connect, the server's down warning (reader running), rolling-down mode. */
public class WebtFailoverTest {
  /**
   * Only the ":port" suffix is compared, because both servers listen on 127.0.0.1. For example, an
   * address ending ":40123" matches the server whose getPort() is 40123.
   */
  static boolean on(WebtConnection con, TmaxServer s) {
    return con.getConnection().getConnectedAddress().endsWith(":" + s.getPort());
  }

  @Test public void mainDownConnectsToBackup() throws Exception {
    int dead;
    // Binding port 0 and closing the socket at once leaves a port that was just free, which stands
    // for a main server that is down.
    try (ServerSocket s = new ServerSocket(0)) { dead = s.getLocalPort(); }
    TmaxServer backup = new TmaxServer(0).start();
    WebtConnection con = new WebtConnection("127.0.0.1", dead, "127.0.0.1", backup.getPort(), true, 2);
    try {
      assertTrue(on(con, backup));
      assertEquals("UP", StandInCase.upper(con, "up"));
    } finally {
      con.close();
      backup.stop();
    }
  }

  @Test public void downWarningSwitchesToBackup() throws Exception {
    TmaxServer main = new TmaxServer(0).start(), backup = new TmaxServer(0).start();
    WebtConnection con = new WebtConnection("127.0.0.1", main.getPort(), "127.0.0.1", backup.getPort());
    try {
      con.setBlockTimeout(5);
      // The reader is started so that the warning can be taken in while no call is waiting for a
      // reply.
      con.startReader();
      assertEquals("ONE", StandInCase.upper(con, "one"));
      assertTrue(on(con, main));
      main.warnDown();
      // The 300 ms pause gives the warning time to arrive before the next call, which must then go
      // to the backup.
      Thread.sleep(300);
      assertEquals("TWO", StandInCase.upper(con, "two"));
      assertTrue(on(con, backup));
    } finally {
      con.close();
      main.stop();
      backup.stop();
    }
  }

  @Test public void rollingDownKeepsServingAfterMainGoes() throws Exception {
    TmaxServer main = new TmaxServer(0).start(), backup = new TmaxServer(0).start();
    // This is a static switch shared by the whole JVM, so the finally block sets it back to false
    // for the tests that follow.
    WebtProperties.USE_ROLLING_DOWN = true;
    WebtConnection con = new WebtConnection("127.0.0.1", main.getPort(), "127.0.0.1", backup.getPort());
    try {
      con.setBlockTimeout(5);
      assertEquals("ONE", StandInCase.upper(con, "one"));
      int cd = con.tpacall(StandInCase.str("600"), "SLEEP", 0);   // still running on the main when it warns
      main.warnDown();
      Thread.sleep(300);
      assertEquals("TWO", StandInCase.upper(con, "two"));
      assertTrue(on(con, backup));
      // The descriptor cd was issued before the warning, and its reply still comes back although
      // new calls now go to the backup.
      assertEquals("600", con.tpgetrply(cd, 0).getString());
      // Once the main has really stopped, the call after the pause shows that the connection keeps
      // serving.
      main.stop();
      Thread.sleep(300);
      assertEquals("THREE", StandInCase.upper(con, "three"));
    } finally {
      WebtProperties.USE_ROLLING_DOWN = false;
      con.close();
      main.stop();
      backup.stop();
    }
  }
}
