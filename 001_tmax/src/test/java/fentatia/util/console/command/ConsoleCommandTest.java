package fentatia.util.console.command;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;

import jeus.server.Host;

import org.junit.Test;

public class ConsoleCommandTest {
  @Test
  public void typedCommandsPrintTheLivePoolsOfTheHost() throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort(); // closed again: the pool is listed even while it cannot connect
    }
    File settings = File.createTempFile("host", ".properties");
    try (FileWriter w = new FileWriter(settings)) {
      w.write("resources=webt\nwebt.class=tmax.webt.external.WebtResource\nwebt.cpool.type=shared\n"
          + "webt.cpool.host-name=127.0.0.1\nwebt.cpool.host-port=" + port + "\nwebt.cpool.min=1\n"
          + "webt.cpool.max=3\nwebt.cpool.mbean=true\n");
    }
    Host host = Host.boot(settings.getPath());
    try {
      assertTrue(host.execute("lookup cpool").contains("SharedConnectionGroup"));
      String out = host.execute("webtinfo server1 cpool");
      assertTrue(out, out.matches("(?s).*\\n 1 +cpool +1 +3 +4 .*"));
      out = host.execute("webtadmin -g cpool");
      assertTrue(out, out.contains("127.0.0.1:" + port) && !out.contains("MONITORING"));
      assertTrue(host.execute("webtinfo nosuch").contains("fail to webtInfo nosuch null(fail to find MBean Object)"));
      assertTrue(host.execute("webtdetailinfo server1").contains("Missing required option: webt_name"));
      assertTrue(host.execute("webtdetailinfo other cpool").contains("Target server[other] is in neither"));
    } finally {
      host.shutdown();
    }
  }
}
