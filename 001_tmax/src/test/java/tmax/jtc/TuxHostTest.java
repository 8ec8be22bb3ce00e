package tmax.jtc;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.transaction.TransactionManagerImpl;

import org.junit.Test;

import tmax.jtc.io.TuxBuffer;
import tmax.server.TmaxServer;
import tmax.webt.StandInCase;
import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionGroup;

/**
 * A gateway booted by the host stand-in (HOSTDOM) against a peer gateway (SAMPLE_DOM1, GatewayMain
 * exporting IZ000001S): the TuxXAResource sample main runs in the host and its transaction is
 * counted by jtcadmin, and "jtcadmin -f log" re-reads the changed settings; a host that stops
 * between prepare and commit with a WebT and a jtc branch is restarted and its recovery, through the
 * resources the host registers itself, rolls both prepared branches back, after which the xid maps
 * hold nothing.
 */
public class TuxHostTest {

  /**
   * Begins a transaction, calls TOUPPER through the WebT pool args[1] and IZ000001S on the domain
   * args[0], then stops the JVM once both branches are prepared.
   */
  public static class PrepareAndHalt {
    public static void main(String[] args) throws Exception {
      UserTransaction ut = (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
      ut.begin();
      WebtConnection con = ((WebtConnectionGroup) new InitialContext().lookup(args[1])).getConnection();
      StandInCase.upper(con, "in doubt");
      con.close();
      TuxService service = new TuxService(args[0], "IZ000001S");
      TuxBuffer buf = service.createStringBuffer();
      buf.setString("in doubt");
      service.tpcall(buf);
      TransactionManagerImpl.txManager.getTransaction().enlistResource(new Halting());
      ut.commit();
    }
  }

  /** Waits until the session to the domain args[0] has settled (see GatewayMain.connected). */
  public static class Settle {
    public static void main(String[] args) throws Exception {
      GatewayMain.connected(TuxedoManager.getManager().getDomain(args[0]));
    }
  }

  /** Appends the line args[1] to the file args[0] (a settings change made while the host runs). */
  public static class Append {
    public static void main(String[] args) throws Exception {
      try (Writer w = new FileWriter(args[0], true)) {
        w.write("\n" + args[1] + "\n");
      }
    }
  }

  private static class Halting implements XAResource {
    public int prepare(Xid xid) {
      Runtime.getRuntime().halt(0);
      return XA_OK;
    }
    public void commit(Xid xid, boolean onePhase) {}
    public void end(Xid xid, int flags) {}
    public void forget(Xid xid) {}
    public int getTransactionTimeout() { return 0; }
    public boolean isSameRM(XAResource xares) { return false; }
    public Xid[] recover(int flag) { return new Xid[0]; }
    public void rollback(Xid xid) {}
    public boolean setTransactionTimeout(int seconds) { return true; }
    public void start(Xid xid, int flags) {}
  }

  private static String host(File dir, String... lines) throws Exception {
    Process host = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), "jeus.server.Host", "host.properties").directory(dir).redirectErrorStream(true).start();
    try (Writer in = new OutputStreamWriter(host.getOutputStream())) {
      for (String line : lines)
        in.write(line + "\n");
    }
    String out = new String(host.getInputStream().readAllBytes());
    assertTrue(host.waitFor(60, TimeUnit.SECONDS));
    return out;
  }

  @Test
  public void sampleMainRunsInTheHostAndARestartedHostRecovers() throws Exception {
    File dir = Files.createTempDirectory("jtc-host").toFile();
    int ph = TuxGatewayTest.freePort(), pp = TuxGatewayTest.freePort();
    File peer = TuxGatewayTest.settings(dir, "gateway-sample.properties", null, "tux.local.listen.port", pp,
        "tux.beans.IZ000001S.class", UpperService.class.getName(), "tux.HOSTDOM.port", ph, "tux.HOSTDOM.interval", 1);
    try (Writer w = new FileWriter(new File(dir, "jtc.properties"))) {
      w.write("tux.local.name=HOSTDOM\ntux.local.listen.ip=127.0.0.1\ntux.local.listen.port=" + ph
          + "\ntux.default.timeout=10\ntux.remote.name.list=SAMPLE_DOM1\ntux.SAMPLE_DOM1.addr=127.0.0.1\n"
          + "tux.SAMPLE_DOM1.port=" + pp + "\ntux.SAMPLE_DOM1.interval=1\ntux.mbean=true\n");
    }
    new File(dir, "mapH").mkdirs();
    TmaxServer server = new TmaxServer(0).start();
    try (Writer w = new FileWriter(new File(dir, "host.properties"))) {
      w.write("system.webt.properties=jtc.properties\nsystem.jeus.transaction.manager.classname=jeus.transaction.TransactionManagerImpl\n"
          + "system.tmax.jtc.mapper.dir=mapH\nsystem.tmax.jtc.mapper.file=xid\n"
          + "system.tmax.webt.mapper.dir=mapH\nsystem.tmax.webt.mapper.file=webt\n"
          + "resources=webt\nwebt.class=tmax.webt.external.WebtResource\nwebt.spool.type=shared\n"
          + "webt.spool.host-name=127.0.0.1\nwebt.spool.host-port=" + server.getPort() + "\n");
    }
    Process gateway = TuxGatewayTest.gateway(dir, "mapP", peer.getPath()).redirectOutput(new File(dir, "peer.out")).start();
    try {
      String out = host(dir, "run tmax.jtc.TuxHostTest$Settle SAMPLE_DOM1", "run tmax.jtc.jeus.TuxXAResource",
          "jtcadmin -d SAMPLE_DOM1", "run tmax.jtc.TuxHostTest$Append jtc.properties log.dir=relogs", "jtcadmin -f log", "jtcadmin -l",
          "run tmax.jtc.TuxHostTest$PrepareAndHalt SAMPLE_DOM1 spool");
      assertTrue(out, !out.contains("error Occurred") && out.contains("IZ000001S    | 1")
          && out.contains("commit count (out) :   | 1") && out.contains("prepare count: (out) : | 1")
          && out.contains("log directory :        | relogs"));
      out = host(dir, "run tmax.jtc.TuxHostTest$Settle SAMPLE_DOM1", "lookup spool", "recover", "recover",
          "jtcadmin -d SAMPLE_DOM1");
      assertTrue(out, out.contains("recovered branches: 2") && out.contains("recovered branches: 0")
          && out.contains("rollback count (out) : | 1"));
    } finally {
      gateway.destroy();
      server.stop();
    }
  }
}
