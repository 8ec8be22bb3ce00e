/*
 * A TmaxXid variant whose wire form is 32 big-endian ints: one per id byte, masked to 0..255, then
 * 20 zero ints, which makes SIZE = 128 bytes. The interop prefix is not used. Its global id is the
 * 8 bytes of gtid followed by bqid, returned as a new array.
 */
package tmax.webt.jeus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TuxedoXid extends TmaxXid {
  public static int SIZE = 128;
  public static final TuxedoXid NULL_TUXEDO_XID = new TuxedoXid(0, 0, 0);

  public TuxedoXid(int format, int gtrid, int bqual) {
    super(format, gtrid, bqual);
  }

  public TuxedoXid(int[] tid) throws IOException {
    super(tid);
  }

  /**
   * The parent constructor calls this class's deserialize, so the 128-byte form is read.
   */
  public TuxedoXid(DataInput in) throws IOException {
    super(in);
  }

  public void serialize(DataOutput out) throws IOException {
    for(int i = 0; i < magic.length; i++) {
      out.writeInt(magic[i] & 0xff);
    }

    for(int i = 0; i < gtid.length; i++) {
      out.writeInt(gtid[i] & 0xff);
    }

    for(int i = 0; i < bqid.length; i++) {
      out.writeInt(bqid[i] & 0xff);
    }

    for(int i = magic.length + gtid.length + bqid.length; i < 32; i++) {
      out.writeInt(0);
    }
  }

  public void deserialize(DataInput in) throws IOException {
    for(int i = 0; i < magic.length; i++) {
      magic[i] = (byte) (in.readInt() & 0xff);
    }

    for(int i = 0; i < gtid.length; i++) {
      gtid[i] = (byte) (in.readInt() & 0xff);
    }

    for(int i = 0; i < bqid.length; i++) {
      bqid[i] = (byte) (in.readInt() & 0xff);
    }

    // Reads and drops the 20 padding ints so the stream is left just after the full 128 bytes.
    for(int i = magic.length + gtid.length + bqid.length; i < 32; i++) {
      in.readInt();
    }
  }

  public byte[] getGlobalTransactionId() {
    byte[] newgtid = new byte[8];

    System.arraycopy(gtid, 0, newgtid, 0, 4);
    System.arraycopy(bqid, 0, newgtid, 4, 4);

    return newgtid;
  }
}
