/*
 * Checks that XidMapper keeps its links between external and Tmax xids in a log file under the
 * given directory. Two xids are linked and one link is removed. A second mapper opened on the same
 * directory then recovers only the still-linked xid, and new gtids continue after it. Once every
 * link is removed, a fresh mapper recovers nothing.
 */
package tmax.webt.jeus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import javax.transaction.xa.Xid;

import org.junit.Test;

public class XidMapperTest {
  /**
   * Builds a fresh xid with format 7 from two small numbers; the test compares these fresh objects
   * with recovered ones, so it relies on ExternalXid comparing by content.
   */
  private static ExternalXid xid(int gtrid, int bqual) {
    return new ExternalXid(7, new ByteArray(new byte[] {1, 2, (byte) gtrid}), new ByteArray(new byte[] {(byte) bqual}));
  }

  @Test
  public void fileRecordsClearsAndRecoversMappings() throws Exception {
    File dir = Files.createTempDirectory("xidmap").toFile();
    XidMapper mapper = new XidMapper(dir.getPath(), "webt", null);
    TmaxXid done = mapper.acquireTmaxXid(xid(1, 1), 0);
    // Acquired right after the first one, so its gtid is one higher, as the last assertion checks.
    TmaxXid inDoubt = mapper.acquireTmaxXid(xid(2, 1), 0);
    // Once its link is removed, this xid counts as finished and is no longer recovered.
    mapper.removeLink(xid(1, 1));

    File file = new File(dir, "webt.lfs");
    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
      // The first two ints form a fixed header; their values are only compared here.
      assertEquals(0x76079759, in.readInt());
      assertEquals(0x00050001, in.readInt());
    }

    XidMapper reopened = new XidMapper(dir.getPath(), "webt", null);
    assertArrayEquals(new Xid[] {xid(2, 1)}, reopened.getExternalXidList());
    assertEquals(inDoubt, reopened.getTmaxXid(xid(2, 1)));
    // new global transactions continue after the highest recovered gtid
    assertEquals(inDoubt.getGTIDValue() + 1, reopened.acquireTmaxXid(xid(3, 1), 0).getGTIDValue());
    reopened.removeLink(xid(2, 1));
    reopened.removeLink(xid(3, 1));
    // With both remaining links removed, reopening the directory recovers an empty list.
    assertEquals(0, new XidMapper(dir.getPath(), "webt", null).getExternalXidList().length);
    assertEquals(done.getGTIDValue() + 1, inDoubt.getGTIDValue());
  }
}
