/*
 * Checks pieces of the client core one at a time with no server: FDL key loading from a file, long
 * values in a field buffer, the byte count of serialized string and control buffers, NUL handling
 * in a string buffer, and the timeout error of a GQ2 sync queue. Each test builds only the object
 * it checks, and the FDL test writes its file into a per-test temporary folder.
 */
package tmax.webt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tmax.webt.io.GQ2Exception;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtFieldBuffer;
import tmax.webt.io.WebtStringBuffer;
import tmax.webt.io.queue.GQ2SyncQueue;

/** Rules the client core's jobs rest on, each of which once gave a wrong result. */
public class WebtCoreFaultsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void fdlTypeIsTopSixBitsOfKey() throws Exception {
    // A 12-byte file header is followed by one 52-byte entry, holding the name from its start and
    // the key at entry offset 48.
    ByteBuffer b = ByteBuffer.allocate(12 + 52);
    b.put(new byte[] {0, 0, 0x22, (byte) 0xb8}).putInt(1).putInt(1);
    // Jumping the position leaves the rest of the name area zero, so NAME is NUL-padded.
    b.put("NAME".getBytes()).position(12 + 48);
    // The key is built from type 7 and number 5, and getType must give back the 7.
    b.putInt(WebtFDLKeyTable.makeFDLKey(7, 5));
    File fdl = tmp.newFile("t.fdl");
    Files.write(fdl.toPath(), b.array());
    WebtFDLKeyTable table = new WebtFDLKeyTable();
    table.loadFDLKeys(fdl.getAbsolutePath());
    assertEquals(7, table.getType("NAME"));
  }

  @Test
  public void aLongFieldGivesBackALongBeyondTheIntRange() throws Exception {
    WebtField field = new WebtFieldBuffer().createField(WebtFDLKeyTable.makeFDLKey(4, 7));
    // 5000000000 is above Integer.MAX_VALUE (2147483647), so any trip through an int would change
    // it.
    field.add(5000000000L);
    assertEquals(5000000000L, field.get(0).longValue());
  }

  @Test
  public void stringAndControlBuffersWriteTheLengthTheyDeclareAndAStringEndsAtItsNul() throws Exception {
    // Checked first empty, then as a control buffer made with 9 that holds "abc".
    writesTheLengthItDeclares(new WebtStringBuffer());
    WebtControlBuffer control = new WebtControlBuffer(9);
    control.setString("abc");
    writesTheLengthItDeclares(control);
    WebtStringBuffer nul = new WebtStringBuffer();
    // The string ends at the zero byte, so the trailing c is not part of it.
    nul.setBytes(new byte[] {'a', 'b', 0, 'c'}, false);
    assertEquals("ab", nul.getString());
  }

  private static void writesTheLengthItDeclares(WebtBuffer buffer) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    buffer.serialize(new DataOutputStream(bytes));
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    buffer.getHeader().serialize(new DataOutputStream(head));
    // The serialized size must be exactly the header's own bytes plus the data length the header
    // declares.
    assertEquals(head.size() + buffer.getHeader().getSvciLen(), bytes.size());
  }

  @Test
  public void gq2WaitTimesOutWithGq2Code() {
    try {
      // get(20) on a new, empty queue must time out with GQ2ETIME, and the message must also name
      // the tperrno.
      new GQ2SyncQueue().get(20);
      fail();
    } catch (GQ2Exception e) {
      assertEquals(GQ2Exception.GQ2ETIME, e.getGQ2Error());
      assertTrue(e.getMessage(), e.getMessage().contains("tperrno(11:TPESVCFAIL)"));
    }
  }

}
