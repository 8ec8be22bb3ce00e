/*
 * Holds a transaction id as three 4-byte big-endian values (format, global id and branch) and
 * exposes them through Xid. Constructors fill them from ints, byte arrays or a 12-int array.
 * serialize and deserialize move the 12 raw bytes, plus a 5-byte prefix when interop is set.
 * getXidBytes widens them to 32 ints that the int[] constructor reads back. The transient flags
 * take no part in equality.
 */
package tmax.webt.jeus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import javax.transaction.xa.Xid;

import tmax.webt.util.Utility;

public class TmaxXid implements ISerializable, Serializable, Xid {
  public static final int KEY_SIZE_V3 = 17;
  public static final int KEY_SIZE_V4 = 12;
  public static final byte[] DUMMY = new byte[5];
  public static final TmaxXid NULL_XID = new TmaxXid(0, 0, 0);

  protected final byte[] magic = new byte[4];
  protected final byte[] gtid = new byte[4];
  protected final byte[] bqid = new byte[4];
  private transient boolean recover;
  private transient boolean interop;
  private transient int decision;

  /**
   * Splits each int high byte first, e.g. format 0x01020304 gives magic {1, 2, 3, 4}.
   */
  public TmaxXid(int format, int gtrid, int bqual) {
    magic[0] = (byte)(format >>> 24);
    magic[1] = (byte)(format >>> 16);
    magic[2] = (byte)(format >>> 8);
    magic[3] = (byte) format;

    gtid[0] = (byte)(gtrid >>> 24);
    gtid[1] = (byte)(gtrid >>> 16);
    gtid[2] = (byte)(gtrid >>> 8);
    gtid[3] = (byte) gtrid;

    bqid[0] = (byte)(bqual >>> 24);
    bqid[1] = (byte)(bqual >>> 16);
    bqid[2] = (byte)(bqual >>> 8);
    bqid[3] = (byte) bqual;
  }

  /**
   * Keeps only the low 8 bits of tid[0] to tid[11], matching the layout of getXidBytes, and
   * ignores any later entries; fewer than 12 entries throws ArrayIndexOutOfBoundsException.
   */
  public TmaxXid(int[] tid) {
    magic[0] = (byte) tid[0];
    magic[1] = (byte) tid[1];
    magic[2] = (byte) tid[2];
    magic[3] = (byte) tid[3];

    gtid[0] = (byte) tid[4];
    gtid[1] = (byte) tid[5];
    gtid[2] = (byte) tid[6];
    gtid[3] = (byte) tid[7];

    bqid[0] = (byte) tid[8];
    bqid[1] = (byte) tid[9];
    bqid[2] = (byte) tid[10];
    bqid[3] = (byte) tid[11];
  }

  public TmaxXid(byte[] format, int gtrid, int bqual) {
    magic[0] = format[0];
    magic[1] = format[1];
    magic[2] = format[2];
    magic[3] = format[3];

    gtid[0] = (byte)(gtrid >>> 24);
    gtid[1] = (byte)(gtrid >>> 16);
    gtid[2] = (byte)(gtrid >>> 8);
    gtid[3] = (byte) gtrid;

    bqid[0] = (byte)(bqual >>> 24);
    bqid[1] = (byte)(bqual >>> 16);
    bqid[2] = (byte)(bqual >>> 8);
    bqid[3] = (byte) bqual;
  }

  public TmaxXid(int format, byte[] gtrid, int bqual) {
    magic[0] = (byte)(format >>> 24);
    magic[1] = (byte)(format >>> 16);
    magic[2] = (byte)(format >>> 8);
    magic[3] = (byte) format;

    for (int i = 0; i < 4; i++) {
      gtid[i] = gtrid[i];
    }

    bqid[0] = (byte)(bqual >>> 24);
    bqid[1] = (byte)(bqual >>> 16);
    bqid[2] = (byte)(bqual >>> 8);
    bqid[3] = (byte) bqual;
  }

