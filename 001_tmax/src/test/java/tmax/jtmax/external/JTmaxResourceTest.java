package tmax.jtmax.external;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
import javax.management.StandardMBean;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.transaction.TransactionManagerImpl;

import org.junit.BeforeClass;
import org.junit.Test;

import tmax.common.BufferAccess;
import tmax.jtmax.JtmaxService;
import tmax.server.TmaxServer;
import tmax.server.TmaxServer.Frame;
import tmax.webt.WebtBuffer;
import tmax.webt.external.WebtMBeanServerRegister;
import tmax.webt.external.WebtResourceTest;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtStringBuffer;

/** A jtmax context booted as the host boots it; the Tmax stand-in's frames play the caller. */
public class JTmaxResourceTest {
  private static int port;
  static volatile int committed;

  /** A resource that votes yes and counts the commits it gets. */
  static class Branch implements XAResource {
    public void start(Xid x, int f) { }
    public void end(Xid x, int f) { }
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
    private String suffix = "";
    public void setSuffix(String suffix) { this.suffix = suffix; }
    public void initialize() { }
    public void destroy() { }
    public BufferAccess service(BufferAccess request) {
      Transaction tx = TransactionManagerImpl.txManager.getTransaction();
      try {
        if (tx != null) tx.enlistResource(new Branch());
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      WebtStringBuffer reply = new WebtStringBuffer();
      reply.setString(request.getString().toUpperCase() + suffix);
      return reply;
    }
  }

  /** A bean service that answers how many calls its instance has had (after its "start"). */
  public static class Counter implements JtmaxService {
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

  private static Object proxy(Class<?> type, InvocationHandler h) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, h);
  }

  @BeforeClass
  public static void boot() throws Exception {
    Object bean = proxy(Reverser.class, (o, m, a) -> {
      byte[] in = (byte[]) a[0], out = new byte[in.length];
      for (int i = 0; i < in.length; i++) out[i] = in[in.length - 1 - i];
      WebtCarrayBuffer reply = new WebtCarrayBuffer();
      reply.setBytes(out);
      return reply;
    });
    WebtResourceTest.context().rebind("ejb/Reverser", proxy(ReverserHome.class, (o, m, a) -> bean));
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    Map<String, String> p = new Hashtable<String, String>();
    p.put("ctx.listen-port", String.valueOf(port));
    p.put("ctx.mbean", "true");
    p.put("ctx.beans-service.TOUPPER.class-name", Upper.class.getName());
    p.put("ctx.beans-service.TOUPPER.property.suffix.type", "java.lang.String");
    p.put("ctx.beans-service.TOUPPER.property.suffix.value", "!");
    p.put("ctx.beans-service.CACHED.class-name", Counter.class.getName());
    p.put("ctx.beans-service.CACHED.property.start.type", "java.lang.Integer");
    p.put("ctx.beans-service.CACHED.property.start.value", "10");
    p.put("ctx.beans-service.PERCALL.class-name", Counter.class.getName());
    p.put("ctx.beans-service.PERCALL.create-per-invoke", "true");
    p.put("ctx.ejb-service.REVERSE.export-name", "ejb/Reverser");
    p.put("ctx.ejb-service.REVERSE.method-name", "reverse");
    p.put("ctx.ejb-service.REVERSE.method-signature", "bytes");
    JTmaxResource resource = new JTmaxResource();
    resource.setProperties(p);
    resource.initResources(null);
  }

  static Frame frame(int msgtype, String svc, String text) {
    Frame f = new Frame();
    f.msgtype = msgtype;
    f.seqno = 42;
    f.setName(svc);
    f.setString(text);
    return f;
  }

  private static Frame call(String svc, String text) throws Exception {
    return TmaxServer.call("127.0.0.1", port, frame(3, svc, text));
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
    call("CACHED", "");
    assertEquals("12", call("CACHED", "").text());
    call("PERCALL", "");
    assertEquals("1", call("PERCALL", "").text());
  }

