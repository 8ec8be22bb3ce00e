/*
 * Drives events through a second connection, a WebtEventConnection whose mask and handler receive
 * posted, broadcast, notify and send-to-client messages. The per-test plain connection from
 * StandInCase reads unsolicited messages with tpgetunsol and answers one with tpsendtospr. Events
 * land in a queue that the test polls with a five-second limit; at the end the queue must be
 * empty, so no extra event reached either handler, including from the POST made after
 * unsubscribing.
 */
package tmax.webt;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Events through WebtEventConnection (mask + handler), tpgetunsol and tpsendtospr on a plain connection. */
public class WebtEventTest extends StandInCase {
  /**
   * trim drops leading and trailing characters up to space, NUL included, so buffers padded with
   * zeros compare by their text.
   */
  static String text(WebtBuffer b) { return new String(b.getBytes()).trim(); }

  @Test public void eventsReachHandlerAndUnsolicitedReads() throws Exception {
    WebtEventConnection ev = new WebtEventConnection("127.0.0.1", server.getPort());
    BlockingQueue<String> got = new LinkedBlockingQueue<>();
    try {
      ev.setBlockTimeout(5);
      // The mask lets through all four event kinds the test triggers below.
      ev.setEventMask(WebtEventMask.EVENT_POST | WebtEventMask.EVENT_BROADCAST | WebtEventMask.EVENT_NOTIFY
          | WebtEventMask.EVENT_SENDTOCLI);
      ev.setEventHandler(new WebtEventHandler() {
        public void handleEvent(int type, WebtBuffer buf, int len, int flags) { got.add(type + ":" + text(buf)); }
        public void handleError(WebtException e) { got.add("error " + e); }
      });
      // Subscribing to EV1 lets the POST below reach this connection; POST's user return code is 1
      // while subscribed and 0 after tpunsubscribe.
      ev.tpsubscribe("EV1");
      assertEquals(1, ev.tpcall(str("EV1 posted"), "POST", 0).getUserReturnCode());
      // The handler sees the text after the event name: "EV1 posted" arrives as "posted".
      assertEquals("12:posted", got.poll(5, TimeUnit.SECONDS));
      ev.tpcall(str("to all"), "BROADCAST", 0);
      assertEquals("13:to all", got.poll(5, TimeUnit.SECONDS));
      ev.tpcall(str("noted"), "NOTIFY", 0);
      assertEquals("14:noted", got.poll(5, TimeUnit.SECONDS));
      // Replacing the handler with a WebtEvent registered for 2 routes the SENDTOCLI message to it
      // instead of to the first handler.
      ev.setEventHandler(new WebtEvent() {
        public void handleEvent(WebtBuffer buf, int len, int flags) { got.add("ev:" + text(buf)); }
        public void handleError(WebtException e) { got.add("error " + e); }
      }, 2);
      ev.tpcall(str("to me"), "SENDTOCLI", 0);
      assertEquals("ev:to me", got.poll(5, TimeUnit.SECONDS));
      assertEquals(1, server.notifyAcks());
      ev.tpunsubscribe("EV1");
      assertEquals(0, ev.tpcall(str("EV1 unheard"), "POST", 0).getUserReturnCode());

      // the plain connection reads the broadcast it was sent with tpgetunsol
      WebtUnsolMessageHandler h = new WebtUnsolMessageHandler();
      // The broadcast also reached the plain connection, which reads it here with a 5000 wait.
      assertEquals("to all", text(con.tpgetunsol(h, 5000, null)));
      assertEquals(WebtEventMask.EVENT_BROADCAST, h.getEventType());
      // ASKCLI asks the caller (53); the tpsendtospr answer comes back as a send-to-client message
      assertEquals("q", con.tpcall(str("q"), "ASKCLI", 0).getString());
      assertEquals("q", text(con.tpgetunsol(h, 5000, null)));
      assertEquals(32, h.getEventType());
      // The answer goes back through the handler that read the question and returns upper-cased.
      con.tpsendtospr(str("answer"), h, null);
      assertEquals("ANSWER", text(con.tpgetunsol(h, 5000, null)));
      assertTrue(got.isEmpty());
    } finally {
      ev.close();
    }
  }
}
