/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.transaction;

import java.io.Serializable;
import java.util.Arrays;

import javax.transaction.xa.Xid;

/** A branch id given out by the host transaction manager. */
class XidImpl implements Xid, Serializable {
  private final int formatId;
  private final byte[] gtrid, bqual;

  XidImpl(int formatId, byte[] gtrid, byte[] bqual) {
    this.formatId = formatId;
    this.gtrid = gtrid;
    this.bqual = bqual;
  }

  public int getFormatId() { return formatId; }
  public byte[] getGlobalTransactionId() { return gtrid.clone(); }
  public byte[] getBranchQualifier() { return bqual.clone(); }

  /** Same formatId, gtrid and bqual: usable as a map key for any Xid implementation. */
  static String key(Xid x) {
    return x.getFormatId() + ":" + Arrays.toString(x.getGlobalTransactionId()) + ":" + Arrays.toString(x.getBranchQualifier());
  }

  public boolean equals(Object o) {
    return o instanceof Xid && key(this).equals(key((Xid) o));
  }

  public int hashCode() {
    return key(this).hashCode();
  }

  public String toString() {
    return "Xid[" + key(this) + "]";
  }
}
