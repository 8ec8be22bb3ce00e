/*
 * Checks asynchronous calls on the per-test connection that StandInCase opens: tpacall hands back
 * a call descriptor, and tpgetrply collects a reply by that descriptor or, with TPGETANY,
 * whichever reply is pending. TPNOREPLY and tpcancel must keep replies out of what tpgetrply
 * returns, TPBLOCK must raise a missing service at tpacall time, and after startReader a
 * WebtMessageHandler receives the reply instead.
 */
package tmax.webt;

import static org.junit.Assert.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;


/** tpacall / tpgetrply / tpcancel / callbacks against the Tmax stand-in. */
public class WebtAsyncCallTest extends StandInCase {
  /**
   * The reply to cd2 is taken first by descriptor, so the TPGETANY read that follows can only be
   * cd1's.
   */
  @Test public void replyByDescriptorThenAny() throws Exception {
    int cd1 = con.tpacall(str("one"), "TOUPPER", 0);
    int cd2 = con.tpacall(str("two"), "TOUPPER", 0);
    assertNotEquals(cd1, cd2);
    assertEquals("TWO", con.tpgetrply(cd2, 0).getString());
    WebtBuffer any = con.tpgetrply(0, WebtAttribute.TPGETANY);
    assertEquals("ONE", any.getString());
    assertEquals(cd1, any.getCallDescriptor());
  }

  /**
   * Had the TPNOREPLY call left a reply behind, TPGETANY would return "lost" rather than "kept";
   * the final tpcall shows no stray reply is left either.
   */
  @Test public void noReplyLeavesNoReplyBehind() throws Exception {
    con.tpacall(str("lost"), "ECHO", WebtAttribute.TPNOREPLY);
    con.tpacall(str("kept"), "ECHO", 0);
    assertEquals("kept", con.tpgetrply(0, WebtAttribute.TPGETANY).getString());
    assertEquals("x", con.tpcall(str("x"), "ECHO", 0).getString());
  }

  /**
   * The canceled ECHO is sent first, so TPGETANY yielding "200" from SLEEP shows its reply was
   * dropped.
   */
  @Test public void canceledReplyIsDropped() throws Exception {
    int cd = con.tpacall(str("first"), "ECHO", 0);
    con.tpcancel(cd);
    con.tpacall(str("200"), "SLEEP", 0);
    assertEquals("200", con.tpgetrply(0, WebtAttribute.TPGETANY).getString());
  }

  /**
   * With TPBLOCK, a missing service fails in tpacall itself with TPENOENT, before any tpgetrply.
   */
  @Test public void blockingAcallIsAcknowledged() throws Exception {
    int cd = con.tpacall(str("blk"), "TOUPPER", WebtAttribute.TPBLOCK);
    assertEquals("BLK", con.tpgetrply(cd, 0).getString());
    try {
      con.tpacall(str("blk"), "NOSUCH", WebtAttribute.TPBLOCK);
      fail();
    } catch (WebtServiceException e) {
      assertEquals(WebtException.TPENOENT, e.getTPError());
    }
  }

  @Test public void messageHandlerGetsTheReply() throws Exception {
    // Each callback adds one line, and the test waits at most five seconds for the first.
    final BlockingQueue<String> got = new ArrayBlockingQueue<String>(1);
    // The reader starts before tpacall so the reply goes to the handler; the handler's call
    // argument must equal the descriptor tpacall returned.
    con.startReader();
    int cd = con.tpacall(str("cb"), "TOUPPER", 0, new WebtMessageHandler() {
      public void handleMessage(int call, WebtBuffer buffer) { got.add(call + ":" + buffer.getString()); }
      public void handleError(int call, WebtException e) { got.add("error " + e); }
      public void handleFailure(int call, Throwable t) { got.add("failure " + t); }
    });
    assertEquals(cd + ":CB", got.poll(5, TimeUnit.SECONDS));
  }
}
