/*
 * Boots the host with a shared pool, xpool, and runs pooled calls inside transactions of the
 * host's TransactionManagerImpl. After each one it checks the external XIDs recorded by the XID
 * mapper. The cases are a one-phase commit, a two-phase commit with a proxy second resource, a
 * rollback, and a suspended transaction that recover rolls back. The mapper's directory and file
 * name are set in the static initializer, before the test touches XidMapperManager.
 */
package tmax.webt.external;

import static org.junit.Assert.assertEquals;
import static tmax.webt.StandInCase.upper;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.transaction.xa.XAResource;

import jeus.server.Host;
import jeus.transaction.TransactionManagerImpl;

import org.junit.Test;

import tmax.server.TmaxServer;
import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionGroup;
import tmax.webt.jeus.XidMapper;
import tmax.webt.jeus.XidMapperManager;

public class HostTransactionTest {
  /**
   * Created once per class load. A failure to create the temp directory becomes
   * ExceptionInInitializerError.
   */
  private static final File DIR;

  static {
    try {
      DIR = Files.createTempDirectory("hostxa").toFile();
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
    // read once, when the xid mapper manager loads
    System.setProperty("tmax.webt.mapper.dir", DIR.getPath());
    // The same directory and the name "host" are used again at the end to open fresh XidMapper
    // instances on that file.
    System.setProperty("tmax.webt.mapper.file", "host");
  }

  @Test
  public void pooledConnectionsJoinHostTransactionsAndRecover() throws Exception {
    TmaxServer server = new TmaxServer(0).start();
    File settings = new File(DIR, "host.properties");
    try (FileWriter w = new FileWriter(settings)) {
      w.write("resources=webt\nwebt.class=tmax.webt.external.WebtResource\nwebt.xpool.type=shared\n"
          + "webt.xpool.host-name=127.0.0.1\nwebt.xpool.host-port=" + server.getPort() + "\n"
          + "webt.xpool.min=1\nwebt.xpool.max=2\n");
    }
    Host host = Host.boot(settings.getPath());
    TransactionManagerImpl tm = TransactionManagerImpl.txManager;
    try {
      WebtConnectionGroup pool = (WebtConnectionGroup) host.getContext().lookup("xpool");
      tm.begin();
      WebtConnection con = pool.getConnection();
      // The assertions below read the recorded external XIDs through this mapper.
      XidMapper mapper = XidMapperManager.createMapper(null, null, null, null);
      assertEquals("ABC", upper(con, "abc"));
      assertEquals(1, mapper.getExternalXidList().length); // recorded at start
      con.close();
      tm.commit(); // one branch: one-phase commit, mapping cleared
      assertEquals(0, mapper.getExternalXidList().length);
      assertEquals(pool.size(), pool.available()); // the synchronization gave the connection back

      tm.begin(); // with a second resource manager: two-phase
      tm.getTransaction().enlistResource((XAResource) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class[] { XAResource.class }, (o, m, a) -> m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null));
      con = pool.getConnection();
      upper(con, "prepared");
      con.close();
      tm.commit();
      assertEquals(0, mapper.getExternalXidList().length);

      tm.begin();
      con = pool.getConnection();
      upper(con, "rolled back");
      con.close();
      tm.rollback();
      assertEquals(0, mapper.getExternalXidList().length);
      // After the rollback, every pooled connection is available again.
      assertEquals(pool.size(), pool.available());

      tm.begin();
      con = pool.getConnection();
      upper(con, "left in doubt");
      con.close();
      tm.suspend(); // never completed, as if the host had stopped
      // A new XidMapper on the same directory and file sees the one entry left by the uncompleted
      // transaction.
      assertEquals(1, new XidMapper(DIR.getPath(), "host", null).getExternalXidList().length);
      // recover reports one branch, and afterwards the file holds no entries.
      assertEquals(1, tm.recover()); // through the registered WebtXAResourceFactory: rolled back
      assertEquals(0, new XidMapper(DIR.getPath(), "host", null).getExternalXidList().length);
    } finally {
      host.shutdown();
      server.stop();
    }
  }
}
