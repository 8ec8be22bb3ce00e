package tmax.webt;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import tmax.server.TmaxServer;

/** Set-up shared by the tests that call the Tmax stand-in: one server per class, one connection per test. */
public abstract class StandInCase {
  static TmaxServer server;
  WebtConnection con;

  @BeforeClass public static void up() throws Exception { server = new TmaxServer(0).start(); }

  @AfterClass public static void down() { server.stop(); }

  @Before public void open() throws Exception {
    con = new WebtConnection("127.0.0.1", server.getPort());
    con.setBlockTimeout(5);
  }

  @After public void close() throws Exception { con.close(); }

  static WebtBuffer str(String s) {
    WebtBuffer b = WebtBuffer.createStringBuffer();
    b.setString(s);
    return b;
  }
}
