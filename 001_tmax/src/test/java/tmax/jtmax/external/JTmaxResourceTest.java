/*
 * Boots one JTmaxResource from properties for three bean services and one EJB service, then drives
 * it over plain sockets with hand-built Frames and with Caller scripts. boot runs once before any
 * test: it binds a ReverserHome in the naming context, picks a free port, stores it in port and
 * starts the resource there, so every test reaches the same running context. Branch.commit bumps
 * the shared committed counter, which the transaction test compares before and after its script.
 * The last test boots a second context through Host.boot from a properties file in tmp and shuts
 * that host down itself.
 */
package tmax.jtmax.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.server.Host;
import jeus.transaction.TransactionManagerImpl;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tmax.common.BufferAccess;
import tmax.jtmax.JtmaxService;
import tmax.server.Caller;
import tmax.server.TmaxServer.Frame;
import tmax.webt.WebtBuffer;
import tmax.webt.external.WebtMBeanServerRegister;
import tmax.webt.external.WebtResourceTest;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtStringBuffer;

/** A jtmax context booted as the host boots it; the Tmax stand-in's frames play the caller. */
public class JTmaxResourceTest {
  /**
   * Class-scoped folder; the host test writes its host.properties into it.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Set once in boot and read by every call; it is also the value the admin MBean must report as
   * ListenPort.
   */
  private static int port;
  /**
   * Written by Branch.commit inside the resource and read by the test thread, hence volatile;
   * tests assert only its change, never its absolute value.
   */
  static volatile int committed;

  /** A resource that votes yes and counts the commits it gets. */
  static class Branch implements XAResource {
    public void start(Xid x, int f) { }
    public void end(Xid x, int f) { }
    /**
     * Voting XA_OK lets a two-phase commit go on past prepare to commit.
     */
    public int prepare(Xid x) { return XA_OK; }
    public void commit(Xid x, boolean one) { committed++; }
    public void rollback(Xid x) { }
    public void forget(Xid x) { }
    public Xid[] recover(int f) { return new Xid[0]; }
    public boolean isSameRM(XAResource r) { return r == this; }
    public int getTransactionTimeout() { return 0; }
    public boolean setTransactionTimeout(int t) { return false; }
  }

  /**
   * A bean service: upper-cases the string it gets and appends its "suffix" property; inside a
   * transaction it enlists a Branch.
   */
  public static class Upper implements JtmaxService {
    /**
     * Empty unless the suffix property is set; boot sets it to "!", so "hello" comes back as
     * "HELLO!".
     */
    private String suffix = "";
    public void setSuffix(String suffix) { this.suffix = suffix; }
    public void initialize() { }
    public void destroy() { }
    public BufferAccess service(BufferAccess request) {
      // Null outside a transaction, so plain calls enlist nothing; inside one, each call enlists a
      // fresh Branch, which is how the committed count rises by one per committed transaction that
      // made a call.
      Transaction tx = TransactionManagerImpl.txManager.getTransaction();
      try {
        if (tx != null) tx.enlistResource(new Branch());
      } catch (Exception e) {
        // service declares no checked exceptions, so an enlist failure is rethrown unchecked.
        throw new IllegalStateException(e);
      }
      WebtStringBuffer reply = new WebtStringBuffer();
      reply.setString(request.getString().toUpperCase() + suffix);
      return reply;
    }
  }

  /** A bean service that answers how many calls its instance has had (after its "start"). */
  public static class Counter implements JtmaxService {
    /**
     * Counts on the instance, so the answer depends on whether the context keeps that instance
     * between calls.
     */
    private int calls;
    public void setStart(int start) { calls = start; }
    public void initialize() { }
    public void destroy() { }
    public BufferAccess service(BufferAccess request) {
      WebtStringBuffer reply = new WebtStringBuffer();
      reply.setString(String.valueOf(++calls));
      return reply;
    }
  }

  /** An EJB as JtmaxEJBService finds it: a home with create() bound under the export name. */
  public interface Reverser extends EJBObject { WebtBuffer reverse(byte[] data); }
  public interface ReverserHome extends EJBHome { Reverser create(); }

