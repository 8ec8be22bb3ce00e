/*
 * Builds pools through WebtConnectionPool's static calls against a TmaxServer started in each test
 * and stopped in finally, with each test capped at 60 seconds.
 */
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
      // The active count is 1 while the connection is out and drops to 0 once putConnection
      // returns it.
      assertEquals(1, WebtConnectionPool.getWebtConnectionPooInfo("bycode").getActiveConnectionNum());
      WebtConnectionPool.putConnection(con);
      assertEquals(0, WebtConnectionPool.getWebtConnectionPooInfo("bycode").getActiveConnectionNum());
      // After destroy the group is gone, and asking it for a connection fails with tperror 4.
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

  /** A request that joins a running creation run extends it: taking max in a row never times out. */
  @Test(timeout = 60000)
  public void takingMaxConnectionsInARowGrowsThePool() throws Exception {
    TmaxServer server = new TmaxServer(0).start();
    try {
      // Ten rounds of create, take three without returning, then destroy give a stall in pool
      // growth repeated chances to show up before the timeout.
      for (int round = 0; round < 10; round++) {
        WebtConnectionPool.createGroup("idle", "127.0.0.1", server.getPort(), 1, 3, 1, 2);
        for (int i = 0; i < 3; i++)
          WebtConnectionPool.getConnection("idle");
        assertEquals(3, WebtConnectionPool.getWebtConnectionPooInfo("idle").getActiveConnectionNum());
        WebtConnectionPool.destroy();
      }
    } finally {
      server.stop();
    }
  }
}
