/*
 * A stand-in for the Tmax server that the WebT client (tmax.webt) talks to. Self-contained: it is
 * written from the client's own wire code (tmax.webt.io.WebtHeader, WebtInputStream,
 * WebtOutputStream, WebtTransceiver, WebtInnerConnection, Webt, the buffer classes) and every reply
 * is computed from the request that arrived.
 *
 *   java tmax.server.TmaxServer <port>                              listen on 127.0.0.1:<port>
 *   java tmax.server.TmaxServer call <host> <port> [steps]           act as a caller (inbound gateways, see Caller)
 *
 * Services: TOUPPER (string/carray upper-cased, string fields of a field buffer upper-cased), ECHO
 * (any buffer as it came), FAIL (service failure; user code = the string's number or the first int
 * field), SLEEP (waits the string's number of ms, then echoes), CONV (conversation: each message
 * upper-cased back when the turn passes; "END" ends it with success, "FAIL" with failure), POST /
 * BROADCAST / NOTIFY / SENDTOCLI (string "event data" / "data": pushes events 12/13/14/19), ASKCLI
 * (then asks the caller with 53; its 1053 answer comes back upper-cased as 19), the admin ping;
 * any other name answers no-entry. Also: local commit/rollback, XA verbs by xid, reliable queues
 * RQ1/RQ2, server group 1 (a call routed to another group answers no-entry), notify acks
 * (notifyAcks), TE product TE1 (52/1052 -> 1051), the GQ2 key store (Gq2), JMS 500-510 (Jms),
 * the encrypted channel (Crypt), compressed frames, down warning (warnDown).
 * main reads -Dtmax.user/-Dtmax.password and -Dtmax.domain/-Dtmax.domainPassword (a start must name
 * them) and -Dtmax.compress (the compression threshold).
 */
package tmax.server;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

public class TmaxServer {
  public static final int DEFAULT = 9999, V2 = 1414349144, V3 = 4444, V4 = -1875566462, EVENT = 6666, CMPR = 99999999,
      CRYPT = 77777777;
  static final String PING = "dus$%@tjq";
  static final String[] QUEUES = {"RQ1", "RQ2"}, PRODUCTS = {"TE1"};
  static final Set<String> SERVICES = new HashSet<>(Arrays.asList(PING, "TOUPPER", "ECHO", "FAIL", "SLEEP",
      "POST", "BROADCAST", "NOTIFY", "SENDTOCLI", "ASKCLI"));

  private final ServerSocket server;
  private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
  private final Map<String, String> users = new ConcurrentHashMap<>();
  private final Map<String, String> branches = new ConcurrentHashMap<>();
  private final List<Deque<Frame>> queues = new ArrayList<>();
  private final Jms jms = new Jms();
  private final Gq2 gq2 = new Gq2();
  private String domain, domainPwd;
  private int compressThreshold;
  private int clients;
  private volatile int notifyAcks;

