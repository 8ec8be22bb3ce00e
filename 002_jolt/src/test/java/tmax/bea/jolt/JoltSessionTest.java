/*
 * Runs session, remote-service, dialogue and transaction jobs against a TmaxServer on a free
 * loopback port. One JoltSession is opened before all tests and shared by them; it is ended after
 * the last test, and then the server is stopped. Each test builds a service by name, sets request
 * values, calls it with a null or open transaction and reads the typed reply. Failures are checked
 * by their exception type: a service failure raises ApplicationException with the server's code,
 * and an unknown service raises ServiceException with an errno.
 */
package tmax.bea.jolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tmax.server.TmaxServer;

/** Session, remote-service, dialogue and transaction jobs against the Tmax stand-in on a loopback port. */
public class JoltSessionTest {

  private static TmaxServer server;
  private static JoltSession session;

  @BeforeClass
  public static void open() throws Exception {
    server = new TmaxServer(0).start();
    JoltSessionAttributes attr = new JoltSessionAttributes();
    // The application address is written as //host:port.
    attr.setString(JoltSessionAttributes.APPADDRESS, "//127.0.0.1:" + server.getPort());
    attr.setInt(JoltSessionAttributes.RECVTIMEOUT, 30);
    session = new JoltSession(attr, null, null, null, null);
  }

  @AfterClass
  public static void close() {
    // The null and isAlive checks cover a session that failed to open, so the server is still
    // stopped.
    if (session != null && session.isAlive()) session.endSession();
    server.stop();
  }

  @Test
  public void readOnlyAttributeRefused() {
    try {
      // JOLTVERSION is read-only; setting it throws IllegalAccessError whose message is the
      // attribute name.
      new JoltSessionAttributes().setInt(JoltSessionAttributes.JOLTVERSION, 1);
      fail();
    } catch (IllegalAccessError e) {
      assertEquals(JoltSessionAttributes.JOLTVERSION, e.getMessage());
    }
  }

  @Test
  public void sessionOpensAndEnds() {
    JoltSessionAttributes attr = new JoltSessionAttributes();
    attr.setString(JoltSessionAttributes.APPADDRESS, "//127.0.0.1:" + server.getPort());
    // A separate session, so ending it leaves the shared session open for the other tests.
    JoltSession s = new JoltSession(attr, null, null, null, null);
    assertTrue(s.isAlive());
    s.endSession();
    assertFalse(s.isAlive());
  }

  @Test
  public void stringCallToUpper() {
    JoltRemoteService svc = new JoltRemoteService("TOUPPER", session);
    svc.setString("STRING", "hello jolt");
    // A null transaction makes the call outside any transaction.
    svc.call(null);
    // trim removes characters up to space, including trailing NUL bytes, so raw padding in the
    // reply does not break the comparison.
    assertEquals("HELLO JOLT", new String(svc.getBytes()).trim());
  }

  @Test
  public void fieldCallEcho() {
    JoltRemoteService svc = new JoltRemoteService("ECHO", session);
    svc.setString("NAME", "kim");
    svc.addInt("COUNT", 1);
    // Two add calls give COUNT two occurrences, at index 0 and 1; index 2 does not exist, so the
    // lookup further down returns its default of -1.
    svc.addInt("COUNT", 2);
    svc.setDouble("AMOUNT", 2.5);
    svc.call(null);
    assertEquals("kim", svc.getStringDef("NAME", null));
    assertEquals(2, svc.getOccurrenceCount("COUNT"));
    assertEquals(2, svc.getIntItemDef("COUNT", 1, -1));
    assertEquals(2.5, svc.getDoubleDef("AMOUNT", 0), 0);
    assertEquals(-1, svc.getIntItemDef("COUNT", 2, -1));
  }

  @Test
  public void carrayCallToUpper() {
    JoltRemoteService svc = new JoltRemoteService("TOUPPER", session);
    svc.addCarray("CARRAY", "abc".getBytes());
    svc.addCarray("CARRAY", "de".getBytes());
    svc.call(null);
    // Both CARRAY occurrences reach the service in order and come back as one upper-cased byte
    // sequence.
    assertEquals("ABCDE", new String(svc.getBytes()));
  }

  /** clear() drops the request values only; the same service object calls again. */
  @Test
  public void clearThenCallAgain() {
    JoltRemoteService svc = new JoltRemoteService("ECHO", session);
    svc.setString("NAME", "kim");
    svc.addInt("COUNT", 1);
    svc.call(null);
    // Only the request values are dropped, so the second call sends NAME alone and the reply has
    // no COUNT.
    svc.clear();
    svc.setString("NAME", "lee");
    svc.call(null);
    assertEquals("lee", svc.getStringDef("NAME", null));
    assertEquals(0, svc.getOccurrenceCount("COUNT"));
  }

  /** A service failure carries the server's user code and its reply. */
  @Test
  public void serviceFailIsApplicationException() {
    JoltRemoteService svc = new JoltRemoteService("FAIL", session);
    // The string sent here comes back as application code 7, both in the exception and on the
    // service object.
    svc.setString("STRING", "7");
    try {
      svc.call(null);
      fail();
    } catch (ApplicationException e) {
      assertEquals(7, e.getApplicationCode());
      assertSame(svc, e.getObject());
      assertEquals(7, svc.getApplicationCode());
    }
  }

  @Test
  public void unknownServiceIsServiceException() {
    JoltRemoteService svc = new JoltRemoteService("NOSUCH", session);
    svc.setString("STRING", "x");
    try {
      svc.call(null);
      fail();
    } catch (ServiceException e) {
      // An unknown service name is reported with errno 6.
      assertEquals(6, e.getErrno());
    }
  }

  @Test
  public void dialogueCallCallDone() {
    // Both calls go over the same open dialogue; done ends it after the second reply.
    JoltDialogueService dlg = new JoltDialogueService("CONV", session);
    dlg.setString("STRING", "one");
    dlg.call(null);
    assertEquals("ONE", new String(dlg.getBytes()).trim());
    dlg.clear();
    dlg.setString("STRING", "two");
    dlg.call(null);
    assertEquals("TWO", new String(dlg.getBytes()).trim());
    dlg.done();
  }

  @Test
  public void transactionCommitAndRollback() {
    JoltRemoteService svc = new JoltRemoteService("ECHO", session);
    svc.setString("NAME", "tx");
    // Each transaction is given 30 and the shared session. The first transaction is committed and
    // the second is rolled back.
    JoltTransaction tx = new JoltTransaction(30, session);
    svc.call(tx);
    tx.commit();
    tx = new JoltTransaction(30, session);
    svc.call(tx);
    tx.rollback();
    // After the rollback, the service still holds the reply of its last call.
    assertEquals("tx", svc.getStringDef("NAME", null));
  }
}
