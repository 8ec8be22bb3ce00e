/*
 * Loads field tables from text files into a TuxedoLocalDomain and round-trips field buffers
 * through TuxOutputStream and TuxInputStream. The first test reads the bundled sample.fml and
 * looks fields up by name. The second writes a temporary table with field number 5000. It then
 * rewrites that table with an unreadable number and expects the reload to throw.
 */
package tmax.jtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import tmax.jtc.io.Tux;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxFieldBuffer;
import tmax.jtc.io.TuxInputStream;
import tmax.jtc.io.TuxOutputStream;
import tmax.jtc.util.TuxFieldTable;

public class TuxedoLocalDomainTest {

  @Test
  public void sixteenBitTableFileGivesSixteenBitIdsAndFieldsRoundTripByName() throws Exception {
    String path = new File(getClass().getResource("util/sample.fml").toURI()).getPath();
    TuxedoLocalDomain local = new TuxedoLocalDomain("L16", -1, -1, -1, -1, 1, "", -1, 0, 0, Integer.MAX_VALUE);
    // This test reads the file with false as the second argument, the same call the sixteen-bit
    // case below uses.
    local.setFMLTableFromFile(path, false);
    TuxFieldTable table = local.getFMLTable();
    assertEquals(5, table.getVersion());
    // The expected id is a fixed high part plus the field number 101 listed in sample.fml.
    assertEquals(0xa000 + 101, table.getFieldId("NAME"));

    TuxBuffer buf = new TuxFieldBuffer(table);
    buf.getHeader().setMessageType(Tux.TPCALL);
    buf.setServiceName("SVC");
    buf.createField("NAME").add("kim");
    buf.createField("AGE").add(Integer.valueOf(42));
    TuxBuffer got = roundTrip(buf, table);
    assertEquals("kim", got.getField("NAME").get().stringValue());
    assertEquals(42, got.getField("AGE").get().intValue());
  }

  @Test
  public void sixteenBitNumbersFromFourThousandAreFieldsAndAMistypedNumberReachesTheCaller() throws Exception {
    File fml = File.createTempFile("big", ".fml");
    fml.deleteOnExit();
    Files.writeString(fml.toPath(), "BIG\t5000\tstring\n");
    TuxedoLocalDomain local = new TuxedoLocalDomain("L16", -1, -1, -1, -1, 1, "", -1, 0, 0, Integer.MAX_VALUE);
    local.setFMLTableFromFile(fml.getPath(), false);
    TuxBuffer buf = new TuxFieldBuffer(local.getFMLTable());
    buf.getHeader().setMessageType(Tux.TPCALL);
    buf.setServiceName("SVC");
    buf.createField("BIG").add("x");
    // The field survives the write and read even though its number is 5000.
    assertEquals("x", roundTrip(buf, local.getFMLTable()).getField("BIG").get().stringValue());

    Files.writeString(fml.toPath(), "NAME\t1x\tstring\n"); // the host keeps running
    // The NumberFormatException from reading "1x" comes out of setFMLTableFromFile itself rather
    // than being caught there.
    assertThrows(NumberFormatException.class, () -> local.setFMLTableFromFile(fml.getPath(), false));
  }

  /**
   * Writes the buffer's frame into memory, then reads it back as a new buffer. The read buffer
   * gets the table attached so that getField can resolve names.
   */
  private static TuxBuffer roundTrip(TuxBuffer buf, TuxFieldTable table) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new TuxOutputStream("L16", bytes, 0, false, 0, 0, Integer.MAX_VALUE).writeBuffer(buf);
    TuxBuffer got = new TuxInputStream("L16", new ByteArrayInputStream(bytes.toByteArray()), 0, 0, Integer.MAX_VALUE).read();
    got.setFieldTable(table);
    return got;
  }
}