  @Test
  public void ejbServiceGetsBytesAndItsBufferIsReturned() throws Exception {
    Frame request = frame(3, "REVERSE", "");
    request.type = 10;
    request.body = "abc".getBytes();
    Frame reply = TmaxServer.call("127.0.0.1", port, request);
    assertEquals(1003, reply.msgtype);
    assertEquals(42, reply.seqno);
    assertEquals("REVERSE", reply.name());
    assertEquals("cba", reply.text());
  }

  @Test
  public void pingIsAnswered() throws Exception {
    assertEquals(1203, TmaxServer.call("127.0.0.1", port, frame(203, "", "")).msgtype);
  }

  @Test
  public void adminMBeanAnswersFromTheRunningContext() throws Exception {
    MBeanServer mbs = WebtMBeanServerRegister.getMBeanServer();
    ObjectName name = mbs.queryNames(new ObjectName("JEUS:jeusType=JTmaxAdmin,name=ctx,*"), null).iterator().next();
    Object[] svc = { "TOUPPER" };
    String[] sig = { String.class.getName() };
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

  @Test
  public void transactionalCallIsPreparedRecoveredAndCommitted() throws Exception {
    Frame request = frame(3, "TOUPPER", "a");
    request.flags = 0x2000000 | 0x8000000;
    request.nclhno = request.xseq = request.bqual = 0x01020304;
    Frame prepare = request.reply(112, 9, new byte[0]);
    try (Socket s = new Socket("127.0.0.1", port)) {
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      DataInputStream in = new DataInputStream(s.getInputStream());
      request.write(out);
      assertEquals(1003, Frame.read(in).msgtype);
      prepare.write(out);
      Frame reply = Frame.read(in);
      assertEquals(1112, reply.msgtype);
      assertEquals(0, reply.rcode);
    }
    try (Socket s = new Socket("127.0.0.1", port)) {
      Frame recover = Frame.read(new DataInputStream(s.getInputStream()));   // sent on connect
      assertEquals(173, recover.msgtype);
      assertEquals(1, recover.rcode);
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(body);
      d.writeInt(113);                       // commit
      d.write(recover.body, 4, 12);          // the xid as it came
      d.writeInt(0);
      recover.reply(1173, 9, body.toByteArray()).write(new DataOutputStream(s.getOutputStream()));
      for (int i = 0; i < 50 && committed == 0; i++) Thread.sleep(50);
      assertEquals(1, committed);
    }
  }

  @Test
  public void callBeforeEjbModuleIsDeployedGetsNotReadyThenNotice() throws Exception {
    int irtPort;
    try (ServerSocket s = new ServerSocket(0)) { irtPort = s.getLocalPort(); }
    Map<String, String> p = new Hashtable<String, String>();
    p.put("irt.listen-port", String.valueOf(irtPort));
    p.put("irt.irt-period", "1");
    p.put("irt.ejb-service.LATER.export-name", "ejb/Later");
    p.put("irt.ejb-service.LATER.method-name", "reverse");
    p.put("irt.ejb-service.LATER.method-signature", "bytes");
    JTmaxResource resource = new JTmaxResource();
    resource.setProperties(p);
    resource.initResources(null);
    try (Socket s = new Socket("127.0.0.1", irtPort)) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      Frame call = frame(3, "LATER", "abc");
      call.magic = TmaxServer.V4;
      call.write(new DataOutputStream(s.getOutputStream()));
      Frame reply = Frame.read(in);
      assertEquals(2003, reply.msgtype);
      assertEquals(24, reply.flags);
      assertEquals(0x20000000, reply.reserved & 0x20000000);
      MBeanServer mbs = WebtMBeanServerRegister.getMBeanServer();   // the host deploys the module
      mbs.registerMBean(new StandardMBean((Runnable) () -> { }, Runnable.class), new ObjectName(
          "JEUS:j2eeType=EJBModule,J2EEServer=" + WebtMBeanServerRegister.getContainerName() + ",name=ejb/Later"));
      s.setSoTimeout(15000);
      assertEquals(179, Frame.read(in).msgtype);
    }
  }
}
