/*
 * Part of the Tmax server stand-in: the JMS messages 500-510 that com.renmeno.hms sends, over
 * in-memory queues and topics keyed by the destination names the client sends. Written from the
 * client's WebtJmsControlBuffer, WebtSession, WebtMessageProducer/Consumer and WebtQueueBrowser.
 *   500 session (thri = new id, flags 0x80 transacted, 0x40 client acknowledge, 0x800 XA)
 *   501 close session
 *   502 producer/consumer/browser (body: client[32] destination[16] listener[32] selector NUL;
 *       flags 2 consumer, 0x40 durable, 0x80 topic, 2048 browser; etc2 = new id; a selector of a
 *       form Selector refuses answers 2502)
 *   503 close one (etc2), or with 0x40 unsubscribe the durable subscription named in the body
 *   504 send (thri = session; routed to the session's producer; reply svciCd = message id)   505 next message (no reply:
 *       507 pushed when one is there, none either for a consumer already closed) or, for a
 *       browser, the next one after the cursor (svciCd)
 *   506 ack (no reply): every delivery of a client-acknowledge session so far is done
 *   508 commit / 509 rollback of a transacted session's sends   510 recover: the session's
 *   unacknowledged deliveries go back, flagged redelivered, as they do when the session closes
 * An XA session's sends while its connection has a branch started (xa) wait for that branch's
 * commit and are dropped on its rollback.
 * A destination with topic subscribers (or durable subscriptions) gives each a copy; otherwise a
 * send from a queue producer waits in the queue, and a topic publish without subscribers is dropped.
 */
package tmax.server;

import java.util.*;

import tmax.server.TmaxServer.Frame;

class Jms {
  static final class Msg {
    final Frame f;
    final int id;
    boolean redelivered;
    Msg(Frame f, int id) { this.f = f; this.id = id; }
  }

  static final class Client {
    int id, sess, credit;
    TmaxServer.Session owner;
    String dest;
    boolean consumer, topic, durable, browser;
    Selector sel;
    final Deque<Msg> own = new ArrayDeque<>();

    boolean selects(Msg m) { return sel == null || sel.test(m.f, m.id); }
  }

  static final class JSession {
    int id;
    TmaxServer.Session owner;
    boolean transacted, clientAck, xa;
    Client producer;
    final List<Object[]> pending = new ArrayList<>(), unacked = new ArrayList<>();
  }

  private final Map<String, Deque<Msg>> queues = new HashMap<>(), durables = new HashMap<>();
  private final Map<Integer, Client> clients = new LinkedHashMap<>();
  private final Map<Integer, JSession> sessions = new HashMap<>();
  private final Map<TmaxServer.Session, String> branches = new HashMap<>();
  private final Map<String, List<Object[]>> held = new HashMap<>();
  private int ids, msgIds;

  synchronized void handle(TmaxServer.Session s, Frame f) {
    Frame r = f.reply(f.msgtype + 1000, 9, new byte[0]);
    JSession js = sessions.get(f.thri);
    switch (f.msgtype) {
      case 500:
        js = new JSession();
        js.id = ++ids; js.owner = s; js.transacted = (f.flags & 0x80) != 0;
        js.clientAck = (f.flags & 0x40) != 0; js.xa = (f.flags & 0x800) != 0;
        sessions.put(js.id, js);
        r.thri = js.id;
        break;
      case 501:
        if (js != null) close(js);
        dispatch();
        break;
      case 502: {
        Client c = new Client();
        c.id = ++ids; c.sess = f.thri; c.owner = s;
        c.dest = TmaxServer.cstr(f.body, 32, 16);
        c.browser = (f.flags & 2048) != 0;
        c.consumer = !c.browser && (f.flags & 2) != 0;
        c.topic = (f.flags & 0x80) != 0;
        c.durable = c.consumer && (f.flags & 0x40) != 0;
        String sel = TmaxServer.cstr(f.body, 80, f.body.length - 80).trim();
        try {
          if (!sel.isEmpty()) c.sel = new Selector(sel);
        } catch (IllegalArgumentException e) {
          r = f.reply(2502, 9, new byte[0]);
          break;
        }
        if (c.durable) durables.computeIfAbsent(c.dest, k -> new ArrayDeque<>());
        if (!c.consumer && !c.browser && js != null) js.producer = c;
        clients.put(c.id, c);
        r.etc2 = c.id;
        break;
      }
      case 503:
        if ((f.flags & 0x40) != 0 && (f.flags & 2048) == 0 && f.body.length >= 48) {
          durables.remove(TmaxServer.cstr(f.body, 32, 16));
        } else {
          Client c = clients.remove(f.etc2);
          if (js != null && js.producer == c) js.producer = null;
        }
        break;
      case 504: {
        Client p = js == null ? null : js.producer;
        if (p == null) {
          r = f.reply(2504, 9, new byte[0]);
          break;
        }
        Msg m = new Msg(f, ++msgIds);
        r.cd = m.id;
        if (js.transacted) js.pending.add(new Object[] {p.dest, p.topic, m});
        else if (js.xa && branches.containsKey(s))
          held.computeIfAbsent(branches.get(s), k -> new ArrayList<>()).add(new Object[] {p.dest, p.topic, m});
        else deliver(p.dest, p.topic, m);
        break;
      }
      case 505: {
        Client c = clients.get(f.etc2);
        if (c == null) {
          if ((f.flags & 2) != 0) return;
          r = f.reply(2505, 9, new byte[0]);
        } else if (c.browser) {
          Msg next = null;
          for (Msg m : queue(c.dest)) if (m.id > f.cd && c.selects(m)) { next = m; break; }
          if (next != null) { r = message(next, c); r.seqno = f.seqno; }
        } else {
          c.credit++;
          dispatch();
          return;
        }
        break;
      }
      case 506:
        if (js != null) js.unacked.clear();
        return;
      case 508: case 509:
        if (js != null) {
          if (f.msgtype == 508) for (Object[] p : js.pending) deliver((String) p[0], (Boolean) p[1], (Msg) p[2]);
          js.pending.clear();
        }
        break;
      case 510:
        if (js == null) break;
        giveBack(js);
        dispatch();
        break;
      default:
        break;
    }
    s.send(r);
  }