  /**
   * Builds a JDK dynamic proxy for one interface through that interface's class loader, so the
   * beans here need no implementing classes.
   */
  private static Object proxy(Class<?> type, InvocationHandler h) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, h);
  }

  @BeforeClass
  public static void boot() throws Exception {
    // Any method on this proxy reverses the first argument's bytes, e.g. "abc" to "cba", and wraps
    // them in a carray buffer.
    Object bean = proxy(Reverser.class, (o, m, a) -> {
      byte[] in = (byte[]) a[0], out = new byte[in.length];
      for (int i = 0; i < in.length; i++) out[i] = in[in.length - 1 - i];
      WebtCarrayBuffer reply = new WebtCarrayBuffer();
      reply.setBytes(out);
      return reply;
    });
    // The home proxy returns the same bean for any method, create() included; rebind replaces an
    // existing binding instead of failing on it.
    WebtResourceTest.context().rebind("ejb/Reverser", proxy(ReverserHome.class, (o, m, a) -> bean));
    // Opening port 0 and closing the socket at once yields a free port for the resource to listen
    // on.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    // Keys follow ctx.<kind>.<SERVICE>.<setting>; the same ctx appears in the MBean name the admin
    // test queries.
    Map<String, String> p = new Hashtable<String, String>();
    p.put("ctx.listen-port", String.valueOf(port));
    p.put("ctx.mbean", "true");
    // Bean properties come as a type and a value string; suffix is declared java.lang.String and
    // start java.lang.Integer to match setSuffix and setStart.
    p.put("ctx.beans-service.TOUPPER.class-name", Upper.class.getName());
    p.put("ctx.beans-service.TOUPPER.property.suffix.type", "java.lang.String");
    p.put("ctx.beans-service.TOUPPER.property.suffix.value", "!");
    p.put("ctx.beans-service.CACHED.class-name", Counter.class.getName());
    p.put("ctx.beans-service.CACHED.property.start.type", "java.lang.Integer");
    p.put("ctx.beans-service.CACHED.property.start.value", "10");
    p.put("ctx.beans-service.PERCALL.class-name", Counter.class.getName());
    // Same class as CACHED, but create-per-invoke gives each call a new Counter, so its count
    // never passes 1.
    p.put("ctx.beans-service.PERCALL.create-per-invoke", "true");
    p.put("ctx.ejb-service.REVERSE.export-name", "ejb/Reverser");
    p.put("ctx.ejb-service.REVERSE.method-name", "reverse");
    // The bytes signature hands the request body to reverse as its byte[] argument.
    p.put("ctx.ejb-service.REVERSE.method-signature", "bytes");
    JTmaxResource resource = new JTmaxResource();
    resource.setProperties(p);
    // Starts the context listening on port; the tests connect only after this returns.
    resource.initResources(null);
  }

  /**
   * A fixed seqno of 42 lets each test check that the reply echoes the request's sequence number.
   */
  static Frame frame(int msgtype, String svc, String text) {
    Frame f = new Frame();
    f.msgtype = msgtype;
    f.seqno = 42;
    f.setName(svc);
    f.setString(text);
    return f;
  }

  /**
   * One call: sends the request and returns its reply. Recovery requests (173) that come first are
   * answered with 1173, each in-doubt record decided as rollback.
   */
  static Frame call(Frame request) throws Exception {
    try (Socket s = new Socket("127.0.0.1", port)) {
      // A thirty-second read timeout turns a missing reply into a failed test instead of a hang.
      s.setSoTimeout(30000);
      DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      request.write(out);
      // Reads frames until one is not a recovery request; that first other frame is taken as the
      // reply to request.
      while (true) {
        Frame f = Frame.read(in);
        if (f.msgtype != 173) return f;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        DataInputStream b = new DataInputStream(new ByteArrayInputStream(f.body));
        // rcode gives the record count and each record is 20 bytes (int, 12-byte xid, int); the
        // available() check stops at a short body. With rcode 1 and a 20-byte body, one 20-byte
        // answer goes out: 114, the same xid, 0.
        for (int i = 0; i < f.rcode && b.available() >= 20; i++) {
          b.readInt(); byte[] xid = new byte[12]; b.readFully(xid); b.readInt();
          d.writeInt(114); d.write(xid); d.writeInt(0);
        }
        // The answer goes out on the same socket, and the loop then reads again for the real
        // reply.
        f.reply(1173, 9, bo.toByteArray()).write(out);
      }
    }
  }

  private static Frame call(String svc, String text) throws Exception {
    return call(frame(3, svc, text));
  }

  @Test
  public void beanServiceGetsItsComputedReply() throws Exception {
    Frame reply = call("TOUPPER", "hello");
    assertEquals(1003, reply.msgtype);
    assertEquals(42, reply.seqno);
    assertEquals("TOUPPER", reply.name());
    assertEquals("HELLO!", reply.text());
  }

  @Test
  public void cachedInstanceIsKeptAndPerInvokeIsNew() throws Exception {
    // The first CACHED call moves the kept instance from 10 to 11, so the second reads 12; PERCALL
    // gets a fresh Counter each time and answers 1 however often it is called.
    call("CACHED", "");
    assertEquals("12", call("CACHED", "").text());
    call("PERCALL", "");
    assertEquals("1", call("PERCALL", "").text());
  }

  @Test
  public void ejbServiceGetsBytesAndItsBufferIsReturned() throws Exception {
    Frame request = frame(3, "REVERSE", "");
    // Type and body are set directly instead of through setString, so the raw bytes "abc" travel
    // as the EJB's byte[] argument and "cba" comes back.
    request.type = 10;
    request.body = "abc".getBytes();
    Frame reply = call(request);
    assertEquals(1003, reply.msgtype);
    assertEquals(42, reply.seqno);
    assertEquals("REVERSE", reply.name());
    assertEquals("cba", reply.text());
  }

  @Test
  public void adminMBeanAnswersFromTheRunningContext() throws Exception {
    MBeanServer mbs = WebtMBeanServerRegister.getMBeanServer();
    // Takes the first MBean whose name matches the JTmaxAdmin pattern for context ctx.
    ObjectName name = mbs.queryNames(new ObjectName("JEUS:jeusType=JTmaxAdmin,name=ctx,*"), null).iterator().next();
    Object[] svc = { "TOUPPER" };
    String[] sig = { String.class.getName() };
    // Only the change is asserted, since other tests also call TOUPPER in an unfixed order.
    int before = (Integer) mbs.invoke(name, "getCallCount", svc, sig);
    call("TOUPPER", "x");
    assertEquals(before + 1, mbs.invoke(name, "getCallCount", svc, sig));
    assertEquals(port, mbs.getAttribute(name, "ListenPort"));
  }

  @Test
  public void unknownServiceGetsNoEntryReply() throws Exception {
    Frame reply = call("NOSUCH", "x");
    assertEquals(2003, reply.msgtype);
    assertEquals(6, reply.flags);
    assertEquals(0, reply.body.length);
  }

  /**
   * Runs Caller script steps on one connection and returns all it printed; carriage returns are
   * removed so the expected strings can use \n alone.
   */
  private static String steps(int port, String... steps) throws Exception {
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try (Caller caller = new Caller("127.0.0.1", port, new PrintStream(printed, true))) {
      for (String step : steps) caller.step(step);
    }
    return printed.toString().replace("\r", "");
  }

  @Test
  public void callerRunsTransactionsRecoveryAndPing() throws Exception {
    int before = committed;
    // Expected log: each call line, then the control reply: 1112 after prepare, 1113 after commit,
    // 1116 after commit1, 1114 after rollback. Transaction 4 is prepared but never decided, so
    // recover reports it in doubt.
    String call = "1003 flags=0 rcode=0 [", inDoubt = "173 flags=0 rcode=1 [xid 4.4.4 decision 0]\n";
    assertEquals(call + "A!]\n1112 flags=0 rcode=0 []\n1113 flags=0 rcode=0 []\n" + call + "B!]\n1116 flags=0 rcode=0 []\n"
        + call + "C!]\n1114 flags=0 rcode=0 []\n" + call + "D!]\n1112 flags=0 rcode=0 []\n" + inDoubt,
        steps(port, "begin 1", "call TOUPPER a", "prepare", "commit", "begin 2", "call TOUPPER b", "commit1", "begin 3",
            "call TOUPPER c", "rollback", "begin 4", "call TOUPPER d", "prepare", "recover"));
    // A new connection first gets the in-doubt notice for transaction 4; deciding commit finishes
    // it, after which ping answers 1203.
    assertEquals(inDoubt + "1203 flags=0 rcode=0 []\n", steps(port, "wait 5000 173", "decide commit", "ping"));   // 173 on connect
    // Transactions 1, 2 and 4 commit and 3 rolls back, each with one TOUPPER call and so one
    // Branch, giving three commits.
    assertEquals(before + 3, committed);
  }

  /** An EJB for the host to deploy: add(int, String) answers an int. */
  public interface Adder extends EJBObject { int add(int n, String number); }
  public interface AdderHome extends EJBHome { Adder create(); }

  /**
   * main binds an AdderHome under its first argument in the default InitialContext.
   */
  public static class AdderEjb {
    public static void main(String[] args) throws Exception {
      // add(2, "40") gives 2 + 40 = 42.
      Object bean = proxy(Adder.class, (o, m, a) -> (Integer) a[0] + Integer.parseInt((String) a[1]));
      new InitialContext().rebind(args[0], proxy(AdderHome.class, (o, m, a) -> bean));
    }
  }

  @Test
  public void hostDeploySendsReadyNoticeAndEjbAnswersScalar() throws Exception {
    int irtPort;
    // Free port for the irt context, found the same way as in boot.
    try (ServerSocket s = new ServerSocket(0)) { irtPort = s.getLocalPort(); }
    File settings = tmp.newFile("host.properties");
    try (FileWriter w = new FileWriter(settings)) {
      // ADD points at ejb/Later, which nothing binds until the deploy below, so the first call
      // meets an EJB that is not there yet.
      w.write("resources=jtmax\njtmax.class=" + JTmaxResource.class.getName() + "\njtmax.irt.listen-port=" + irtPort
          + "\njtmax.irt.irt-period=1\njtmax.irt.fdl-file=webt.fdl\njtmax.irt.ejb-service.ADD.export-name=ejb/Later\n"
          + "jtmax.irt.ejb-service.ADD.method-name=add\njtmax.irt.ejb-service.ADD.method-signature=int,string\n");
    }
    Host host = Host.boot(settings.getPath());
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try (Caller caller = new Caller("127.0.0.1", irtPort, new PrintStream(printed, true));
        Caller newer = new Caller("127.0.0.1", irtPort, new PrintStream(new ByteArrayOutputStream(), true))) {
      // Loads the field definitions from the test resources so EJB_ARG_INT and EJB_ARG_STRING
      // resolve to keys.
      caller.step("fdl " + new File(getClass().getResource("/webt.fdl").toURI()));
      caller.step("field ADD EJB_ARG_INT=2 EJB_ARG_STRING=40");
      // Before deploy, the reply is 2003 with flags 24 and the request fields echoed back instead
      // of a result.
      assertEquals("2003 flags=24 rcode=0 [EJB_ARG_INT=2, EJB_ARG_STRING=40]\n", printed.toString());
      newer.step("ping"); // the ready notice still goes to the connection that was told not-ready
      // The deploy command names AdderEjb and the export name ADD waits on.
      host.execute("deploy " + AdderEjb.class.getName() + " ejb/Later");
      // Waits up to 15000 ms for the 179 notice on the first connection before calling again.
      caller.step("wait 15000 179");
      caller.step("field ADD EJB_ARG_INT=2 EJB_ARG_STRING=40");
      // The log must end with the 179 notice followed by the real reply carrying 42.
      assertTrue(printed.toString(), printed.toString().endsWith("179 flags=0 rcode=0 []\n1003 flags=0 rcode=0 [EJB_RESULT_INT=42]\n"));
    } finally {
      host.shutdown();
    }
  }
}