  public TmaxXid(int format, byte[] gtrid, byte[] bqual) {
    magic[0] = (byte)(format >>> 24);
    magic[1] = (byte)(format >>> 16);
    magic[2] = (byte)(format >>> 8);
    magic[3] = (byte) format;

    for (int i = 0; i < 4; i++) {
      gtid[i] = gtrid[i];
      bqid[i] = bqual[i];
    }
  }

  /**
   * interop is still false when deserialize runs here, so this constructor never reads the 5-byte
   * prefix; for a subclass that overrides deserialize, that override runs instead.
   */
  public TmaxXid(DataInput in) throws IOException {
    deserialize(in);
  }

  public int getFormatId() {
    return readValue(magic);
  }

  public int getGTIDValue() {
    return readValue(gtid);
  }

  public int getBQIDValue() {
    return readValue(bqid);
  }

  /**
   * Returns the internal array itself, so writing to it changes this id's equality and hash.
   */
  public byte[] getGlobalTransactionId() {
    return gtid;
  }

  public byte[] getBranchQualifier() {
    return bqid;
  }

  public void serialize(DataOutput out) throws IOException {
    // With interop set the output is 17 bytes: the 5 DUMMY bytes, then the 12 id bytes.
    if (interop) {
      out.write(DUMMY);
    }

    out.write(magic);
    out.write(gtid);
    out.write(bqid);
  }

  public void deserialize(DataInput in) throws IOException {
    if (interop) {
      // The reader must use the same interop setting as the writer, or the 12 id bytes are read 5
      // bytes off.
      in.readFully(DUMMY);
    }

    in.readFully(magic);
    in.readFully(gtid);
    in.readFully(bqid);
  }

  public int getDecision() {
    return decision;
  }

  public void setDecision(int decision) {
    this.decision = decision;
  }

  public boolean isRecover() {
    return this.recover;
  }

  public void setRecover(boolean recover) {
    this.recover = recover;
  }

  public boolean isInterop() {
    return this.interop;
  }

  public void setInterop(boolean interop) {
    this.interop = interop;
  }

  /**
   * Rebuilds a big-endian int; the top byte needs no mask because its sign bits are shifted out,
   * e.g. {0xFF, 0x00, 0x01, 0x02} gives 0xFF000102, a negative int.
   */
  private int readValue(final byte[] target) {
    return (target[0] << 24)
        + ((target[1] & 0xFF) << 16)
        + ((target[2] & 0xFF) << 8)
        + (target[3] & 0xFF);
  }

  public int hashCode() {
    return readValue(gtid);
  }

  /**
   * Compares only the three 4-byte values and ignores the flags; an instance of a subclass with
   * the same bytes compares equal.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof TmaxXid)) return false;

    TmaxXid another = (TmaxXid) obj;
    return (readValue(magic) == readValue(another.magic)
        && readValue(gtid) == readValue(another.gtid)
        && readValue(bqid) == readValue(another.bqid));
  }

  public String toString() {
    return Utility.getDump(magic) + ": "
        + Utility.getDump(gtid) + ": "
        + Utility.getDump(bqid) + ": " + (recover ? 'T' : 'F');
  }

  /**
   * Bytes are sign-extended, so 0xFF becomes -1; the int[] constructor's cast keeps the low 8 bits
   * and restores the same byte. Entries 12 to 31 are zero.
   */
  public int[] getXidBytes() {
    int[] tid = new int[32];

    /* convert byte[] to int[] */
    tid[0] = magic[0];
    tid[1] = magic[1];
    tid[2] = magic[2];
    tid[3] = magic[3];

    tid[4] = gtid[0];
    tid[5] = gtid[1];
    tid[6] = gtid[2];
    tid[7] = gtid[3];

    tid[8] = bqid[0];
    tid[9] = bqid[1];
    tid[10] = bqid[2];
    tid[11] = bqid[3];

    // fill remains
    for (int i = 12; i < 32; i++) {
      tid[i] = 0;
    }

    return tid;
  }
}
