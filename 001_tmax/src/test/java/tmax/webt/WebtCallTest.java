package tmax.webt;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tmax.server.TmaxServer;

/** Synchronous calls through WebtRemoteService / WebtConnection against the Tmax stand-in. */
public class WebtCallTest {
  static TmaxServer server;
  static int port;

  @BeforeClass public static void up() throws Exception {
    server = new TmaxServer(0).start();
    port = server.getPort();
  }

  @AfterClass public static void down() { server.stop(); }

  @Test public void stringCarrayAndFieldBuffers() throws Exception {
    WebtConnection con = new WebtConnection("127.0.0.1", port);
    try {
      WebtRemoteService svc = new WebtRemoteService("TOUPPER", con);
      WebtBuffer s = svc.createStringBuffer();
      s.setString("hello webt");
      assertEquals("HELLO WEBT", svc.tpcall(s).getString());

      WebtBuffer c = svc.createCarrayBuffer();
      c.setBytes(new byte[] {'a', 0, 'b', 1});
      assertArrayEquals(new byte[] {'A', 0, 'B', 1}, con.tpcall(c, "TOUPPER", 0).getBytes());

      WebtBuffer f = svc.createFieldBuffer();
      f.createField("NAME").add("kim");
      f.getField("NAME").add("lee");
      f.createField("COUNT").add(7);
      f.getField("COUNT").add(-3);
      f.createField("AMOUNT").add(12.5d);
      f.createField("DATA").add(new byte[] {1, 2, 3}, 0, 3);
      WebtBuffer r = new WebtRemoteService("ECHO", con).tpcall(f);
      assertEquals("kim", r.getField("NAME").get(0).stringValue());
      assertEquals("lee", r.getField("NAME").get(1).stringValue());
      assertEquals(-3, r.getField("COUNT").get(1).intValue());
      assertEquals(12.5d, r.getField("AMOUNT").get(0).doubleValue(), 0);
      assertArrayEquals(new byte[] {1, 2, 3}, r.getField("DATA").get(0).bytesValue());
      assertEquals("LEE", svc.tpcall(f).getField("NAME").get(1).stringValue());
    } finally {
      con.close();
    }
  }

  @Test public void serviceFailureCarriesBufferAndUserCode() throws Exception {
    WebtConnection con = new WebtConnection("127.0.0.1", port);
    try {
      WebtRemoteService svc = new WebtRemoteService("FAIL", con);
      WebtBuffer s = svc.createStringBuffer();
      s.setString("42");
      try {
        svc.tpcall(s);
        fail();
      } catch (WebtServiceFailException e) {
        assertEquals(WebtException.TPESVCFAIL, e.getTPError());
        assertEquals(42, e.getUrcode());
        assertEquals("42", e.getReceiveBuffer().getString());
      }
    } finally {
      con.close();
    }
  }

  @Test public void unknownServiceIsNoEntry() throws Exception {
    WebtConnection con = new WebtConnection("127.0.0.1", port);
    try {
      WebtBuffer s = WebtBuffer.createStringBuffer();
      s.setString("x");
      try {
        new WebtRemoteService("NOSUCH", con).tpcall(s);
        fail();
      } catch (WebtServiceException e) {
        assertFalse(e instanceof WebtServiceFailException);
        assertEquals(WebtException.TPENOENT, e.getTPError());
      }
    } finally {
      con.close();
    }
  }

  @Test public void reusedBufferSendsShorterNameWhole() throws Exception {
    WebtConnection con = new WebtConnection("127.0.0.1", port);
    try {
      WebtBuffer s = WebtBuffer.createStringBuffer();
      s.setString("abc");
      assertEquals("ABC", con.tpcall(s, "TOUPPER", 0).getString());
      s.setString("def");
      assertEquals("def", con.tpcall(s, "ECHO", 0).getString());
    } finally {
      con.close();
    }
  }
}
