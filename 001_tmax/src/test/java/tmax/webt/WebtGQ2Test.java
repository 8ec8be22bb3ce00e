/*
 * Runs the GQ2 key-store calls of WebtRemoteService over StandInCase's connection after switching
 * it to the extendedV4 header. The first test walks one key through create, set, get, children,
 * lock, unlock and destroy. Watcher callbacks and a second client's lock result all land in one
 * BlockingQueue, so their order can be checked with timed polls. The second test stores a field
 * buffer and UTF-8 strings, one of them under a non-ASCII key. It then checks that three failing
 * calls raise GQ2Exception with the expected codes.
 */
package tmax.webt;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import tmax.webt.io.GQ2Exception;

/** GQ2 key store over an extended header: create, set, get, children, lock (with a waiter), watch event, delete. */
public class WebtGQ2Test extends StandInCase {
  @Test public void keyStoreRoundTripWithWatch() throws Exception {
    BlockingQueue<String> events = new LinkedBlockingQueue<>();
    // The header type is set before the service is created and before any GQ2 call is made over
    // this connection.
    con.setHeaderType("extendedV4");
    WebtRemoteService gq = new WebtRemoteService("GQ2", con);
    WebtGQ2Attribute none = new WebtGQ2Attribute();
    gq.gq2Create("/app", none, null);
    // The mask ORs the create-child and delete-child events. The callback records "path:event", so
    // creating /app/a should put "/app:" plus the create constant in the queue.
    gq.gq2SetWatcher("/app", new WebtGQ2Attribute(WebtGQ2Attribute.GQ2_EVENT_CREATE_CHILD
        | WebtGQ2Attribute.GQ2_EVENT_DELETE_CHILD), (path, event) -> events.add(path + ":" + event));
    gq.gq2Create("/app/a", none, null);
    // poll returns null once its 5 seconds run out, so a missing event fails the assertion instead
    // of hanging the test.
    assertEquals("/app:" + WebtGQ2Attribute.GQ2_EVENT_CREATE_CHILD, events.poll(5, TimeUnit.SECONDS));
    gq.gq2Set("/app/a", str("value a"), none);
    assertEquals("value a", gq.gq2Get("/app/a", none).getString());
    assertEquals(1, gq.gq2IsExist("/app/a", none));
    GQ2KeyList[] kids = gq.gq2GetChildren("/app", none);
    assertEquals(1, kids.length);
    assertEquals("/app/a", kids[0].getKey());
    // The first client holds the lock from here, so the second client's gq2Lock below has to wait
    // for it.
    gq.gq2Lock("/app/a", 1000, none);
    // a second client waits for the lock until the holder unlocks
    WebtConnection con2 = new WebtConnection("127.0.0.1", server.getPort());
    con2.setHeaderType("extendedV4");
    WebtRemoteService gq2 = new WebtRemoteService("GQ2", con2);
    // The waiter adds "locked" on success or the exception text on failure, so either outcome
    // shows up in the same queue.
    Thread waiter = new Thread(() -> {
      try { gq2.gq2Lock("/app/a", 5000, none); events.add("locked"); } catch (Exception e) { events.add("" + e); }
    });
    waiter.start();
    Thread.sleep(200);
    // An empty queue after 200 ms shows that the waiter is still blocked on the lock rather than
    // already failed.
    assertTrue(events.isEmpty());
    gq.gq2Unlock("/app/a", none);
    assertEquals("locked", events.poll(5, TimeUnit.SECONDS));
    gq2.gq2Unlock("/app/a", none);
    con2.close();
    gq.gq2Destroy("/app/a", none);
    // Destroying the child fires the delete-child event on /app, the second event the watcher
    // asked for.
    assertEquals("/app:" + WebtGQ2Attribute.GQ2_EVENT_DELETE_CHILD, events.poll(5, TimeUnit.SECONDS));
    assertEquals(0, gq.gq2IsExist("/app/a", none));
  }

  @Test public void fieldAndNonAsciiValuesAndErrorCodes() throws Exception {
    con.setHeaderType("extendedV4");
    WebtRemoteService gq = new WebtRemoteService("GQ2", con);
    WebtGQ2Attribute none = new WebtGQ2Attribute();
    WebtBuffer f = gq.createFieldBuffer();
    // NAME gets two occurrences, "kim" then "lee", so get(1) on the read-back buffer must give
    // "lee".
    f.createField("NAME").add("kim");
    f.getField("NAME").add("lee");
    f.createField("COUNT").add(7);
    WebtBuffer s = WebtBuffer.createStringBuffer();
    s.setString("größe €5", "UTF-8");
    gq.gq2Create("/fb", none, null);
    gq.gq2Create("/s", none, null);
    gq.gq2Set("/fb", f, none);
    gq.gq2Set("/s", s, none);
    gq.gq2Create("/straße", none, null); // the key is sized by its bytes
    gq.gq2Set("/straße", s, none);
    assertEquals("größe €5", gq.gq2Get("/straße", none).getString("UTF-8"));
    WebtBuffer r = gq.gq2Get("/fb", none);
    assertEquals("lee", r.getField("NAME").get(1).stringValue());
    assertEquals(7, r.getField("COUNT").get(0).intValue());
    assertEquals("größe €5", gq.gq2Get("/s", none).getString("UTF-8"));
    assertGQ2Error(GQ2Exception.GQ2ENOKEY, () -> gq.gq2Get("/none", none));
    assertGQ2Error(GQ2Exception.GQ2EDUPKEY, () -> gq.gq2Create("/s", none, null));
    assertGQ2Error(GQ2Exception.GQ2ENODATA, () -> gq.gq2Dequeue("/s", none));
  }

  private static void assertGQ2Error(int code, ThrowingRunnable call) {
    // assertThrows returns the thrown GQ2Exception, and its getGQ2Error code is compared with the
    // expected constant.
    assertEquals(code, assertThrows(GQ2Exception.class, call).getGQ2Error());
  }
}
