/*
 * The caller mode of the Tmax server stand-in: it plays the Tmax side that calls into an inbound
 * gateway (JTmax, the connector's inbound port) over one connection. It sends the steps it is given
 * and prints every frame that arrives (its type, flags, return code and body), the replies as well
 * as what the gateway sends on its own (recovery 173, ready notice 179).
 *
 *   java tmax.server.TmaxServer call <host> <port> <SERVICE> [text]     one string call
 *   java tmax.server.TmaxServer call <host> <port> "<step>" ...          the steps, one per argument
 *   java tmax.server.TmaxServer call <host> <port>                       the steps line by line from stdin
 *
 * Steps: call SVC [text] | carray SVC text | field SVC NAME=value ... (string, carray, field call;
 * field names and types from the table given with: fdl PATH) | begin N (the following calls run in
 * transaction N) | end | prepare | commit | commit1 (one phase) | rollback | recover (174) |
 * decide commit|rollback (answers the last 173 with 1173) | ping (203) | wait MS [TYPE] (prints what
 * arrives for MS ms, or until a frame of TYPE). A word starting with # begins a comment.
 */
package tmax.server;

import java.io.*;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tmax.server.TmaxServer.Frame;

public class Caller implements Closeable {
  static final List<String> VERBS = Arrays.asList("call", "carray", "field", "fdl", "begin", "end", "prepare",
      "commit", "commit1", "rollback", "recover", "decide", "ping", "wait");

  private final Socket socket;
  private final DataOutputStream out;
  private final PrintStream print;
  private final LinkedBlockingQueue<Frame> arrived = new LinkedBlockingQueue<>();
  private final Map<String, Integer> keys = new java.util.concurrent.ConcurrentHashMap<>();
  private volatile Frame recover;
  private int seqno, xid;

  public Caller(String host, int port, PrintStream print) throws IOException {
    socket = new Socket(host, port);
    out = new DataOutputStream(socket.getOutputStream());
    this.print = print;
    DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    Thread reader = new Thread(() -> {
      try {
        while (true) {
          Frame f = Frame.read(in);
          if (f.msgtype == 173) recover = f;
          print.println(describe(f));
          arrived.add(f);
        }
      } catch (IOException e) {
        if (!socket.isClosed()) print.println("connection closed");
      }
    }, "tmax-caller");
    reader.setDaemon(true);
    reader.start();
  }

