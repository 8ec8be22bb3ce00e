package tmax.webt;

import static org.junit.Assert.*;

import org.junit.Test;

import tmax.server.TmaxServer;

/** The server's down warning moves a connection (reader running) to its backup address. */
public class WebtFailoverTest {
  @Test public void downWarningSwitchesToBackup() throws Exception {
    TmaxServer main = new TmaxServer(0).start(), backup = new TmaxServer(0).start();
    WebtConnection con = new WebtConnection("127.0.0.1", main.getPort(), "127.0.0.1", backup.getPort());
    try {
      con.setBlockTimeout(5);
      con.startReader();
      WebtBuffer s = WebtBuffer.createStringBuffer();
      s.setString("one");
      assertEquals("ONE", con.tpcall(s, "TOUPPER", 0).getString());
      assertTrue(con.getConnection().getConnectedAddress().endsWith(":" + main.getPort()));
      main.warnDown();
      Thread.sleep(300);
      s.setString("two");
      assertEquals("TWO", con.tpcall(s, "TOUPPER", 0).getString());
      assertTrue(con.getConnection().getConnectedAddress().endsWith(":" + backup.getPort()));
    } finally {
      con.close();
      main.stop();
      backup.stop();
    }
  }
}
