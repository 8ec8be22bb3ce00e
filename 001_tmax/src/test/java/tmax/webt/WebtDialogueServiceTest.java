package tmax.webt;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import tmax.server.TmaxServer;

/** Conversations (WebtDialogueService) against the stand-in's CONV service. */
public class WebtDialogueServiceTest {
  static TmaxServer server;
  WebtConnection con;

  @BeforeClass public static void up() throws Exception { server = new TmaxServer(0).start(); }

  @AfterClass public static void down() { server.stop(); }

  @Before public void open() throws Exception {
    con = new WebtConnection("127.0.0.1", server.getPort());
    con.setBlockTimeout(5);
  }

  @After public void close() throws Exception { con.close(); }

  static WebtBuffer str(String s) {
    WebtBuffer b = WebtBuffer.createStringBuffer();
    b.setString(s);
    return b;
  }

  @Test public void turnPassesBothWaysUntilServerEnds() throws Exception {
    WebtDialogueService d = new WebtDialogueService("CONV", con);
    d.tpconnect(str("hello"), true);
    assertEquals("HELLO", d.tprecv().getString());
    assertTrue(d.isSendNext());
    d.tpsend(str("a"), false);
    d.tpsend(str("b"), true);
    assertFalse(d.isSendNext());
    assertEquals("A", d.tprecv().getString());
    assertEquals("B", d.tprecv().getString());
    assertTrue(d.isSendNext());
    d.tpsend(str("end"), true);
    assertEquals("END", d.tprecv().getString());
    assertTrue(d.isClosed());
    try {
      d.tprecv();
      fail();
    } catch (WebtDialogueException e) {
      assertEquals(8, e.getEvent());   // TPEV_SVCSUCC
    }
  }

  @Test public void serviceFailureEndsConversation() throws Exception {
    WebtDialogueService d = new WebtDialogueService("CONV", con);
    d.tpconnect(false);
    d.tpsend(str("fail"), true);
    try {
      d.tprecv();
      fail();
    } catch (WebtDialogueException e) {
      assertEquals(4, e.getEvent());   // TPEV_SVCFAIL
      assertEquals("FAIL", e.getReceiveBuffer().getString());
    }
  }

  @Test public void disconnectAndUnknownService() throws Exception {
    WebtDialogueService d = new WebtDialogueService("CONV", con);
    d.tpconnect(false);
    d.tpdiscon();
    assertEquals("X", con.tpcall(str("x"), "TOUPPER", 0).getString());
    try {
      new WebtDialogueService("NOSUCH", con).tpconnect(true);
      fail();
    } catch (WebtServiceException e) {
      assertEquals(WebtException.TPENOENT, e.getTPError());
    }
  }
}
