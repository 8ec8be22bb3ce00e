/*
 * Builds TuxedoRemoteDomain objects with no address and checks what is left after failures. An XA
 * prepare on a domain with no session must fail with XAER_RMFAIL on every attempt, not only the
 * first. Ending a TuxTransceiver's session must stop the receiver threads it started. The receiver
 * count is taken across the whole JVM, so that test compares against the count taken before it
 * began.
 */
package tmax.jtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.net.Socket;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

import tmax.jtc.io.TuxTransceiver;
import tmax.jtc.jeus.TuxXAResource;

/** An outbound domain that has no session: what a failed prepare and an ended session leave behind. */
public class TuxedoRemoteDomainTest {

  private static TuxedoRemoteDomain domain(String name) {
    // Resets the manager to a fresh local domain on each call, before the remote domain is built.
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
    // The loop runs twice, so a retried prepare must also fail with XAER_RMFAIL.
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        resource.prepare(xid);
        fail("prepared without a session, attempt " + attempt);
      } catch (XAException e) {
        assertEquals(XAException.XAER_RMFAIL, e.errorCode);
      }
    }
  }

  @Test
  public void anEndedSessionStopsItsListenerThreads() throws Exception {
    int before = receivers();
    try (ServerSocket server = new ServerSocket(0);
        Socket socket = new Socket(server.getInetAddress(), server.getLocalPort());
        Socket peer = server.accept()) {
      // Building a transceiver on a connected socket starts two receiver threads, as the next
      // assertion shows.
      TuxTransceiver transceiver = new TuxTransceiver(domain("ENDED"), socket, 2, 4, 0, false, 0, 0, 0, 0, 0, 0);
      assertEquals(before + 2, receivers());
      transceiver.cleanup();
      // Polls for up to 50 × 100 ms = 5 s because the threads may end after cleanup returns.
      for (int i = 0; i < 50 && receivers() > before; i++) Thread.sleep(100);
      assertEquals(before, receivers());
    }
  }

  /**
   * Counts live threads whose names start with the receiver prefix, from every thread in the JVM.
   */
  private static int receivers() {
    int n = 0;
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.isAlive() && t.getName().startsWith("JTC-outbound-receiver")) n++;
    return n;
  }
}
