/*
 * Two tests that boot a host and type its console commands, then check that each reply holds an
 * expected text. The first test boots the host in this JVM with Host.boot and calls execute
 * directly for a shared pool whose port nothing listens on. The second test launches
 * jeus.server.Host in a child JVM against a running TmaxServer and a jtc settings file. It waits
 * for prompts with until and for the pool's connection to be listed, then writes every remaining
 * SESSION command at once and matches the replies by their position between prompts.
 */
package fentatia.util.console.command;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import jeus.server.Host;

import org.junit.Test;

import tmax.server.TmaxServer;

public class ConsoleCommandTest {
  @Test
  public void typedCommandsPrintTheLivePoolsOfTheHost() throws Exception {
    int port;
    // Binding port 0 picks an ephemeral loopback port, and the socket closes at the end of the
    // block, so nothing listens there when the pool is built.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort(); // closed again: the pool is listed even while it cannot connect
    }
    // The min and max of cpool written here are the values the webtinfo row below must show.
    File settings = File.createTempFile("host", ".properties");
    try (FileWriter w = new FileWriter(settings)) {
      w.write("resources=webt\nwebt.class=tmax.webt.external.WebtResource\nwebt.cpool.type=shared\n"
          + "webt.cpool.host-name=127.0.0.1\nwebt.cpool.host-port=" + port + "\nwebt.cpool.min=1\n"
          + "webt.cpool.max=3\nwebt.cpool.mbean=true\n");
    }
    // Every later step sits inside try/finally so that shutdown runs even when an assertion fails.
    Host host = Host.boot(settings.getPath());
    try {
      assertTrue(host.execute("lookup cpool").contains("SharedConnectionGroup"));
      String out = host.execute("webtinfo server1 cpool");
      // The (?s) flag lets the dots span lines, so the row can sit anywhere in the output. The row
      // is a newline, a space, then 1, cpool, 1, 3 and 4, separated by runs of spaces.
      assertTrue(out, out.matches("(?s).*\\n 1 +cpool +1 +3 +4 .*"));
      out = host.execute("webtadmin -g cpool");
      // The -g listing must hold the address with the probed port, but not the MONITORING heading
      // that a bare webtadmin prints in SESSION.
      assertTrue(out, out.contains("127.0.0.1:" + port) && !out.contains("MONITORING"));
      assertTrue(host.execute("webtinfo nosuch").contains("fail to webtInfo nosuch null(fail to find MBean Object)"));
      assertTrue(host.execute("webtdetailinfo server1").contains("Missing required option: webt_name"));
    } finally {
      host.shutdown();
    }
  }

  /**
   * Returns a loopback port that was free while the probe socket held it; the socket is closed on
   * return.
   */
  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  /** Reads up to the next prompt and returns what came before it. */
  private static String until(BufferedReader reader, StringBuilder all) throws Exception {
    // Scans only from the transcript's current end. It reads one character at a time until the
    // prompt appears after start or the stream ends. Every character is also kept in all, and the
    // returned text ends with the prompt when one was found.
    int start = all.length();
    for (int c; all.indexOf("server1> ", start) < 0 && (c = reader.read()) >= 0; ) all.append((char) c);
    return all.substring(start);
  }

  /** Each typed command and a text its output holds. */
  private static final String[][] SESSION = {
      { "lookup spool", "SharedConnectionGroup" },
      { "lookup scluster", "ClusteredWebtConnectionGroup" },
      { "webtadmin", "MONITORING [server1]" }, { "webtadmin", "scluster | spool" },
      { "webtadmin -C server1(*)", "SHARED CONNECTION POOL  [server1]  [spool]" },
      { "webtadmin -C other", "Target server[other] is in neither a RUNNING nor STANDBY state." },
      { "webtadmin -m", "LOGGING [server1]" }, { "webtadmin -c spool.", "[spool.100001]" },
      { "webtinfo", " 1     spool" }, { "webtdetailinfo server1 spool", "[spool.100001]  1             127.0.0.1" },
      { "webtreconfig", "webtReconfig server1 successfully" },
      { "webtreconfig -c server1 -w spool", "webtReconfig server1 successfully" },
      { "webtshrink -all", "webtShrink server1 successfully" },
      { "webtshrink -c other -all", "webtShrink fail : no available webt." },
      { "jtmaxadmin", "jtmax listen port : | " }, { "jtmaxadmin -s server1", "EJB LIST [server1]  [jctx]" },
      { "jtmaxadmin -s other", "Target server[other] is in neither" },
      { "jtcadmin", "local domain name :    | HDOM" }, { "jtcadmin", "remote domainName :    | RDOM" },
      { "jtcadmin -l", "EJB CALL LIST [server1]" }, { "jtcadmin -d RDOM", "DOMAIN INFORMATION [server1]  [RDOM]" },
      { "jtcadmin -s other", "Target server[other] is in neither" },
      { "jtcadmin -f service", "success to reconfig  | service" },
      { "jtcadmin -f bogus", "fail to reconfig bogus | invalid argument bogus" } };

  @Test
  public void everyOptionTypedAtTheHostCommand() throws Exception {
    // The jtc settings go in their own file, and the host settings point at it through
    // system.webt.properties.
    File dir = Files.createTempDirectory("hostcli").toFile(), jtc = new File(dir, "jtc.properties");
    try (Writer w = new FileWriter(jtc)) {
      // The remote domain RDOM gets a probed free port, so it has nothing to connect to. HDOM and
      // RDOM are the names the jtcadmin rows of SESSION look for.
      w.write("tux.local.name=HDOM\ntux.local.listen.port=-1\ntux.remote.name.list=RDOM\n"
          + "tux.RDOM.addr=127.0.0.1\ntux.RDOM.port=" + freePort() + "\ntux.mbean=true\n");
    }
    // Port 0 lets the server choose its port, and spool is given the real one through getPort.
    TmaxServer server = new TmaxServer(0).start();
    File settings = new File(dir, "host.properties");
    try (Writer w = new FileWriter(settings)) {
      // Backslashes become slashes because a properties file reads a backslash as an escape.
      w.write("system.webt.properties=" + jtc.getPath().replace('\\', '/') + "\nresources=webt jtmax\n"
          + "webt.class=tmax.webt.external.WebtResource\nwebt.spool.type=shared\nwebt.spool.host-name=127.0.0.1\n"
          + "webt.spool.host-port=" + server.getPort() + "\nwebt.spool.min=1\nwebt.spool.max=1\nwebt.spool.mbean=true\n"
          + "webt.scluster.type=clustered\nwebt.scluster.tmax-delegation-source=spool\n"
          + "jtmax.class=tmax.jtmax.external.JTmaxResource\njtmax.jctx.listen-port=" + freePort() + "\njtmax.jctx.mbean=true\n");
    }
    // The child runs the same java binary and class path in dir. Its stderr is merged so the
    // reader sees all output.
    Process host = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), "jeus.server.Host", settings.getPath()).directory(dir).redirectErrorStream(true).start();
    BufferedReader reader = new BufferedReader(new InputStreamReader(host.getInputStream()));
    StringBuilder all = new StringBuilder();
    try (Writer in = new OutputStreamWriter(host.getOutputStream())) {
      // Consumes the startup output up to the first prompt.
      until(reader, all);
      in.write(SESSION[0][0] + "\n");   // the first lookup builds the pool
      in.flush();
      assertTrue(until(reader, all).contains(SESSION[0][1]));
      // its connection is pooled after the handshake: ask until it is listed
      for (int i = 0; i < 300 && !all.toString().contains("[spool.100001] | "); i++) {
        Thread.sleep(100);
        in.write("webtadmin -c spool.\n");
        in.flush();
        until(reader, all);
      }
      // The transcript is cleared so the split below sees only replies to SESSION[1] onward.
      all.setLength(0);
      // The commands are all written without waiting for prompts. The writer closes when the try
      // ends, and the waitFor below expects the host to exit once its input is closed.
      for (int i = 1; i < SESSION.length; i++) in.write(SESSION[i][0] + "\n");
    }
    try {
      for (String line; (line = reader.readLine()) != null; ) all.append(line).append('\n');
      // After the clear, the first piece is the reply to SESSION[1], so out[i - 1] pairs with
      // SESSION[i]; for example, out[0] is the "lookup scluster" reply.
      String[] out = all.toString().split("server1> ");
      assertTrue(host.waitFor(30, TimeUnit.SECONDS));
      for (int i = 1; i < SESSION.length; i++) assertTrue(SESSION[i][0] + ":\n" + out[i - 1], out[i - 1].contains(SESSION[i][1]));
    } finally {
      // Runs even when an assertion fails, so neither the child JVM nor the server outlives the
      // test.
      host.destroy();
      server.stop();
    }
  }
}
