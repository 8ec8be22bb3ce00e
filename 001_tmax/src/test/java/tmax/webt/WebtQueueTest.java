package tmax.webt;

import static org.junit.Assert.*;

import org.junit.Test;

/** Reliable queue: tpenq then tpdeq, with the pushed reply (no TPRQS) and with TPRQS; tpqstat, tpqsvcstat. */
public class WebtQueueTest extends StandInCase {
  @Test public void enqueueThenDequeueBothWays() throws Exception {
    con.tpenq("RQ2", "TOUPPER", str("via rq"), 0);
    assertEquals("VIA RQ", con.tpdeq("RQ2", null, 0).getString());
    con.tpenq("RQ1", null, str("kept"), WebtAttribute.TPRQS);
    assertEquals(1, con.tpqstat("RQ1", ""));
    assertEquals(1, con.tpqsvcstat("RQ1", "", "", 0));
    assertEquals("kept", con.tpdeq("RQ1", null, WebtAttribute.TPRQS).getString());
  }
}
