/*
 * Checks synchronous tpcall on the StandInCase connection with string, carray and field buffers,
 * plus the errors a call can raise: a failing service yields WebtServiceFailException with its
 * buffer and user code, and an unknown one yields a plain WebtServiceException with TPENOENT.
 */
package tmax.webt;

import static org.junit.Assert.*;

import org.junit.Test;

/** Synchronous calls through WebtRemoteService / WebtConnection against the Tmax stand-in. */
public class WebtCallTest extends StandInCase {
  @Test public void stringCarrayAndFieldBuffers() throws Exception {
    WebtRemoteService svc = new WebtRemoteService("TOUPPER", con);
    WebtBuffer s = svc.createStringBuffer();
    s.setString("hello webt");
    assertEquals("HELLO WEBT", svc.tpcall(s).getString());

    WebtBuffer c = svc.createCarrayBuffer();
    c.setBytes(new byte[] {'a', 0, 'b', 1});
    // The zero byte and the byte 1 come back unchanged in place, so a carray is carried by its
    // length and not cut at a NUL.
    assertArrayEquals(new byte[] {'A', 0, 'B', 1}, con.tpcall(c, "TOUPPER", 0).getBytes());

    WebtBuffer f = svc.createFieldBuffer();
    // createField starts a field and getField appends further occurrences, so NAME holds kim at
    // index 0 and lee at index 1, and COUNT holds 7 then -3.
    f.createField("NAME").add("kim");
    f.getField("NAME").add("lee");
    f.createField("COUNT").add(7);
    f.getField("COUNT").add(-3);
    f.createField("AMOUNT").add(12.5d);
    f.createField("DATA").add(new byte[] {1, 2, 3}, 0, 3);
    WebtBuffer r = new WebtRemoteService("ECHO", con).tpcall(f);
    assertEquals("kim", r.getField("NAME").get(0).stringValue());
    assertEquals("lee", r.getField("NAME").get(1).stringValue());
    assertEquals(-3, r.getField("COUNT").get(1).intValue());
    assertEquals(12.5d, r.getField("AMOUNT").get(0).doubleValue(), 0);
    assertArrayEquals(new byte[] {1, 2, 3}, r.getField("DATA").get(0).bytesValue());
    // Sending the same field buffer to TOUPPER upper-cases its string occurrences: lee comes back
    // as LEE.
    assertEquals("LEE", svc.tpcall(f).getField("NAME").get(1).stringValue());
  }

  @Test public void serviceFailureCarriesBufferAndUserCode() throws Exception {
    try {
      new WebtRemoteService("FAIL", con).tpcall(str("42"));
      fail();
    } catch (WebtServiceFailException e) {
      assertEquals(WebtException.TPESVCFAIL, e.getTPError());
      // The string "42" sent to FAIL comes back both as the user code 42 and in the receive
      // buffer.
      assertEquals(42, e.getUrcode());
      assertEquals("42", e.getReceiveBuffer().getString());
    }
  }

  @Test public void unknownServiceIsNoEntry() throws Exception {
    try {
      new WebtRemoteService("NOSUCH", con).tpcall(str("x"));
      fail();
    } catch (WebtServiceException e) {
      assertFalse(e instanceof WebtServiceFailException);
      assertEquals(WebtException.TPENOENT, e.getTPError());
    }
  }

  /**
   * The same buffer goes first to TOUPPER and then to the shorter name ECHO; an unchanged "def"
   * shows the second call reached ECHO.
   */
  @Test public void reusedBufferSendsShorterNameWhole() throws Exception {
    WebtBuffer s = str("abc");
    assertEquals("ABC", con.tpcall(s, "TOUPPER", 0).getString());
    s.setString("def");
    assertEquals("def", con.tpcall(s, "ECHO", 0).getString());
  }
}
