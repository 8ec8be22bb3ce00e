package tmax.webt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import tmax.server.TmaxServer;

/** Pools made by code: createGroup, getConnection/putConnection, destroy. */
public class WebtConnectionPoolTest {
  @Test(timeout = 60000)
  public void groupByCode() throws Exception {
    TmaxServer server = new TmaxServer(0).start();
    try {
      WebtConnectionPool.createGroup("bycode", "127.0.0.1", server.getPort(), 1, 2, 1);
      WebtConnection con = WebtConnectionPool.getConnection("bycode");
      assertEquals("CODE", StandInCase.upper(con, "code"));
      assertEquals(1, WebtConnectionPool.getWebtConnectionPooInfo("bycode").getActiveConnectionNum());
      WebtConnectionPool.putConnection(con);
      assertEquals(0, WebtConnectionPool.getWebtConnectionPooInfo("bycode").getActiveConnectionNum());
      WebtConnectionPool.destroy();
      assertNull(WebtConnectionPool.getGroup("bycode"));
      try {
        WebtConnectionPool.getConnection("bycode");
        fail();
      } catch (WebtServiceException e) {
        assertEquals(4, e.getTPError());
      }
    } finally {
      server.stop();
    }
  }
}
