package tmax.webt;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import tmax.server.TmaxServer;

/** Set-up shared by the tests that call the Tmax stand-in: one server per class, one connection per test. */
public abstract class StandInCase {
  protected static TmaxServer server;
  protected WebtConnection con;

  @BeforeClass public static void up() throws Exception { server = new TmaxServer(0).start(); }

  @AfterClass public static void down() { server.stop(); }

  @Before public void open() throws Exception {
    con = new WebtConnection("127.0.0.1", server.getPort());
    con.setBlockTimeout(5);
  }

  @After public void close() throws Exception { con.close(); }

  public static WebtBuffer str(String s) {
    WebtBuffer b = WebtBuffer.createStringBuffer();
    b.setString(s);
    return b;
  }

  /** Calls TOUPPER with a string buffer through WebtRemoteService. */
  public static String upper(WebtConnection con, String s) throws Exception {
    return new WebtRemoteService("TOUPPER", con).tpcall(str(s)).getString();
  }
}
