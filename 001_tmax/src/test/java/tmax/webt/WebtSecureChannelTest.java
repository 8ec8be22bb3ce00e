/*
 * Round-trips calls over encrypted and compressed channels to a TmaxServer. The first test builds
 * one connection unopened, so its security information can be set before connect, and another
 * opened connection. Both send 3000-character strings, above the 512-byte threshold. The second
 * test starts the server as a separate process configured by system properties and reads its port
 * from its first output line. It expects TPESECURITY for three wrong credential sets, and finds
 * the announced threshold in the log captured while connecting.
 */
package tmax.webt;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;

import tmax.common.util.logging.JournalFactory;
import tmax.server.TmaxServer;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.WebtJournal;

/** Encrypted channel (DH + 3DES set up before the start), compression above the announced threshold, login check. */
public class WebtSecureChannelTest {
  static String big(char c) {
    // 3000 characters is well above the 512 threshold set below, so these strings take the
    // compressed path.
    char[] t = new char[3000];
    Arrays.fill(t, c);
    return new String(t);
  }

  @Test public void encryptedAndCompressedCallsRoundTrip() throws Exception {
    TmaxServer server = new TmaxServer(0).start();
    server.setCompressThreshold(512);
    // The connection is built with false and opened explicitly at connect(), after
    // setSecurityInformation has been applied.
    WebtConnection enc = new WebtConnection("127.0.0.1", server.getPort(), false);
    WebtConnection zip = new WebtConnection("127.0.0.1", server.getPort());
    try {
      enc.getConnection().setSecurityInformation(true, "scott", "tiger", null, null);
      enc.connect();
      enc.setBlockTimeout(5);
      zip.setBlockTimeout(5);
      WebtBuffer s = WebtBuffer.createStringBuffer();
      s.setString("secret");
      assertEquals("SECRET", enc.tpcall(s, "TOUPPER", 0).getString());
      s.setString(big('z'));
      assertEquals(big('Z'), enc.tpcall(s, "TOUPPER", 0).getString());
      s.setString(big('a'));
      assertEquals(big('A'), zip.tpcall(s, "TOUPPER", 0).getString());
    } finally {
      enc.close();
      zip.close();
      server.stop();
    }
  }

  /** Longer than the 17 bytes that the start frame carries of it. */
  static final String PASSWORD = "tiger-tiger-tiger-20";

  @Test public void readmeCommandChecksLoginAndCompresses() throws Exception {
    // Runs the server's main on port 0 in a new JVM with the same class path, so it picks its own
    // free port.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-Dtmax.user=scott", "-Dtmax.password=" + PASSWORD, "-Dtmax.domain=dom", "-Dtmax.domainPassword=dpwd",
        "-Dtmax.compress=512", "tmax.server.TmaxServer", "0").start();
    try {
      String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
      // The port is the text after the last colon of the server's first output line.
      int port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
      // Each triple changes exactly one of the password, the domain or the domain password, so
      // each check on its own must be refused.
      for (String[] bad : new String[][] {{PASSWORD, "dom", "x"}, {"lion", "dom", "dpwd"}, {PASSWORD, "mod", "dpwd"}}) {
        try {
          new WebtConnection("127.0.0.1", port, "scott", bad[0], bad[1], bad[2]);
          fail(Arrays.toString(bad));
        } catch (WebtServiceException e) {
          assertEquals(WebtException.TPESECURITY, e.getTPError());
        }
      }
      StringWriter log = new StringWriter();
      JournalFactory stdout = WebtLogger.getFactory(null);
      // Swaps the default journal factory so that connect logs into log. The finally block
      // restores the old factory even if connect throws.
      WebtLogger.setDefaultFactory(name -> new WebtJournal(name, new PrintWriter(log, true)));
      WebtConnection con;
      try {
        con = new WebtConnection("127.0.0.1", port, "scott", PASSWORD, "dom", "dpwd");
      } finally {
        WebtLogger.setDefaultFactory(stdout);
      }
      assertTrue(log.toString(), log.toString().contains("compress threshold: 512")); // from the start reply
      con.setBlockTimeout(5);
      WebtBuffer s = WebtBuffer.createStringBuffer();
      s.setString(big('q'));
      // A 3000-character string crosses the threshold announced in the start reply and must still
      // come back upper-cased.
      assertEquals(big('Q'), con.tpcall(s, "TOUPPER", 0).getString());
      con.close();
    } finally {
      p.destroy();
    }
  }
}
