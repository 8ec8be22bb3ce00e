package tmax.jtc.remotexidmapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import tmax.webt.jeus.TuxedoXid;

public class RemoteXidMapperTest {
  @Test
  public void decisionsSurviveAReopenThroughTheSharedStorage() throws Exception {
    File dir = Files.createTempDirectory("jtcmap").toFile();
    System.setProperty("tmax.jtc.mapper.dir", dir.getPath());
    System.setProperty("tmax.jtc.mapper.file", "jtc");
    try {
      RemoteXidMapper mapper = new RemoteXidMapper("domA", "in");
      mapper.put(new TuxedoXid(1, 11, 0), 0, 8);
      mapper.put(new TuxedoXid(1, 12, 0), 3, 12);
      mapper.remove(new TuxedoXid(1, 11, 0));
      assertTrue(new File(dir, "jtcdomA.in.lfs").exists());

      RemoteXidMapper reopened = new RemoteXidMapper("domA", "in");
      assertEquals(1, reopened.size());
      assertFalse(reopened.containsKey(new TuxedoXid(1, 11, 0)));
      assertEquals(3, reopened.get(new TuxedoXid(1, 12, 0)));
    } finally {
      System.clearProperty("tmax.jtc.mapper.dir");
      System.clearProperty("tmax.jtc.mapper.file");
    }
  }
}
