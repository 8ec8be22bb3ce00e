/*
 * Runs against one TmaxServer per class that knows user scott with password tiger, and each test
 * opens and closes its own WebtConnection. The tests cover opening with credentials, liveness and
 * a prompt close, refusal of a wrong password, one call under each header type, and a trace id
 * carried in the extended V4 header when the tmaxapmgid system property is set.
 */
package tmax.webt;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tmax.server.TmaxServer;
import tmax.webt.io.WebtHeader;

/** Open, liveness, close and header types against the Tmax stand-in. */
public class WebtConnectionTest {
  static TmaxServer server;
  static int port;

  @BeforeClass public static void up() throws Exception {
    server = new TmaxServer(0).start();
    // Registering the user makes the server check credentials at start, which the wrong-password
    // test depends on.
    server.setUser("scott", "tiger");
    port = server.getPort();
  }

  @AfterClass public static void down() { server.stop(); }

  @Test public void openCheckAndClosePromptly() throws Exception {
    WebtConnection con = new WebtConnection("127.0.0.1", port, "scott", "tiger", "dom", "dpwd");
    assertTrue(con.isAlive());
    assertTrue(con.checkConnection(5));
    // close is timed; taking two seconds or more fails the test.
    long t = System.currentTimeMillis();
    assertTrue(con.close());
    assertTrue("close waited for the end reply", System.currentTimeMillis() - t < 2000);
    assertFalse(con.isAlive());
  }

  @Test public void wrongPasswordIsRefusedAtStart() throws Exception {
    try {
      // Only the password differs from the accepted login, and the constructor itself must throw
      // TPESECURITY.
      new WebtConnection("127.0.0.1", port, "scott", "lion", null, null);
      fail();
    } catch (WebtServiceException e) {
      assertEquals(WebtException.TPESECURITY, e.getTPError());
    }
  }

  @Test public void eachHeaderTypeCarriesACall() throws Exception {
    // Order matters: types[i] must pair with WebtHeader.MAGIC_NUMBERS[i], the magic the reply
    // header is expected to carry.
    String[] types = {"default", "extendedV2", "extendedV3", "extendedV4"};
    for (int i = 0; i < types.length; i++) {
      WebtConnection con = new WebtConnection("127.0.0.1", port, "scott", "tiger", null, null);
      try {
        con.setHeaderType(types[i]);
        WebtBuffer s = WebtBuffer.createStringBuffer();
        s.setString(types[i]);
        WebtBuffer r = con.tpcall(s, "TOUPPER", 0);
        assertEquals(types[i].toUpperCase(), r.getString());
        assertEquals(types[i], WebtHeader.MAGIC_NUMBERS[i], r.getHeader().getMagic());
      } finally {
        con.close();
      }
    }
  }

  @Test public void traceIdTravelsInV4Header() throws Exception {
    // Set before the connection is built and cleared in finally so it does not carry over to other
    // tests in the same JVM.
    System.setProperty("tmaxapmgid", "true");
    WebtConnection con = new WebtConnection("127.0.0.1", port, "scott", "tiger", null, null);
    try {
      con.setHeaderType("extendedV4");
      WebtBuffer s = WebtBuffer.createStringBuffer();
      s.setString("gid");
      WebtHeader h = con.tpcall(s, "ECHO", 0).getHeader();
      // the GID the connection built (node/client id, then client index, glono and argno 1) came back
      assertTrue(h.getReserved1() > 0);
      assertEquals(1, h.getReserved2() & 0xff);
    } finally {
      System.clearProperty("tmaxapmgid");
      con.close();
    }
  }
}
