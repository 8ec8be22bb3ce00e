/*
 * Tests a Jolt session pool built from a pool group. The class setup starts a Tmax server with
 * port argument 0, writes a temporary properties file that names the group joltpool at the port
 * the server reports, loads the group from that file and fetches its pool, which all tests share.
 * The tests call ECHO and FAIL through the pool, with and without a transaction, and check the
 * typed reply values, the pool settings, the return codes of commit and rollback, and the error
 * that a failing service carries.
 */
package tmax.bea.jolt.pool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tmax.bea.jolt.pool.servlet.ServletSessionPool;
import tmax.server.TmaxServer;
import tmax.webt.util.WebtProperties;

/** Session pool job: a pool group from a webt.properties file, against the Tmax stand-in. */
public class SessionPoolTest {

  private static TmaxServer server;
  private static SessionPool pool;

  @BeforeClass
  public static void open() throws Exception {
    WebtProperties.initProperties(); // the classpath webt.properties (FDL table) first
    server = new TmaxServer(0).start();
    File file = File.createTempFile("webt", ".properties");
    file.deleteOnExit();
    try (PrintWriter w = new PrintWriter(file)) {
      w.println("connectionPool.groups=joltpool");
      w.println("connectionPool.joltpool.hostAddr=127.0.0.1");
      w.println("connectionPool.joltpool.hostPort=" + server.getPort());
      w.println("connectionPool.joltpool.initCapacity=1");
      w.println("connectionPool.joltpool.maxCapacity=3");
    }
    // The webt.properties system property points at the temporary file only while addGroup runs.
    // It is then restored, or cleared if it was unset, so the rest of the JVM keeps its old
    // setting.
    String old = System.getProperty("webt.properties");
    System.setProperty("webt.properties", file.getPath());
    try {
      WebtProperties.addGroup(new String[] {"joltpool"}, 10000);
    } finally {
      if (old == null) System.clearProperty("webt.properties"); else System.setProperty("webt.properties", old);
    }
    pool = SessionPoolManager.poolmgr.getSessionPool("joltpool");
  }

  @AfterClass
  public static void close() {
    // Teardown mirrors the setup: the group is removed, then the server is stopped.
    WebtProperties.removeGroup(new String[] {"joltpool"});
    server.stop();
  }

  private static DataSet input() {
    DataSet in = new DataSet();
    in.setValue("NAME", "kim");
    // COUNT gets two occurrences, at indexes 0 and 1. The reply's count for COUNT is therefore 2,
    // and occurrence 1 holds the value 2.
    in.setValue("COUNT", 0, Integer.valueOf(1));
    in.setValue("COUNT", 1, Integer.valueOf(2));
    in.setValue("AMOUNT", Double.valueOf(2.5));
    in.setValue("DATA", new byte[] {1, 2});
    return in;
  }

  @Test
  public void callGivesTypedResult() {
    assertTrue(pool instanceof ServletSessionPool);
    Result r = pool.call("ECHO", input(), null);
    assertEquals("kim", r.getValue("NAME", null));
    assertEquals(2, r.getCount("COUNT"));
    assertEquals(Integer.valueOf(2), r.getValue("COUNT", 1, null));
    assertEquals(Double.valueOf(2.5), r.getValue("AMOUNT", null));
    assertArrayEquals(new byte[] {1, 2}, (byte[]) r.getValue("DATA", null));
    assertEquals("joltpool", pool.getPoolName());
    assertEquals(3, pool.getMaxConnections());
    // The written file asks for initCapacity 1, so at least one connection is expected here.
    assertTrue(pool.getCurrentConnectionCnt() >= 1);
  }

  @Test
  public void transactionCommitAndRollback() {
    Transaction tx = pool.startTransaction(30);
    pool.call("ECHO", input(), tx);
    assertEquals(0, tx.commit());
    // A fresh transaction is started for the rollback, since tx has already been committed.
    tx = pool.startTransaction(30);
    pool.call("ECHO", input(), tx);
    assertEquals(0, tx.rollback());
  }

  @Test
  public void serviceFailCarriesCodeAndReply() {
    DataSet in = new DataSet();
    // COUNT 9 is sent, and the test expects FAIL to report it both as the application code and in
    // the reply attached to the exception.
    in.setValue("COUNT", Integer.valueOf(9));
    try {
      pool.call("FAIL", in, null);
      // fail() ends the test as failed if call returns instead of throwing ApplicationException.
      fail();
    } catch (ApplicationException e) {
      assertEquals(9, e.getApplicationCode());
      assertEquals(Integer.valueOf(9), e.getResult().getValue("COUNT", null));
    }
  }
}
