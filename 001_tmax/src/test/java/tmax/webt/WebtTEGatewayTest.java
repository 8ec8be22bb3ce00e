/*
 * Sends a string buffer to a TE product function and reads the reply by dialogue. The header is
 * filled by hand: message type 52, a service name built from the product id and "FUNC", and a svci
 * cd built from user id 3 and 1. The reply's svci cd must carry the same dialogue id.
 */
package tmax.webt;

import static org.junit.Assert.*;

import org.junit.Test;

import tmax.webt.io.WebtHeader;
import tmax.webt.te.TEDialogue;
import tmax.webt.te.TEUtil;

/** TE gateway: product id from the start reply, teSend to a product function, teReceive by dialogue id. */
public class WebtTEGatewayTest extends StandInCase {
  @Test public void sendAndReceiveOnADialogue() throws Exception {
    Integer prod = con.getTEProductId("TE1");
    // "TE1" maps to product 0, and an unknown name gives null rather than throwing.
    assertEquals(Integer.valueOf(0), prod);
    assertNull(con.getTEProductId("NONE"));
    TEDialogue dial = new TEDialogue();
    dial.userId = 3;
    WebtBuffer b = str("to topend");
    WebtHeader h = b.getHeader();
    h.setMessageType(52);
    h.setSvciName(TEUtil.makeServiceName(prod, "FUNC".getBytes()));
    h.setSvciCd(TEUtil.makeDIDFUNCQ(dial.userId, 1));
    con.teSend(b, null);
    WebtBuffer r = con.teReceive(dial, null);
    assertEquals("TO TOPEND", r.getString());
    assertEquals(dial.userId, TEUtil.getDIDFromDIDFUNCQ(r.getHeader().getSvciCd()));
  }
}
