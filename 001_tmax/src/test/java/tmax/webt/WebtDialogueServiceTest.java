/*
 * Runs conversations against the CONV service over the StandInCase connection. The boolean on
 * tpconnect and tpsend says whether the turn passes to the server, and isSendNext reports who
 * holds it; the server's replies come back upper-cased. A conversation ends when the server
 * finishes it, after which tprecv throws with the end event, or by service failure or tpdiscon.
 */
package tmax.webt;

import static org.junit.Assert.*;

import org.junit.Test;


/** Conversations (WebtDialogueService) against the stand-in's CONV service. */
public class WebtDialogueServiceTest extends StandInCase {
  @Test public void turnPassesBothWaysUntilServerEnds() throws Exception {
    WebtDialogueService d = new WebtDialogueService("CONV", con);
    // Passing the turn with the opening buffer means the client must tprecv next; isSendNext turns
    // true once the server hands the turn back.
    d.tpconnect(str("hello"), true);
    assertEquals("HELLO", d.tprecv().getString());
    assertTrue(d.isSendNext());
    // false keeps the turn, so b can follow a at once; true on b hands the turn over, and the two
    // replies arrive in order.
    d.tpsend(str("a"), false);
    d.tpsend(str("b"), true);
    assertFalse(d.isSendNext());
    assertEquals("A", d.tprecv().getString());
    assertEquals("B", d.tprecv().getString());
    assertTrue(d.isSendNext());
    // Sending end makes CONV reply and close, so isClosed is true and any further tprecv throws.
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
    // After tpdiscon, the same connection still answers an ordinary tpcall.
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
