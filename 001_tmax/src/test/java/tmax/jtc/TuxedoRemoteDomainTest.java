package tmax.jtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

import tmax.jtc.jeus.TuxXAResource;

/** An outbound domain that has no session: what a failed prepare leaves behind. */
public class TuxedoRemoteDomainTest {

  private static TuxedoRemoteDomain domain(String name) {
    TuxedoManager.init(new TuxedoLocalDomain("LOCAL", -1, -1, -1, -1, 1, "", -1, 0, 0, Integer.MAX_VALUE));
    // tx timeout 1 s, no address: a connection is waited for one second, then refused
    return new TuxedoRemoteDomain(name, 4096, 1, 1, 0, 1, 1, 0, 0, 0, Integer.MAX_VALUE, 0, 0, Integer.MAX_VALUE);
  }

  @Test
  public void aPrepareThatCouldNotBeSentIsSentAgainOnRetry() throws Exception {
    TuxXAResource resource = new TuxXAResource(domain("NOSESSION"));
    Xid xid = new Xid() {
      public int getFormatId() { return 1; }
      public byte[] getGlobalTransactionId() { return new byte[] {7, 1}; }
      public byte[] getBranchQualifier() { return new byte[] {1}; }
    };
    resource.start(xid, XAResource.TMNOFLAGS);
    resource.end(xid, XAResource.TMSUCCESS);
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        resource.prepare(xid);
        fail("prepared without a session, attempt " + attempt);
      } catch (XAException e) {
        assertEquals(XAException.XAER_RMFAIL, e.errorCode);
      }
    }
  }
}
