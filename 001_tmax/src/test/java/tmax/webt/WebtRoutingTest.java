/*
 * Checks routing calls over StandInCase's connection, where TOUPPER is run by group 1 only. It
 * covers group lists by service and by node, sync and async calls to a group, and a call to group
 * 7 that fails with TPENOENT. It also calls one server process picked from tpgetsprlist.
 */
package tmax.webt;

import static org.junit.Assert.*;

import org.junit.Test;

/** Server-group and server-process routing: svg list, calls to a group, process list, call to a process. */
public class WebtRoutingTest extends StandInCase {
  @Test public void callsByGroupAndProcess() throws Exception {
    int[] svgs = con.tpgetsvglist("TOUPPER", 0);
    assertArrayEquals(new int[] {1}, svgs);
    assertArrayEquals(svgs, con.tpgetsvglist("node1", "TOUPPER", 0));
    assertEquals(0, con.tpgetsvglist("NOSUCH", 0).length);
    assertEquals("SVG", con.tpcallsvg(svgs[0], "TOUPPER", str("svg"), 0).getString());
    assertEquals("NODE", con.tpcallsvg("node1", "TOUPPER", str("node"), 0).getString());
    try {
      con.tpcallsvg(7, "TOUPPER", str("x"), 0);
      fail("group 7 runs no service");
    } catch (WebtServiceException e) {
      assertEquals(WebtException.TPENOENT, e.getTPError());
    }
    int cd = con.tpacallsvg(svgs[0], "TOUPPER", str("async"), 0);
    assertEquals("ASYNC", con.tpgetrply(cd, 0).getString());

    WebtRemoteService svc = new WebtRemoteService("TOUPPER", con);
    // spr has two slots. After tpgetsprlist returns 1, spr[0] holds the group number and spr[1] is
    // passed to tpspracall as the process.
    int[] spr = new int[2];
    assertEquals(1, svc.tpgetsprlist(svgs[0], spr, null));
    assertEquals(svgs[0], spr[0]);
    cd = svc.tpspracall(spr[1], str("spr"), null);
    assertEquals("SPR", con.tpgetrply(cd, 0).getString());
  }
}
