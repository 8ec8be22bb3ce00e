package tmax.webt;

import static org.junit.Assert.*;

import org.junit.Test;

import tmax.server.TmaxServer;

/** Reliable queue: tpenq then tpdeq, with the pushed reply (no TPRQS) and with TPRQS; tpqstat, tpqsvcstat. */
public class WebtQueueTest {
  @Test public void enqueueThenDequeueBothWays() throws Exception {
    TmaxServer server = new TmaxServer(0).start();
    WebtConnection con = new WebtConnection("127.0.0.1", server.getPort());
    try {
      con.setBlockTimeout(5);
      WebtBuffer s = WebtBuffer.createStringBuffer();
      s.setString("via rq");
      con.tpenq("RQ2", "TOUPPER", s, 0);
      assertEquals("VIA RQ", con.tpdeq("RQ2", null, 0).getString());
      WebtBuffer k = WebtBuffer.createStringBuffer();
      k.setString("kept");
      con.tpenq("RQ1", null, k, WebtAttribute.TPRQS);
      assertEquals(1, con.tpqstat("RQ1", ""));
      assertEquals(1, con.tpqsvcstat("RQ1", "", "", 0));
      assertEquals("kept", con.tpdeq("RQ1", null, WebtAttribute.TPRQS).getString());
    } finally {
      con.close();
      server.stop();
    }
  }
}