  public TmaxServer(int port) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    for (int i = 0; i < QUEUES.length; i++) queues.add(new ArrayDeque<>());
  }

  public int getPort() { return server.getLocalPort(); }

  private synchronized int nextIndex() { return ++clients; }

  /** Notify acknowledgements (1014) that named the receiving client. */
  public int notifyAcks() { return notifyAcks; }

  /** When users are set, a start must name one of them with its password. */
  public void setUser(String user, String password) { users.put(held(user), held(password)); }

  /** When a domain is set, a start must name it with its password. */
  public void setDomain(String name, String password) { domain = held(name); domainPwd = held(password); }

  /** What an 18-byte start field holds of a name or password: the client sends 17 bytes and a NUL. */
  private static String held(String s) { return s.length() > 17 ? s.substring(0, 17) : s; }

  /** A positive value is announced in the start reply: larger frames are compressed both ways. */
  public void setCompressThreshold(int threshold) { compressThreshold = threshold; }

  public TmaxServer start() {
    Thread t = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          Session s = new Session(server.accept(), nextIndex());
          sessions.add(s);
          new Thread(s, "tmax-session-" + s.index).start();
        } catch (IOException e) { /* closed */ }
      }
    }, "tmax-accept");
    t.setDaemon(true);
    t.start();
    return this;
  }

  /** Runs one connection accepted elsewhere (the Unix-domain listener, PipeListener). */
  void serve(Socket socket) throws IOException {
    Session s = new Session(socket, nextIndex());
    sessions.add(s);
    new Thread(s, "tmax-session-" + s.index).start();
  }

  /** Down warning: every client is sent 217 (it answers 1217 and moves to its next address). */
  public void warnDown() {
    for (Session s : sessions) {
      Frame f = new Frame();
      f.msgtype = 217;
      s.send(f);
    }
  }

  public void stop() {
    try { server.close(); } catch (IOException e) { }
    for (Session s : sessions) s.close();
  }

  public static void main(String[] args) throws Exception {
    if (args.length >= 3 && args[0].equals("call")) { Caller.main(args); return; }
    if (args.length < 1 || args.length > 2) {
      System.err.println("usage: TmaxServer <port> [pipe-path] | TmaxServer call <host> <port> [steps]");
      System.exit(1);
    }
    TmaxServer s = new TmaxServer(Integer.parseInt(args[0]));
    String user = System.getProperty("tmax.user"), domain = System.getProperty("tmax.domain");
    if (user != null) s.setUser(user, System.getProperty("tmax.password", ""));
    if (domain != null) s.setDomain(domain, System.getProperty("tmax.domainPassword", ""));
    s.setCompressThreshold(Integer.getInteger("tmax.compress", 0));
    s.start();
    System.out.println("Tmax stand-in listening on 127.0.0.1:" + s.getPort());
    if (args.length > 1) new PipeListener(s, java.nio.file.Paths.get(args[1]));
    Thread.currentThread().join();
  }

  /** One wire frame: the header fields in WebtHeader order and the body. */
  public static class Frame {
    public int magic = DEFAULT, seqno, type = 9, asize, msgtype, rcode, clid, etc, etc2;
    public int txclii, nclhno, xseq, bqual;
    public byte[] subType = new byte[16], name = new byte[32];
    public int flags, cd, thri, reserved, clid2, r1, r2, r3;
    public byte[] body = new byte[0];

    public static Frame read(DataInputStream in) throws IOException {
      return read(in.readInt(), in);
    }

    static Frame read(int magic, DataInputStream in) throws IOException {
      if (magic == CMPR) {
        byte[] z = new byte[in.readInt()];
        in.readInt(); in.readInt();
        in.readFully(z);
        return read(new DataInputStream(new ByteArrayInputStream(inflate(z))));
      }
      if (magic != DEFAULT && magic != V2 && magic != V3 && magic != V4) throw new IOException("unknown magic " + magic);
      Frame f = new Frame();
      f.magic = magic;
      f.seqno = in.readInt(); f.type = in.readInt(); f.asize = in.readInt(); f.msgtype = in.readInt();
      f.rcode = in.readInt(); f.clid = in.readInt(); f.etc = in.readInt(); f.etc2 = in.readInt();
      f.txclii = in.readInt(); f.nclhno = in.readInt(); f.xseq = in.readInt(); f.bqual = in.readInt();
      in.readFully(f.subType);
      in.readFully(f.name, 0, magic == V4 ? 32 : 16);
      int len = in.readInt();
      f.flags = in.readInt(); f.cd = in.readInt();
      if (magic == V4) { f.thri = in.readInt(); f.reserved = in.readInt(); }
      if (magic != DEFAULT) { f.clid2 = in.readInt(); f.r1 = in.readInt(); f.r2 = in.readInt(); f.r3 = in.readInt(); }
      f.body = new byte[len];
      in.readFully(f.body);
      return f;
    }

    public void write(DataOutputStream out) throws IOException {
      out.writeInt(magic);
      out.writeInt(seqno); out.writeInt(type); out.writeInt(Math.max(asize, body.length)); out.writeInt(msgtype);
      out.writeInt(rcode); out.writeInt(clid); out.writeInt(etc); out.writeInt(etc2);
      out.writeInt(txclii); out.writeInt(nclhno); out.writeInt(xseq); out.writeInt(bqual);
      out.write(subType);
      out.write(name, 0, magic == V4 ? 32 : 16);
      out.writeInt(body.length); out.writeInt(flags); out.writeInt(cd);
      if (magic == V4) { out.writeInt(thri); out.writeInt(reserved); }
      if (magic != DEFAULT) { out.writeInt(clid2); out.writeInt(r1); out.writeInt(r2); out.writeInt(r3); }
      out.write(body);
      out.flush();
    }

    /** A reply keeps the request's header (sequence, cd, xid, name, trace id) with a new type and body. */
    public Frame reply(int msgtype, int type, byte[] body) {
      Frame r = new Frame();
      r.magic = magic; r.seqno = seqno; r.clid = clid; r.etc = etc; r.etc2 = etc2;
      r.txclii = txclii; r.nclhno = nclhno; r.xseq = xseq; r.bqual = bqual;
      r.subType = subType.clone(); r.name = name.clone(); r.cd = cd; r.thri = thri;
      r.clid2 = clid2; r.r1 = r1; r.r2 = r2; r.r3 = r3;
      r.msgtype = msgtype; r.type = type; r.body = body;
      return r;
    }

    public String name() { return cstr(name, 0, name.length); }

    public void setName(String s) {
      Arrays.fill(name, (byte) 0);
      byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
      System.arraycopy(b, 0, name, 0, Math.min(31, b.length));
    }

    /** A string buffer's text (without its NUL), a carray's bytes as text, else "". */
    public String text() {
      if (type == 3) return cstr(body, 0, body.length);
      return type == 4 || type == 10 ? new String(body, StandardCharsets.ISO_8859_1) : "";
    }

    public void setString(String s) {
      byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
      type = 3;
      body = Arrays.copyOf(b, b.length + 1);
    }
  }

  static String cstr(byte[] b, int off, int max) {
    int n = 0;
    while (n < max && off + n < b.length && b[off + n] != 0) n++;
    return new String(b, off, n, StandardCharsets.ISO_8859_1);
  }

  static byte[] inflate(byte[] z) throws IOException {
    Inflater inf = new Inflater();
    inf.setInput(z);
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    try {
      while (!inf.finished()) {
        int n = inf.inflate(buf);
        if (n == 0 && !inf.finished() && inf.needsInput()) throw new IOException("truncated compressed frame");
        bo.write(buf, 0, n);
      }
    } catch (java.util.zip.DataFormatException e) {
      throw new IOException(e);
    } finally {
      inf.end();
    }
    return bo.toByteArray();
  }

  static byte[] deflate(byte[] b) throws IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    try (DeflaterOutputStream z = new DeflaterOutputStream(bo)) { z.write(b); }
    return bo.toByteArray();
  }

  static byte[] ints(int... v) {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bo);
    try { for (int i : v) d.writeInt(i); } catch (IOException e) { }
    return bo.toByteArray();
  }

  static int toInt(String s, int dflt) {
    try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return dflt; }
  }

  static byte[] upper(byte[] b, int from, int to) {
    for (int i = from; i < to; i++) if (b[i] >= 'a' && b[i] <= 'z') b[i] -= 32;
    return b;
  }

  /** TOUPPER of a body by buffer type; a field body (int 8888, int fblen, elements) has its strings upper-cased. */
  static byte[] upper(int type, byte[] in) {
    byte[] b = in.clone();
    if (type != 2) return upper(b, 0, b.length);
    for (int[] e : elements(b)) if (e[0] >> 26 == 7) upper(b, e[1], e[1] + e[2]);
    return b;
  }

  /** Field body walk (WebtFieldImpl layout): each element as {key, value offset, value length}. */
  static List<int[]> elements(byte[] b) {
    List<int[]> list = new ArrayList<>();
    if (b.length < 8) return list;
    int end = Math.min(b.length, readInt(b, 4)), p = 8;
    while (p + 8 <= end) {
      int key = readInt(b, p), t = key >> 26;
      p += 4;
      switch (t) {
        case 1: list.add(new int[] {key, p, 1}); p += 4; break;
        case 2: list.add(new int[] {key, p, 2}); p += 4; break;
        case 3: case 4: case 5: list.add(new int[] {key, p, 4}); p += 4; break;
        case 6: list.add(new int[] {key, p + 4, 8}); p += 12; break;
        case 7: {
          int n = 0;
          while (p + n < end && b[p + n] != 0) n++;
          list.add(new int[] {key, p, n});
          p += n + 8 - ((n + 4) % 8);
          break;
        }
        case 8: {
          int n = readInt(b, p);
          list.add(new int[] {key, p + 4, n});
          p += 4 + (n + 7) / 8 * 8;
          break;
        }
        default: return list;
      }
    }
    return list;
  }

  static int readInt(byte[] b, int p) {
    return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
  }

  /** The user return code FAIL answers with: the string's number, the first int field, or a carray's first int. */
  static int urcode(Frame f) {
    if (f.type == 2) {
      for (int[] e : elements(f.body)) if (e[0] >> 26 == 3 || e[0] >> 26 == 4) return readInt(f.body, e[1]);
      return -1;
    }
    if (f.type == 3) return toInt(f.text(), -1);
    return f.body.length >= 4 ? readInt(f.body, 0) : -1;
  }

  /** One client connection. */
  class Session implements Runnable {
    final Socket socket;
    final int index;
    final DataOutputStream out;
    final Map<Integer, List<Frame>> convs = new ConcurrentHashMap<>();
    final Set<String> events = ConcurrentHashMap.newKeySet();
    int convSeq, txRunning;   // txRunning: calls of the transaction still running
    volatile boolean tx, txFailed;
    final Crypt crypt = new Crypt();

    Session(Socket socket, int index) throws IOException {
      this.socket = socket;
      this.index = index;
      socket.setTcpNoDelay(true);
      out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    void send(Frame f) {
      synchronized (out) {
        try {
          ByteArrayOutputStream bo = new ByteArrayOutputStream();
          f.write(new DataOutputStream(bo));
          byte[] b = bo.toByteArray();
          if (crypt.ready) sendOuter(CRYPT, crypt.encrypt(b), 10, f.msgtype);
          else if (compressThreshold > 0 && b.length > compressThreshold) sendOuter(CMPR, deflate(b), b.length, 0);
          else { out.write(b); out.flush(); }
        } catch (IOException | java.security.GeneralSecurityException e) { close(); }
      }
    }

    /** A 77777777 or 99999999 frame: magic, len, olen (crypt: the client takes it as the buffer type before the channel is up), flag. */
    void sendOuter(int magic, byte[] body, int olen, int flag) throws IOException {
      out.writeInt(magic); out.writeInt(body.length); out.writeInt(olen); out.writeInt(flag);
      out.write(body);
      out.flush();
    }

    void close() {
      sessions.remove(this);
      try { socket.close(); } catch (IOException e) { }
    }

    public void run() {
      try {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        while (true) {
          int magic = in.readInt();
          if (magic != CRYPT) {
            handle(Frame.read(magic, in));
            continue;
          }
          byte[] body = new byte[in.readInt()];
          in.readInt(); in.readInt();
          in.readFully(body);
          if (crypt.ready) handle(Frame.read(new DataInputStream(new ByteArrayInputStream(crypt.decrypt(body)))));
          else synchronized (out) { sendOuter(CRYPT, crypt.step(body), 4, 0); }
        }
      } catch (IOException | java.security.GeneralSecurityException e) {
        // peer closed
      } finally {
        jms.closeAll(this);
        gq2.closeAll(this);
        close();
      }
    }

    void handle(Frame f) {
      switch (f.msgtype) {
        case 1: start(f); break;
        case 2: send(f.reply(1002, 9, new byte[0])); break;
        case 3:
          send(call(f, arrive(f)));
          if (f.name().equals("ASKCLI")) {                // then asks the client (53); its 1053 answer comes back as 19
            Frame u = f.reply(53, f.type, f.body);
            u.seqno = f.seqno + 1000; u.etc = index;
            send(u);
          }
          break;
        case 4: acall(f); break;
        case 5: connect(f); break;
        case 6: converse(f); break;
        case 8: convs.remove(f.cd); break;
        case 15: events.add(f.name()); break;
        case 16: events.remove(f.name()); break;
        case 17: case 18: case 27: queue(f); break;
        case 32: case 33: {
          Frame r = f.reply(f.msgtype + 1000, 9, new byte[0]);
          synchronized (this) {
            while (txRunning > 0) try { wait(); } catch (InterruptedException e) { }
            // TX_OK, TX_ROLLBACK (-2) when a call in the transaction failed, TX_PROTOCOL_ERROR (-5) without one
            r.rcode = !tx ? -5 : (f.msgtype == 32 && txFailed ? -2 : 0);
            tx = false;
          }
          send(r);
          break;
        }
        case 46: {
          Frame r = f.reply(1046, 4, SERVICES.contains(f.name()) ? ints(1) : new byte[0]);
          send(r);
          break;
        }
        case 225: {
          Frame r = f.reply(1225, 9, new byte[0]);
          r.clid = f.etc; r.etc = index;
          send(r);
          break;
        }
        case 112: case 113: case 114: case 115: case 116: case 127: case 149: case 150: xa(f); break;
        case 1053: sendEvent(f.text().toUpperCase()); break;
        case 52: case 1052: {                            // TE gateway: the product's answer, upper-cased
          Frame r = f.reply(1051, f.type, upper(f.type, f.body));
          r.flags = f.flags & 0x20000;
          send(r);
          break;
        }
        case 183: gq2.handle(this, f); break;
        case 1014: if (f.cd == index) notifyAcks++; break;
        case 1217: break;
        default:
          if (f.msgtype >= 500 && f.msgtype <= 510) { jms.handle(this, f); break; }
          Frame r = f.reply(f.msgtype + 2000, 9, new byte[0]);
          r.flags = 9;
          send(r);
      }
    }

    void start(Frame f) {
      String user = cstr(f.body, 0, 18), userPwd = cstr(f.body, 54, 18);
      if (!users.isEmpty() && !userPwd.equals(users.get(user))
          || domain != null && !(domain.equals(cstr(f.body, 18, 18)) && domainPwd.equals(cstr(f.body, 36, 18)))) {
        Frame r = f.reply(2001, 9, new byte[0]);
        r.etc = 25;
        send(r);
        return;
      }
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(bo);
      try {
        d.writeInt(1); d.writeInt(QUEUES.length); d.writeInt(PRODUCTS.length);
        byte[] node = new byte[16];
        System.arraycopy("node1".getBytes(), 0, node, 0, 5);
        d.write(node); d.write(node); d.write(new byte[] {127, 0, 0, 1}); d.writeInt(getPort());
        for (String q : QUEUES) d.write(Arrays.copyOf(q.getBytes(), 16));
        for (String p : PRODUCTS) d.write(Arrays.copyOf(p.getBytes(), 32));
        if (compressThreshold > 0) d.writeInt(compressThreshold);
      } catch (IOException e) { }
      Frame r = f.reply(1001, 4, bo.toByteArray());
      r.rcode = 100;          // max outstanding acalls
      r.cd = 8;               // max dialogues
      r.nclhno = index & 0xff;
      r.txclii = index;
      r.xseq = 60;            // TX timeout (s)
      r.bqual = 60;           // TP timeout (s)
      r.etc2 = 0x05000000;    // version 5.0.0.0
      send(r);
    }

    /** A call's transaction bookkeeping as it arrives: the piggybacked begin; true when it runs in the transaction. */
    synchronized boolean arrive(Frame f) {
      if ((f.flags & 0x04000000) != 0) { tx = true; txFailed = false; }
      if (!tx || (f.flags & 8) != 0) return false;
      txRunning++;
      return true;
    }

    /** A sync call (or an acall's work) that arrived: the service's reply, success type + 1000, error + 2000. */
    Frame call(Frame f, boolean inTx) {
      Frame r = service(f);
      if (inTx) synchronized (this) { txFailed |= r.msgtype > 2000; txRunning--; notifyAll(); }
      return r;
    }

    Frame service(Frame f) {
      int ok = f.msgtype + 1000;
      String svc = (f.flags & 0x800000) != 0 && f.etc != 1 ? "" : f.name();   // server group 1 only
      switch (svc) {
        case PING: return f.reply(ok, 4, new byte[0]);
        case "TOUPPER": return f.reply(ok, f.type, upper(f.type, f.body));
        case "ECHO": case "ASKCLI": return f.reply(ok, f.type, f.body);
        case "SLEEP":
          try { Thread.sleep(Math.max(0, toInt(f.text(), 0))); } catch (InterruptedException e) { }
          return f.reply(ok, f.type, f.body);
        case "FAIL": {
          Frame r = f.reply(f.msgtype + 2000, f.type, f.body);
          r.flags = 11;
          r.rcode = urcode(f);
          return r;
        }
        case "POST": case "BROADCAST": case "NOTIFY": case "SENDTOCLI": {
          Frame r = f.reply(ok, f.type, f.body);
          r.rcode = push(svc, f);
          return r;
        }
        default: {
          Frame r = f.reply(f.msgtype + 2000, 9, new byte[0]);
          r.flags = 6;   // TPENOENT
          return r;
        }
      }
    }

    /** Pushes an event built from "event data" (POST) or "data"; answers the number of receivers. */
    int push(String svc, Frame f) {
      String text = f.text(), event = "";
      if (svc.equals("POST")) {
        int sp = text.indexOf(' ');
        event = sp < 0 ? text : text.substring(0, sp);
        text = sp < 0 ? "" : text.substring(sp + 1);
      }
      int n = 0;
      for (Session s : svc.equals("NOTIFY") || svc.equals("SENDTOCLI") ? Collections.singleton(this) : sessions) {
        if (svc.equals("POST") && !s.events.contains(event)) continue;
        Frame e = new Frame();
        e.magic = f.magic;
        e.setString(text);
        e.setName(event);
        e.msgtype = svc.equals("POST") ? 12 : svc.equals("BROADCAST") ? 13 : svc.equals("NOTIFY") ? 14 : 19;
        if (e.msgtype == 14) { e.flags = 0x8000; e.clid = index; }
        if (e.msgtype == 19) s.sendEvent(text); else s.send(e);
        n++;
      }
      return n;
    }

    /** A send-to-client message travels in the 8-byte event header (magic 6666, len) as a carray. */
    void sendEvent(String text) {
      synchronized (out) {
        try {
          byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
          out.writeInt(EVENT); out.writeInt(b.length); out.write(b); out.flush();
        } catch (IOException e) { close(); }
      }
    }

    void acall(Frame f) {
      boolean inTx = arrive(f);
      if ((f.flags & 4) != 0) { call(f, inTx); return; }   // TPNOREPLY
      if ((f.flags & 512) != 0) {                         // TPBLOCK: acknowledge first (1028, flags = tperrno)
        Frame ack = f.reply(1028, 9, new byte[0]);
        ack.flags = SERVICES.contains(f.name()) ? 0 : 6;
        send(ack);
        if (ack.flags != 0) { call(f, inTx); return; }    // refused: its failure still counts in the transaction
      }
      new Thread(() -> send(call(f, inTx)), "tmax-acall").start();
    }

    void connect(Frame f) {
      if (!f.name().equals("CONV")) {
        Frame r = f.reply(2005, 9, new byte[0]);
        r.flags = 6;
        send(r);
        return;
      }
      int cd;
      synchronized (this) { cd = ++convSeq; }
      convs.put(cd, new ArrayList<>());
      Frame r = f.reply(1005, 9, new byte[0]);
      r.cd = cd;
      send(r);
      f.cd = cd;
      converse(f);
    }

    /** CONV: collects the client's messages; when the client passes the turn (4096) they go back upper-cased. */
    void converse(Frame f) {
      List<Frame> pending = convs.get(f.cd);
      if (pending == null) return;
      String text = f.text().trim();
      if (text.equalsIgnoreCase("END") || text.equalsIgnoreCase("FAIL")) {
        convs.remove(f.cd);
        boolean end = text.equalsIgnoreCase("END");
        Frame r = f.reply(end ? 1007 : 3007, f.type, upper(f.type, f.body));
        r.flags = end ? 0 : 4;   // TPEV_SVCFAIL
        send(r);
        return;
      }
      if (f.body.length > 0) pending.add(f);
      if ((f.flags & 4096) == 0) return;
      if (pending.isEmpty()) pending.add(f.reply(6, 4, new byte[0]));
      for (int i = 0; i < pending.size(); i++) {
        Frame p = pending.get(i);
        Frame r = p.reply(6, p.type, upper(p.type, p.body));
        r.cd = f.cd;
        r.flags = i == pending.size() - 1 ? 0x1000 : 0;
        send(r);
      }
      pending.clear();
    }

    /** Reliable queues named in the start reply: 17 enqueue (kept with TPRQS/TPNOREPLY), 18 dequeue (TPRQS), 27 statistics. */
    void queue(Frame f) {
      Deque<Frame> q = f.cd >= 0 && f.cd < queues.size() ? queues.get(f.cd) : null;
      Frame r;
      if (q == null) {
        r = f.reply(f.msgtype + 2000, 9, new byte[0]);
        r.rcode = 6;
      } else if (f.msgtype == 17) {
        Frame m = f.name().isEmpty() || !SERVICES.contains(f.name()) ? f : service(f);
        r = f.reply(1017, 9, new byte[0]);
        if ((f.flags & (4 | 16384)) == 0) {   // neither TPNOREPLY nor TPRQS: the result is pushed (RQS reply 1025)
          send(r);
          r = m.reply(1025, m.type, m.body);
          r.cd = f.cd;
        } else {
          synchronized (q) { q.addLast(m); }
        }
      } else if (f.msgtype == 18) {
        Frame m;
        synchronized (q) { m = q.pollFirst(); }
        if (m == null) {
          r = f.reply(2018, 9, new byte[0]);
          r.rcode = 27;   // TPEQPURGE: nothing to dequeue
        } else {
          r = f.reply(1018, m.type, m.body);
        }
      } else {
        int n;
        synchronized (q) { n = q.size(); }
        r = f.reply(1027, 4, ints(n, n, 0, 0));
        r.rcode = n;
      }
      send(r);
    }

    /** XA verbs on branches keyed by the serialized TmaxXid in the body: start, end, prepare, commit, rollback. */
    void xa(Frame f) {
      String xid = Base64.getEncoder().encodeToString(f.body);
      boolean known = branches.containsKey(xid);
      int ok = f.msgtype + 1000, rc = 0;
      switch (f.msgtype) {
        case 149: branches.put(xid, "active"); known = true; break;
        case 150: if (known) branches.put(xid, "ended"); break;
        case 112: if (known) branches.put(xid, "prepared"); break;
        case 113: case 114: case 115: case 116: if (known) branches.remove(xid); break;
        case 127: known = true; rc = (int) branches.values().stream().filter("prepared"::equals).count(); break;
      }
      if (known) jms.xa(this, f.msgtype, xid);   // JMS sends of an XA session wait for the branch's outcome
      Frame r = f.reply(known ? ok : ok + 1000, 9, new byte[0]);
      r.rcode = known ? rc : -4;   // XAER_NOTA for an unknown branch
      send(r);
    }
  }
}
