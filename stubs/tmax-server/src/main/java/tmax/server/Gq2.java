/*
 * Part of the Tmax server stand-in: the GQ2 key store (message 183, tmax.webt.io.WebtGQ2Buffer,
 * WebtInnerConnection.GQRequest). Request: reserved3 = mode, reserved1 = attribute, etc = key
 * length, body = key + the value as a whole inner frame. Reply 1183 keeps the mode in reserved3;
 * rcode 0 or a GQ2 error (-18 no such key, -10 key exists, -19 no value, -1 unknown mode).
 * Modes: 0 create, 1 destroy, 2 set, 3 get, 4 exists (svciCd 1/0), 5 count (etc), 6 lock
 * (svciCd 1 = granted at once; body key + child key, reserved = child key length), 7 unlock (key =
 * child key), 8 watch (svciCd 1 on, 0 off), 9 enqueue, 10 dequeue, 11 children.
 * Watch events are pushed as 183 with reserved3 17, the watched key in the body, svciCd = the event:
 * GQ2_EVENT_CREATE_CHILD 1<<24, DELETE_CHILD 1<<25, DELETE_SELF 1<<26, SET_SELF 1<<27; a lock
 * granted to a waiter is event 4 on its child key.
 */
package tmax.server;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import tmax.server.TmaxServer.Frame;

class Gq2 {
  static final int CREATE_CHILD = 1 << 24, DELETE_CHILD = 1 << 25, DELETE_SELF = 1 << 26, SET_SELF = 1 << 27;
  static final int WATCHER_ONCE = 1 << 3, EVENTS = 0x7f000000;
  static final int EINVAL = -1, EDUPKEY = -10, ENOKEY = -18, ENODATA = -19;

  static final class Node {
    int attr;
    byte[] value;
    final Deque<byte[]> queue = new ArrayDeque<>();
    final Map<TmaxServer.Session, Integer> watchers = new HashMap<>();
    final Deque<Object[]> locks = new ArrayDeque<>();   // {child key, session}; the first holds the lock
  }

  private final TreeMap<String, Node> nodes = new TreeMap<>();
  private int lockSeq;

  synchronized void handle(TmaxServer.Session s, Frame f) {
    int mode = f.r3, klen = Math.min(Math.max(f.etc, 0), f.body.length);
    String key = new String(f.body, 0, klen, StandardCharsets.ISO_8859_1);
    byte[] value = Arrays.copyOfRange(f.body, klen, f.body.length);
    Node n = nodes.get(key);
    Frame r = f.reply(1183, 9, new byte[0]);
    r.etc = 0;
    switch (mode) {
      case 0:
        if (n != null) { r.rcode = EDUPKEY; break; }
        n = new Node();
        n.attr = f.r1;
        nodes.put(key, n);
        event(parent(key), CREATE_CHILD);
        break;
      case 1:
        if (n == null) { r.rcode = ENOKEY; break; }
        event(key, DELETE_SELF);
        nodes.remove(key);
        event(parent(key), DELETE_CHILD);
        break;
      case 2: case 9:
        if (n == null) { r.rcode = ENOKEY; break; }
        if (mode == 2) n.value = value; else n.queue.addLast(value);
        event(key, SET_SELF);
        break;
      case 3: case 10: {
        byte[] v = n == null ? null : mode == 3 ? n.value : n.queue.pollFirst();
        if (v == null) { r.rcode = n == null ? ENOKEY : ENODATA; break; }
        r.body = concat(key.getBytes(StandardCharsets.ISO_8859_1), v);
        r.etc = klen;
        break;
      }
      case 4: r.cd = n == null ? 0 : 1; break;
      case 5: r.etc = nodes.size(); break;
      case 6: {
        if (n == null) { r.rcode = ENOKEY; break; }
        String child = key + "/lock-" + (++lockSeq);
        n.locks.addLast(new Object[] {child, s});
        byte[] c = child.getBytes(StandardCharsets.ISO_8859_1);
        r.body = concat(key.getBytes(StandardCharsets.ISO_8859_1), c);
        r.etc = klen;
        r.reserved = c.length;
        r.cd = n.locks.size() == 1 ? 1 : 0;
        break;
      }
      case 7: {
        Node owner = nodes.get(parent(key));
        Object[] head = owner == null ? null : owner.locks.peekFirst();
        if (head == null || !owner.locks.removeIf(l -> l[0].equals(key))) { r.rcode = ENOKEY; break; }
        Object[] next = owner.locks.peekFirst();
        if (head[0].equals(key) && next != null) push((TmaxServer.Session) next[1], f, (String) next[0], 4);
        break;
      }
      case 8:
        if (n == null) { r.rcode = ENOKEY; break; }
        if (f.cd == 1) n.watchers.put(s, f.r1); else n.watchers.remove(s);
        break;
      case 11: {
        List<String> kids = new ArrayList<>();
        for (String k : nodes.tailMap(key + "/", false).keySet()) {
          if (!k.startsWith(key + "/")) break;
          if (k.indexOf('/', key.length() + 1) < 0) kids.add(k);
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        try {
          int off = 0;
          for (String k : kids) {
            Node c = nodes.get(k);
            d.writeInt(c.attr & 3); d.writeInt(k.length()); d.writeInt(c.value == null ? 0 : c.value.length); d.writeInt(off);
            off += k.length() + 1;
          }
          for (String k : kids) { d.write(k.getBytes(StandardCharsets.ISO_8859_1)); d.write(0); }
        } catch (IOException e) { }
        r.body = bo.toByteArray();
        r.cd = kids.size();
        break;
      }
      default:
        r.rcode = EINVAL;
    }
    s.send(r);
  }

  /** A session went away: its watches and its locks go; a waiter next in line gets the lock. */
  synchronized void closeAll(TmaxServer.Session s) {
    for (Node n : nodes.values()) {
      n.watchers.remove(s);
      Object[] head = n.locks.peekFirst();
      n.locks.removeIf(l -> l[1] == s);
      Object[] next = n.locks.peekFirst();
      if (head != null && head[1] == s && next != null) {
        Frame f = new Frame();
        f.magic = TmaxServer.V4;
        push((TmaxServer.Session) next[1], f, (String) next[0], 4);
      }
    }
  }

  private static String parent(String key) {
    int i = key.lastIndexOf('/');
    return i <= 0 ? null : key.substring(0, i);
  }

  /** Tells the watchers of node `at` (masked by their attribute's event bits) that `event` happened there. */
  private void event(String at, int event) {
    Node n = at == null ? null : nodes.get(at);
    if (n == null) return;
    for (Iterator<Map.Entry<TmaxServer.Session, Integer>> it = n.watchers.entrySet().iterator(); it.hasNext();) {
      Map.Entry<TmaxServer.Session, Integer> w = it.next();
      int mask = w.getValue() & EVENTS;
      if (mask != 0 && (mask & event) == 0) continue;
      Frame f = new Frame();
      f.magic = TmaxServer.V4;
      push(w.getKey(), f, at, event);
      if ((w.getValue() & WATCHER_ONCE) != 0) it.remove();
    }
  }

  private static void push(TmaxServer.Session s, Frame like, String key, int event) {
    byte[] k = key.getBytes(StandardCharsets.ISO_8859_1);
    Frame e = like.reply(183, 9, k);
    e.seqno = 0; e.r3 = 17; e.etc = k.length; e.cd = event; e.rcode = 0;
    s.send(e);
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] c = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }
}
