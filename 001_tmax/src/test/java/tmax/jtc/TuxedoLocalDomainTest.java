package tmax.jtc;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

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
    local.setFMLTableFromFile(path, false);
    TuxFieldTable table = local.getFMLTable();
    assertEquals(5, table.getVersion());
    assertEquals(0xa000 + 101, table.getFieldId("NAME"));

    TuxBuffer buf = new TuxFieldBuffer(table);
    buf.getHeader().setMessageType(Tux.TPCALL);
    buf.setServiceName("SVC");
    buf.createField("NAME").add("kim");
    buf.createField("AGE").add(Integer.valueOf(42));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new TuxOutputStream("L16", bytes, 0, false, 0, 0, Integer.MAX_VALUE).writeBuffer(buf);
    TuxBuffer got = new TuxInputStream("L16", new ByteArrayInputStream(bytes.toByteArray()), 0, 0, Integer.MAX_VALUE).read();
    got.setFieldTable(table);
    assertEquals("kim", got.getField("NAME").get().stringValue());
    assertEquals(42, got.getField("AGE").get().intValue());
  }
}
