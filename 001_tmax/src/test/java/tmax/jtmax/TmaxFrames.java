package tmax.jtmax;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Test side of the wire (tmax.webt.io.WebtHeader layout, big-endian): writes a default-header
 * (magic 9999) call frame and reads a default or V4 reply frame.
 */
public class TmaxFrames {
  public int magic, seqno, type, msgtype, rcode, flags;
  public String svc;
  public byte[] body;

  public static void write(OutputStream os, int msgtype, int seqno, String svc, int flags, int xid, int type, byte[] body) throws IOException {
    DataOutputStream out = new DataOutputStream(os);
    int[] head = {9999, seqno, type, body.length, msgtype, 0, 0, 0, 0, 0, xid, xid, xid};
    for (int v : head) out.writeInt(v);
    out.write(new byte[16]);                          // subtype
    out.write(Arrays.copyOf(svc.getBytes(), 16));     // NUL-padded service name
    out.writeInt(body.length);
    out.writeInt(flags);
    out.writeInt(0);
    out.write(body);
    out.flush();
  }

  public static TmaxFrames read(InputStream is) throws IOException {
    DataInputStream in = new DataInputStream(is);
    TmaxFrames f = new TmaxFrames();
    f.magic = in.readInt();
    f.seqno = in.readInt();
    f.type = in.readInt();
    in.readInt();
    f.msgtype = in.readInt();
    f.rcode = in.readInt();
    in.skipBytes(4 * 7 + 16);                         // clid, etc, etc2, txclii, 3 xid ints, subtype
    byte[] name = new byte[f.magic == -1875566462 ? 32 : 16];
    in.readFully(name);
    int n = 0;
    while (n < name.length && name[n] != 0) n++;
    f.svc = new String(name, 0, n);
    int len = in.readInt();
    f.flags = in.readInt();
    in.readInt();
    if (f.magic == -1875566462) in.skipBytes(4 * 6);  // thri, reserved, clid2, reserved1-3
    f.body = new byte[len];
    in.readFully(f.body);
    return f;
  }

  /** The body of a string buffer without its NUL terminator. */
  public String string() {
    int n = 0;
    while (n < body.length && body[n] != 0) n++;
    return new String(body, 0, n);
  }
}
