/*
 * With useGID on, GID.main sets the thread's trace id, and increaseSeqNumber bumps its trailing
 * number. The finally block clears the id and the flag so later tests start with no trace id.
 */
package jeus.util.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GIDTest {
  @Test
  public void mainSetsTheTraceIdOfTheThread() {
    GID.useGID = true;
    try {
      GID.main(new String[0]);
      // 28 and 48 as two big-endian ints, then the sequence number
      assertEquals("0x0000001c00000030-0", GID.getCurrentGIDString());
      GID.increaseSeqNumber();
      assertEquals("0x0000001c00000030-1", GID.getCurrentGIDString());
      assertEquals(12, GID.getCurrentGIDBytes().length);
    } finally {
      GID.setCurrentGID((GID) null);
      GID.useGID = false;
    }
    assertNull(GID.getCurrentGID());
  }
}
