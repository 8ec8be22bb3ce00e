package tmax.jtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Two gateways, each in its own JVM (GatewayMain), as each other's remote domain: both listen and
 * dial each other and are connected within 8 s (less than the 10 s start-reply timeout that a dial
 * waiting on the other's dial would cost), DOMB calls DOMA's bean service, commits a transaction that carried a call, and shuts down
 * with a transaction open (rolled back on DOMA).
 */
public class TuxGatewayTest {

  /** The settings file name from the test resources with the given key/value pairs replaced. */
  static File settings(File dir, String name, String table, Object... keyValues) throws Exception {
    Properties props = new Properties();
    try (InputStream in = TuxGatewayTest.class.getResourceAsStream(name)) {
      props.load(in);
    }
    for (int i = 0; i < keyValues.length; i += 2)
      props.setProperty((String) keyValues[i], String.valueOf(keyValues[i + 1]));
    props.setProperty("tux.default.table.file", table);
    dir.mkdirs();
    File file = new File(dir, name);
    try (OutputStream out = new FileOutputStream(file)) {
      props.store(out, null);
    }
    return file;
  }

  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  static ProcessBuilder gateway(File dir, String mapper, String... args) {
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"),
        "-Dtmax.jtc.mapper.dir=" + new File(dir, mapper).getPath(), "-Dtmax.jtc.mapper.file=xid",
        "tmax.jtc.GatewayMain"));
    cmd.addAll(Arrays.asList(args));
    new File(dir, mapper).mkdirs();
    return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
  }

  @Test
  public void callsAndATransactionReachTheOtherGateway() throws Exception {
    File dir = Files.createTempDirectory("jtc-gw").toFile();
    int pa = freePort(), pb = freePort();
    String table = new File(getClass().getResource("util/sample.fml").toURI()).getPath();
    File a = settings(dir, "gateway-a.properties", table, "tux.local.listen.port", pa, "tux.DOMB.port", pb);
    File b = settings(dir, "gateway-b.properties", table, "tux.local.listen.port", pb, "tux.DOMA.port", pa);

    Process peer = gateway(dir, "mapA", a.getPath()).redirectOutput(new File(dir, "a.out")).start();
    try {
      Process caller = gateway(dir, "mapB", b.getPath(), "call", "DOMA", "tx").redirectOutput(new File(dir, "b.out")).start();
      assertTrue(caller.waitFor(90, TimeUnit.SECONDS));
      List<String> lines = new ArrayList<String>();
      for (String line : Files.readAllLines(new File(dir, "b.out").toPath()))
        if (line.matches("[A-Z]+ .*"))
          lines.add(line);
      assertEquals(Arrays.asList("STATUS CONNECTED", "STRING HELLO", "CARRAY 3", "ASYNC ASYNC",
          "FAILED TuxServiceFailException 11", "LISTENER LISTENER", "FIELD kim 42", "TX CALL IN TX", "TX COMMITTED 0",
          "TX OPEN 1", "SHUTDOWN 0 SHUTDOWN"), lines);
    } finally {
      peer.getOutputStream().close();
      if (!peer.waitFor(10, TimeUnit.SECONDS))
        peer.destroy();
    }
  }

  @Test
  public void aDomainThatGoesAwayIsReconnected() throws Exception {
    File dir = Files.createTempDirectory("jtc-gw").toFile();
    int pa = freePort(), pb = freePort();
    String table = new File(getClass().getResource("util/sample.fml").toURI()).getPath();
    File a = settings(dir, "gateway-a.properties", table, "tux.local.listen.port", pa, "tux.DOMB.port", pb);
    File b = settings(dir, "gateway-b.properties", table, "tux.local.listen.port", pb, "tux.DOMA.port", pa);

    Process peer = gateway(dir, "mapA", a.getPath()).redirectOutput(new File(dir, "a1.out")).start();
    Process caller = gateway(dir, "mapB", b.getPath(), "lines", "DOMA").start();
    BufferedReader replies = new BufferedReader(new InputStreamReader(caller.getInputStream()));
    Writer requests = new OutputStreamWriter(caller.getOutputStream());
    try {
      requests.write("1\n");
      requests.flush();
      assertEquals("STRING HELLO", nextReply(replies));
      peer.destroy();
      peer.waitFor();
      peer = gateway(dir, "mapA", a.getPath()).redirectOutput(new File(dir, "a2.out")).start();
      // a call made while the drop is still being noticed fails with TPECLOSE or TPETIME
      String reply = "ERROR";
      for (int i = 0; i < 3 && reply.matches("ERROR (13|28)|ERROR"); i++) {
        requests.write("2\n");
        requests.flush();
        reply = nextReply(replies);
      }
      assertEquals("STRING HELLO", reply);
    } finally {
      caller.destroy();
      peer.destroy();
    }
  }

  @Test
  public void clustersBalanceAndRetryANoEntryOnTheNextMember() throws Exception {
    File dir = Files.createTempDirectory("jtc-gw").toFile();
    int pa = freePort(), pb = freePort(), pc = freePort();
    String table = new File(getClass().getResource("util/sample.fml").toURI()).getPath();
    File a = settings(dir, "gateway-a.properties", table, "tux.local.listen.port", pa, "tux.DOMB.port", pb);
    File c = settings(new File(dir, "c"), "gateway-a.properties", table, "tux.local.listen.port", pc, "tux.DOMB.port", pb,
        "tux.local.name", "DOMC", "tux.beans.service.list", "OTHER", "tux.beans.OTHER.class", UpperService.class.getName());
    File b = settings(dir, "gateway-b.properties", table, "tux.local.listen.port", pb, "tux.DOMA.port", pa,
        "tux.remote.name.list", "DOMA,DOMC", "tux.DOMC.addr", "127.0.0.1", "tux.DOMC.port", pc, "tux.DOMC.interval", 1,
        "tux.cluster.name.list", "CLRR,CLLR", "tux.CLRR.remote.name.list", "DOMA,DOMC", "tux.CLRR.loadbalancing", "RR",
        "tux.CLLR.remote.name.list", "DOMA,DOMC", "tux.CLLR.loadbalancing", "LR");
    Process pA = gateway(dir, "mapA", a.getPath()).redirectOutput(new File(dir, "a.out")).start();
    Process pC = gateway(dir, "mapC", c.getPath()).redirectOutput(new File(dir, "c.out")).start();
    try {
      Process caller = gateway(dir, "mapB", b.getPath(), "cluster", "DOMA").redirectOutput(new File(dir, "b.out")).start();
      assertTrue(caller.waitFor(60, TimeUnit.SECONDS));
      List<String> lines = new ArrayList<String>();
      for (String line : Files.readAllLines(new File(dir, "b.out").toPath()))
        if (line.matches("[A-Z]+ .*"))
          lines.add(line);
      // DOMC answers TOUPPER with TPENOENT: the second call is retried on DOMA
      assertEquals(Arrays.asList("STATUS CONNECTED", "RR DOMA DOMC", "NOENTRY RETRY HELLO HELLO 1", "LR DOMC BUSY"), lines);
    } finally {
      pA.destroy();
      pC.destroy();
    }
  }

  private static String nextReply(BufferedReader in) throws Exception {
    String line;
    while ((line = in.readLine()) != null)
      if (line.startsWith("STRING ") || line.startsWith("ERROR ") || line.startsWith("Exception"))
        return line;
    return null;
  }
}
