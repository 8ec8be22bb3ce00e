/*
 * Part of the Tmax server stand-in: listens on a Unix-domain socket path for the WebT pipe
 * transport (tmax.webt.net, port -1, served by the native webt library stand-in in stubs/webt-native)
 * and hands each accepted connection to the server's per-connection handling.
 */
package tmax.server;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.channels.*;
import java.nio.file.*;

public class PipeListener {
  private final ServerSocketChannel server;
  private final Path path;

  /** Binds path (a stale socket file left there is replaced) and starts accepting. */
  public PipeListener(TmaxServer tmax, Path path) throws IOException {
    this.path = path;
    Files.deleteIfExists(path);
    server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
    server.bind(UnixDomainSocketAddress.of(path));
    Thread t = new Thread(() -> {
      while (server.isOpen()) {
        try { tmax.serve(new Conn(server.accept())); } catch (IOException e) { /* closed */ }
      }
    }, "tmax-pipe-accept");
    t.setDaemon(true);
    t.start();
  }

  public void close() {
    try { server.close(); Files.deleteIfExists(path); } catch (IOException e) { }
  }

  /** A Unix-domain connection in the Socket form that the per-connection handling takes. */
  static class Conn extends Socket {
    final SocketChannel ch;

    Conn(SocketChannel ch) { this.ch = ch; }

    public InputStream getInputStream() {
      return new InputStream() {
        public int read() throws IOException {
          byte[] b = new byte[1];
          return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }
        public int read(byte[] b, int off, int len) throws IOException { return ch.read(ByteBuffer.wrap(b, off, len)); }
      };
    }

    public OutputStream getOutputStream() {
      return new OutputStream() {
        public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }
        public void write(byte[] b, int off, int len) throws IOException {
          for (ByteBuffer bb = ByteBuffer.wrap(b, off, len); bb.hasRemaining();) ch.write(bb);
        }
      };
    }

    public void setTcpNoDelay(boolean on) { }
    public boolean isClosed() { return !ch.isOpen(); }
    public synchronized void close() throws IOException { ch.close(); }
  }
}
