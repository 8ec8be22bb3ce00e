/*
 * The first test starts ProgramMain in a child JVM with a webt.properties file that defines pool
 * g1 and with a webtadmin port. It waits for the listener, then runs WebtAdmin in another JVM with
 * scripted prompt input. It checks the echoed prompts and errors, the success replies, that the
 * program calls through g2 once g2 is added, and that the properties file is rewritten. The second
 * test starts WebtAdminListener in this JVM and sends one serialized command frame split into two
 * writes, twice. It expects "success" each time.
 */
package tmax.webt.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tmax.server.TmaxServer;
import tmax.webt.StandInCase;
import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionPool;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtInputStream;
import tmax.webt.util.ChildJvm;
import tmax.webt.util.WebtConnectionID;

/** A program started with -Dwebtadmin.port, reconfigured through the WebtAdmin prompt. */
public class WebtAdminTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Boots its pools (and the listener), then waits for group g2 to be added and calls through it. */
  public static class ProgramMain {
    public static void main(String[] args) throws Exception {
      // The first getGroup call boots the pools and the listener; its result is not needed.
      WebtConnectionPool.getGroup("g1");
      // Polls up to 100 times 200 ms, 20 seconds, for the admin command to add g2.
      for (int i = 0; i < 100 && WebtConnectionPool.getGroup("g2") == null; i++) Thread.sleep(200);
      WebtConnection con = WebtConnectionPool.getConnection("g2");
      System.out.println("g2=" + StandInCase.upper(con, "added"));
      // The explicit exit lets the test's program.waitFor() return.
      System.exit(0);
    }
  }

  private static boolean listening(int port) {
    // True once something accepts a connection on the port; the listener is up.
    try (Socket s = new Socket("127.0.0.1", port)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  @Test(timeout = 120000)
  public void commandsAtThePromptReachTheListener() throws Exception {
    TmaxServer server = new TmaxServer(0).start();
    File dir = tmp.getRoot();
    int port;
    // Binding port 0 and closing the socket yields a free port for the program's admin listener.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    String file = ChildJvm.settings(dir, "enableConnectionPool=true\nconnectionPool.groups=g1\n"
        + "connectionPool.g1.hostAddr=127.0.0.1\nconnectionPool.g1.hostPort=" + server.getPort() + "\n"
        + "connectionPool.g1.initCapacity=1\n");
    File programOut = new File(dir, "program.out");
    Process program = ChildJvm.start(dir, programOut, ProgramMain.class, "-Dwebt.properties=" + file,
        "-Dwebtadmin.port=" + port);
    try {
      // Waits up to 20 seconds for the program's listener before starting WebtAdmin.
      for (int i = 0; i < 100 && !listening(port); i++) Thread.sleep(200);
      // ends at the end of input, without exit
      String out = ChildJvm.run(dir, "help\nbogus -r\nrl\nrp -w\n2 true\n0\nag -w 5000 g2\n1 127.0.0.1\n2 "
          + server.getPort() + "\n12 1\n0\n", WebtAdmin.class, "" + port);
      // Every prompt is the port followed by " > ". The output starts with the help text, and
      // invalid input is echoed with its reason.
      assertTrue(out, out.startsWith(port + " > \t# WebtAdmin Help"));
      assertTrue(out, out.contains(port + " > \tinvalid command (unkown command)> bogus -r\n"
          + port + " > \tinvalid command (need more parameter)> rl\n"));
      // After a success, the numbered list starting "(1)connectionPool.g2.hostAddr=" shows the
      // settings prompt for the new group.
      assertTrue(out, out.contains("\n\tfrom webt > success\n\n" + port + " > \t(1)connectionPool.g2.hostAddr="));
      // The output ends at a bare prompt because the scripted input ends without an exit command.
      assertTrue(out, out.endsWith("\tfrom webt > success\n\n" + port + " > "));
      program.waitFor();
      assertTrue(ChildJvm.text(programOut), ChildJvm.text(programOut).contains("g2=ADDED"));
      String written = ChildJvm.text(new File(file));
      // The regex accepts g1,g2 in either order for the rewritten groups line.
      assertTrue(written, written.contains("monitoring.pool.checkAlive=true\n")
          && written.contains("connectionPool.g2.hostPort=" + server.getPort() + "\n")
          && written.matches("(?s).*\nconnectionPool.groups=(g1,g2|g2,g1)\n.*"));
      assertTrue(new File(dir, "webtadmin.log").exists());
    } finally {
      program.destroy();
      server.stop();
    }
  }

  @Test(timeout = 30000)
  public void requestArrivingInPiecesIsAnswered() throws Exception {
    // setProperty returns the previous value, which the finally block restores or clears. The
    // settings file only sets the log level.
    String old = System.setProperty("webt.properties", ChildJvm.settings(tmp.getRoot(), "log.level=info\n"));
    try {
      int port;
      try (ServerSocket s = new ServerSocket(0)) {
        port = s.getLocalPort();
      }
      WebtAdminListener listener = new WebtAdminListener(port);
      listener.setDaemon(true);
      listener.start();
      WebtCarrayBuffer request = new WebtCarrayBuffer();
      request.setBytes(new WebtAdminCommand(WebtAdminCommand.POOLMONITORING_R).serialize());
      // The frame carries message type 300 in its header and is serialized once, then reused by
      // both rounds.
      request.getHeader().setMessageType(300);
      ByteArrayOutputStream frame = new ByteArrayOutputStream();
      request.serialize(new DataOutputStream(frame));
      for (int i = 0; i < 100 && !listening(port); i++) Thread.sleep(100);
      // Two rounds on fresh sockets check that the listener keeps serving after answering the
      // first request.
      for (int round = 0; round < 2; round++) {
        try (Socket s = new Socket("127.0.0.1", port)) {
          s.setSoTimeout(10000);
          OutputStream out = s.getOutputStream();
          // Sending the first 10 bytes, pausing 300 ms and then sending the rest makes the
          // listener put the frame together from separate reads.
          out.write(frame.toByteArray(), 0, 10);
          out.flush();
          Thread.sleep(300);
          out.write(frame.toByteArray(), 10, frame.size() - 10);
          assertEquals("success", new WebtInputStream(new WebtConnectionID(), s.getInputStream()).readBuffer().getString());
        }
      }
    } finally {
      if (old == null) System.clearProperty("webt.properties");
      else System.setProperty("webt.properties", old);
    }
  }
}