  public static void main(String[] args) throws Exception {
    try (Caller c = new Caller(args[1], Integer.parseInt(args[2]), System.out)) {
      if (args.length > 3 && !VERBS.contains(args[3].split(" ")[0])) {
        c.step("call " + args[3] + (args.length > 4 ? " " + args[4] : ""));
      } else if (args.length > 3) {
        for (int i = 3; i < args.length; i++) c.step(args[i]);
      } else {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) c.step(line);
      }
    }
  }

  /** Runs one step; a request step waits for its reply (printed as it arrives). */
  public void step(String line) throws Exception {
    String[] w = line.replaceFirst("(^|\\s)#.*", "").trim().split("\\s+", 3);
    Frame f = new Frame();
    f.magic = TmaxServer.V4;
    f.seqno = ++seqno;
    f.nclhno = f.xseq = f.bqual = xid;
    switch (w[0]) {
      case "": return;
      case "fdl": fdl(w[1]); return;
      case "begin": xid = Integer.parseInt(w[1]); return;
      case "end": xid = 0; return;
      case "wait": await(w.length > 2 ? Integer.parseInt(w[2]) : -1, Integer.parseInt(w[1])); return;
      case "decide": decide(w[1].equals("commit") ? 113 : 114); return;
      case "call": case "carray": case "field":
        f.msgtype = 3;
        f.setName(w[1]);
        if (xid != 0) f.flags = 0x2000000 | 0x8000000;
        String text = w.length > 2 ? w[2] : "";
        if (w[0].equals("call")) f.setString(text);
        else if (w[0].equals("carray")) { f.type = 4; f.body = text.getBytes(StandardCharsets.ISO_8859_1); }
        else { f.type = 2; f.body = fields(text); }
        break;
      case "prepare": f.msgtype = 112; break;
      case "commit": f.msgtype = 113; break;
      case "commit1": f.msgtype = 116; break;
      case "rollback": f.msgtype = 114; break;
      case "ping": f.msgtype = 203; break;
      case "recover": f.msgtype = 174; break;
      default: print.println("unknown step: " + line); return;
    }
    arrived.clear();
    send(f);
    if (f.msgtype == 174) await(173, 3000);
    else await(f.msgtype + 1000, 30000);
  }

  /** Waits up to ms for a frame of the type (or of type+1000 as the error reply), -1 for just waiting. */
  private void await(int type, int ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
      Frame f = arrived.poll(left, TimeUnit.MILLISECONDS);
      if (f != null && (f.msgtype == type || type > 1000 && f.msgtype == type + 1000)) return;
    }
    if (type != -1) print.println("no " + type + " in " + ms + " ms");
  }

  /** Answers the last 173 with 1173: every in-doubt record gets the decision. */
  private void decide(int decision) throws IOException {
    Frame r = recover;
    if (r == null) { print.println("no 173 to answer"); return; }
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bo);
    for (int p = 0; p + 20 <= r.body.length; p += 20) {
      d.writeInt(decision);
      d.write(r.body, p + 4, 12);
      d.writeInt(0);
    }
    send(r.reply(1173, 9, bo.toByteArray()));
  }

  private synchronized void send(Frame f) throws IOException {
    f.write(out);
  }

  /** Reads a field table (magic, hash count, field count, then 48-byte names with 4-byte keys). */
  private void fdl(String path) throws IOException {
    ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path)));
    if (b.getInt(0) == 0xb8220000) b.order(ByteOrder.LITTLE_ENDIAN);
    int count = b.getInt(4);
    for (int i = 0, p = 12; i < count; i++, p += 52) {
      String name = TmaxServer.cstr(b.array(), p, 48);
      if (name.length() > 0) keys.put(name, b.getInt(p + 48));
    }
  }

  /** A field body from NAME=value pairs: int 8888, the body length, then each element padded as the client pads it. */
  private byte[] fields(String pairs) throws IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bo);
    for (String pair : pairs.trim().split("\\s+")) {
      String[] kv = pair.split("=", 2);
      Integer key = keys.get(kv[0]);
      if (key == null) throw new IOException("unknown field " + kv[0] + " (load a table with: fdl PATH)");
      d.writeInt(key);
      byte[] s = kv[1].getBytes(StandardCharsets.ISO_8859_1);
      switch (key >> 26) {
        case 1: d.write(s[0]); d.write(new byte[3]); break;
        case 2: d.writeShort(Short.parseShort(kv[1])); d.writeShort(0); break;
        case 3: case 4: d.writeInt(Integer.parseInt(kv[1])); break;
        case 5: d.writeFloat(Float.parseFloat(kv[1])); break;
        case 6: d.writeInt(0); d.writeDouble(Double.parseDouble(kv[1])); break;
        case 7: d.write(s); d.write(new byte[(s.length + 5 + 7) / 8 * 8 - 4 - s.length]); break;
        default: d.writeInt(s.length); d.write(s); d.write(new byte[(s.length + 8 + 7) / 8 * 8 - 8 - s.length]);
      }
    }
    byte[] e = bo.toByteArray();
    return ByteBuffer.allocate(8 + e.length).putInt(8888).putInt(8 + e.length).put(e).array();
  }

  /** One line per frame: type, flags, return code and the body (text, fields by name, or 173's records). */
  String describe(Frame f) {
    StringBuilder s = new StringBuilder(f.msgtype + " flags=" + f.flags + " rcode=" + f.rcode + " [");
    if (f.msgtype == 173) {
      ByteBuffer b = ByteBuffer.wrap(f.body);
      for (int p = 0; p + 20 <= f.body.length; p += 20)
        s.append(p == 0 ? "" : ", ").append("xid ").append(b.getInt(p + 4)).append('.').append(b.getInt(p + 8))
            .append('.').append(b.getInt(p + 12)).append(" decision ").append(b.getInt(p));
    } else if (f.type == 2) {
      ByteBuffer b = ByteBuffer.wrap(f.body);
      for (int[] e : TmaxServer.elements(f.body)) {
        String name = e[0] + "";
        for (Map.Entry<String, Integer> k : keys.entrySet()) if (k.getValue() == e[0]) name = k.getKey();
        s.append(s.charAt(s.length() - 1) == '[' ? "" : ", ").append(name).append('=');
        switch (e[0] >> 26) {
          case 1: s.append((char) f.body[e[1]]); break;
          case 2: s.append(b.getShort(e[1])); break;
          case 3: case 4: s.append(b.getInt(e[1])); break;
          case 5: s.append(b.getFloat(e[1])); break;
          case 6: s.append(b.getDouble(e[1])); break;
          default: s.append(new String(f.body, e[1], e[2], StandardCharsets.ISO_8859_1));
        }
      }
    } else {
      s.append(f.text());
    }
    return s.append(']').toString();
  }

  public void close() throws IOException {
    socket.close();
  }
}