  /**
   * An XA verb on a known branch (TmaxServer's xa): 149 start binds the connection's XA sends to
   * the branch, any other verb unbinds it; 113/116 commit delivers what the branch held, 114/115
   * rollback drops it.
   */
  synchronized void xa(TmaxServer.Session s, int verb, String xid) {
    if (verb == 149) branches.put(s, xid);
    else branches.values().remove(xid);
    if (verb < 113 || verb > 116) return;
    List<Object[]> sends = held.remove(xid);
    if (sends != null && (verb == 113 || verb == 116))
      for (Object[] p : sends) deliver((String) p[0], (Boolean) p[1], (Msg) p[2]);
  }

  /**
   * A connection went away: its sessions and clients go, their unacknowledged deliveries go back;
   * durable subscriptions stay.
   */
  synchronized void closeAll(TmaxServer.Session s) {
    branches.remove(s);
    for (JSession js : new ArrayList<>(sessions.values())) if (js.owner == s) close(js);
    clients.values().removeIf(c -> c.owner == s);
    dispatch();
  }

  private void close(JSession js) {
    sessions.remove(js.id);
    clients.values().removeIf(c -> c.sess == js.id && c.owner == js.owner);
    giveBack(js);
  }

  /** The session's unacknowledged deliveries go back to the front of their sources, flagged redelivered. */
  private void giveBack(JSession js) {
    for (int i = js.unacked.size() - 1; i >= 0; i--) {
      Msg old = (Msg) js.unacked.get(i)[1], m = new Msg(old.f, old.id);
      m.redelivered = true;
      ((Deque<Msg>) js.unacked.get(i)[0]).addFirst(m);
    }
    js.unacked.clear();
  }

  private Deque<Msg> queue(String dest) {
    return queues.computeIfAbsent(dest, k -> new ArrayDeque<>());
  }

  private void deliver(String dest, boolean topic, Msg m) {
    List<Deque<Msg>> targets = new ArrayList<>();
    for (Client c : clients.values()) if (c.consumer && c.topic && !c.durable && c.dest.equals(dest) && c.selects(m)) targets.add(c.own);
    if (durables.containsKey(dest)) targets.add(durables.get(dest));
    if (!targets.isEmpty()) for (Deque<Msg> t : targets) t.add(m);
    else if (!topic) queue(dest).add(m);
    dispatch();
  }

  /** Each consumer that asked (505) and has a message waiting gets it pushed as 507. */
  private void dispatch() {
    for (Client c : clients.values()) {
      while (c.consumer && c.credit > 0) {
        Deque<Msg> src = c.durable ? durables.get(c.dest) : c.topic && !c.own.isEmpty() ? c.own : queue(c.dest);
        Msg m = null;
        if (src != null) for (Msg x : src) if (c.selects(x)) { m = x; break; }
        if (m == null) break;
        src.remove(m);
        c.credit--;
        JSession js = sessions.get(c.sess);
        if (js != null && js.clientAck) js.unacked.add(new Object[] {src, m});
        c.owner.send(message(m, c));
      }
    }
  }

  /** 507: thri session, etc2 consumer, svciCd message id, reserved1-3 timestamp/expiration/priority. */
  private static Frame message(Msg m, Client c) {
    Frame e = m.f.reply(507, 9, m.f.body);
    e.thri = c.sess; e.etc2 = c.id; e.cd = m.id;
    e.flags = m.f.flags & 0x02 | (m.redelivered ? 0x80 : 0);
    return e;
  }
}
