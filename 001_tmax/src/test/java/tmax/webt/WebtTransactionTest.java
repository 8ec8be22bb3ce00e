package tmax.webt;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import tmax.server.TmaxServer;
import tmax.webt.transaction.TransactionResult;

/** Local transactions (WebtTransaction) against the Tmax stand-in. */
public class WebtTransactionTest {
  static TmaxServer server;
  WebtConnection con;

  @BeforeClass public static void up() throws Exception { server = new TmaxServer(0).start(); }

  @AfterClass public static void down() { server.stop(); }

  @Before public void open() throws Exception { con = new WebtConnection("127.0.0.1", server.getPort()); }

  @After public void close() throws Exception { con.close(); }

  static WebtBuffer str(String s) {
    WebtBuffer b = WebtBuffer.createStringBuffer();
    b.setString(s);
    return b;
  }

  @Test public void commitAndRollback() throws Exception {
    WebtTransaction tx = new WebtTransaction(con);
    tx.begin();
    assertEquals("A", con.tpcall(str("a"), "TOUPPER", 0).getString());
    assertEquals(TransactionResult.TX_OK, tx.commit());
    tx.begin();
    assertEquals("B", con.tpcall(str("b"), "TOUPPER", 0).getString());
    assertEquals(TransactionResult.TX_OK, tx.rollback());
  }

  @Test public void serverResultCodeReachesCommit() throws Exception {
    WebtTransaction tx = new WebtTransaction(con);
    tx.begin();
    try {
      con.tpcall(str("3"), "FAIL", 0);
      fail();
    } catch (WebtServiceFailException e) {
      assertEquals(3, e.getUrcode());
    }
    assertEquals(TransactionResult.TX_ROLLBACK, tx.commit());
  }
}
