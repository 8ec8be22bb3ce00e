package tmax.webt.net;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tmax.server.PipeListener;
import tmax.server.TmaxServer;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtConnection;
import tmax.webt.WebtRemoteService;

/** Pipe transport (port -1): calls through the native webt stand-in to the stand-in's local path. */
public class PipeTransportTest {
  @Rule public TemporaryFolder dir = new TemporaryFolder();
  TmaxServer server;
  PipeListener pipe;

  @Before public void up() throws Exception {
    server = new TmaxServer(0).start();
    pipe = new PipeListener(server, dir.getRoot().toPath().resolve("webt.pipe"));
    // the pipe directory is TMAXDIR's value, read once by PipeSocket; set in-process here
    PipeSocket.TMAX_PIPE_PATH = dir.getRoot().getPath();
  }

  @After public void down() {
    pipe.close();
    server.stop();
  }

  @Test public void callGoesThroughThePipe() throws Exception {
    WebtConnection con = new WebtConnection("webt.pipe", -1);
    try {
      WebtRemoteService svc = new WebtRemoteService("TOUPPER", con);
      WebtBuffer s = svc.createStringBuffer();
      s.setString("through the pipe");
      assertEquals("THROUGH THE PIPE", svc.tpcall(s).getString());
    } finally {
      con.close();
    }
  }

  /** The reader waits in PipeSelector.select(); close() stops it by interrupt and must return. */
  @Test(timeout = 10000) public void closeStopsTheReader() throws Exception {
    WebtConnection con = new WebtConnection("webt.pipe", -1);
    con.startReader();
    WebtBuffer s = WebtBuffer.createStringBuffer();
    s.setString("abc");
    assertEquals("ABC", con.tpgetrply(con.tpacall(s, "TOUPPER", 0), 0).getString());
    con.close();
  }
}
