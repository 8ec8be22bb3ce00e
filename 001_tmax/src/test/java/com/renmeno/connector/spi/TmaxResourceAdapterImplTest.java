/*
 * Tests the inbound side of the resource adapter. Container implements BootstrapContext,
 * WorkManager and XATerminator in one object: it runs scheduled Work on new threads and doWork on
 * the caller's thread, and it records the imported Xid and the terminator calls so the tests can
 * assert on them. Before each test, a ServerSocket is bound briefly to find a free port, and the
 * adapter is started on that port. Each test then connects as a peer and exchanges raw Frame
 * objects: a service call that reaches a proxied MessageListener endpoint, a call made after
 * deactivation, and a transactional call whose prepare and commit reach the container's
 * terminator. The static counter released counts the endpoint's release calls and is reset in
 * start.
 */
package com.renmeno.connector.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.renmeno.connector.cci.TmaxRecord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;

import javax.resource.cci.MessageListener;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.XATerminator;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Before;
import org.junit.Test;

import tmax.server.TmaxServer.Frame;
import tmax.webt.WebtBuffer;
import tmax.webt.jeus.TmaxXid;

public class TmaxResourceAdapterImplTest {
  private TmaxResourceAdapterImpl ra;
  private Container container = new Container();
  private int port;
  static int released;

  /** The container's part: Work runs on its own thread (schedule) or on the caller's (doWork). */
  static class Container implements BootstrapContext, WorkManager, XATerminator {
    /**
     * Holds the Xid from the ExecutionContext of the last context-carrying doWork, which lets a
     * test check the Xid the adapter imported from a frame.
     */
    Xid imported;
    /**
     * prepare, commit and rollback append to it in call order; a two-phase commit leaves "prepare
     * commitfalse ".
     */
    String calls = "";
    public WorkManager getWorkManager() { return this; }
    public XATerminator getXATerminator() { return this; }
    public Timer createTimer() { return new Timer(true); }
    public void doWork(Work w) { w.run(); }
    /**
     * Only this overload records the Xid, and it runs the work on the calling thread.
     */
    public void doWork(Work w, long t, ExecutionContext c, WorkListener l) { imported = c.getXid(); w.run(); }
    public long startWork(Work w) { scheduleWork(w); return 0; }
    public long startWork(Work w, long t, ExecutionContext c, WorkListener l) { scheduleWork(w); return 0; }
    /**
     * Each scheduled Work gets a fresh thread, and both startWork overloads and the
     * context-carrying scheduleWork route here.
     */
    public void scheduleWork(Work w) { new Thread(w).start(); }
    public void scheduleWork(Work w, long t, ExecutionContext c, WorkListener l) { scheduleWork(w); }
    public int prepare(Xid x) { calls += "prepare "; return XAResource.XA_OK; }
    public void commit(Xid x, boolean onePhase) { calls += "commit" + onePhase + " "; }
    public void rollback(Xid x) { calls += "rollback "; }
    public void forget(Xid x) { }
    /**
     * Always returns exactly one Xid.
     */
    public Xid[] recover(int flag) { return new Xid[] { new TmaxXid(1, 2, 3) }; }
  }

  /** An endpoint (MessageListener) that upper-cases the string request in place. */
  static MessageEndpointFactory upperEndpoint() {
    return new MessageEndpointFactory() {
      public MessageEndpoint createEndpoint(XAResource xa) {
        // The proxy implements both MessageEndpoint and MessageListener, so one handler serves
        // onMessage, release and every other method; every method except onMessage returns null.
        return (MessageEndpoint) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { MessageEndpoint.class, MessageListener.class }, (p, m, args) -> {
              // Static so that the lambda handler can reach it; it counts release calls across all
              // endpoints.
              if (m.getName().equals("release")) released++;
              if (!m.getName().equals("onMessage")) return null;
              WebtBuffer msg = ((TmaxRecord) args[0]).getMessage();
              // Changes the record's buffer in place and returns that same record as the result.
              msg.setString(msg.getString().toUpperCase());
              return args[0];
            });
      }
      // Reports delivery as not transacted for every method.
      public boolean isDeliveryTransacted(Method m) { return false; }
    };
  }

  @Before
  public void start() throws Exception {
    released = 0;
    // Binding port 0 and closing the socket at once yields a port that the adapter then listens
    // on.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    ra = new TmaxResourceAdapterImpl();
    ra.setPort(port);
    ra.setConnectionName("ratest");
    // The container is passed as the BootstrapContext, so the adapter's work and terminator calls
    // land on this object.
    ra.start(container);
  }

  private Socket connect() throws Exception {
    // Retries every 100 ms for up to 51 attempts (about 5 seconds), because the adapter may not be
    // accepting yet when start returns.
    for (int i = 0; ; i++) {
      try {
        return new Socket("127.0.0.1", port);
      } catch (ConnectException e) {
        if (i == 50) throw e;
        Thread.sleep(100);
      }
    }
  }

  @Test
  public void stopClosesPortAndListeners() throws Exception {
    Socket s = connect();
    // Gives the adapter time to accept the socket and start reading from it before stop.
    Thread.sleep(200);
    ra.stop();
    assertEquals(-1, s.getInputStream().read());   // the listener's socket is closed
    s.close();
    // Retries for about 5 seconds, since the port can be freed a little after stop returns.
    for (int i = 0; ; i++) {   // nothing listens on the port any more (the accept thread lets go of it)
      try {
        new ServerSocket(port).close();
        break;
      } catch (java.net.BindException e) {
        if (i == 50) throw e;
        Thread.sleep(100);
      }
    }
  }

  @Test
  public void inboundCallReachesEndpoint() throws Exception {
    TmaxActivationSpec spec = new TmaxActivationSpec();
    try {
      // A fresh spec has no ServiceName, so validate is expected to throw
      // InvalidPropertyException.
      spec.validate();
      fail("a spec without ServiceName passed");
    } catch (InvalidPropertyException e) { }
    // A comma-separated list of services; the calls below use only TOUPPER.
    spec.setServiceName("TOUPPER,UPPER2");
    MessageEndpointFactory mef = upperEndpoint();
    ra.endpointActivation(mef, spec);
    try (Socket s = connect()) {
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      DataInputStream in = new DataInputStream(s.getInputStream());
      Frame request = new Frame();
      request.msgtype = 3;
      // The reply has to carry seqno 7 back, which is how the test matches it to this request.
      request.seqno = 7;
      request.setName("TOUPPER");
      request.setString("abc");
      request.write(out);
      Frame reply = Frame.read(in);
      assertEquals(1003, reply.msgtype);
      assertEquals(7, reply.seqno);
      assertEquals("ABC", reply.text());
      // One delivered call has led to exactly one release of the endpoint.
      assertEquals(1, released);

      // The same socket is reused after deactivation, so the connection stays open while the
      // service is gone, and the second call gets a different reply.
      ra.endpointDeactivation(mef, spec);
      request.write(out);
      reply = Frame.read(in);
      assertEquals(2003, reply.msgtype);
      assertEquals(24, reply.flags);
    } finally {
      ra.stop();
    }
  }

  @Test
  public void inboundTransactionGoesToContainersTerminator() throws Exception {
    TmaxActivationSpec spec = new TmaxActivationSpec();
    spec.setServiceName("TOUPPER");
    ra.endpointActivation(upperEndpoint(), spec);
    try (Socket s = connect()) {
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      DataInputStream in = new DataInputStream(s.getInputStream());
      Frame call = new Frame();
      call.msgtype = 3;
      call.setName("TOUPPER");
      call.setString("a");
      // These flag bits, together with nclhno, xseq and bqual all set to 5, make the adapter
      // import TmaxXid(5, 5, 5) through doWork, as checked just below.
      call.flags = 0x2000000 | 0x8000000;
      call.nclhno = call.xseq = call.bqual = 5;
      call.write(out);
      assertEquals(1003, Frame.read(in).msgtype);
      assertEquals(new TmaxXid(5, 5, 5), container.imported);
      // reply builds a frame from the call's fields with a new msgtype. After the two follow-up
      // frames, the container's calls read "prepare commitfalse ", so they drove a prepare and
      // then a two-phase commit.
      call.reply(112, 9, new byte[0]).write(out);
      assertEquals(1112, Frame.read(in).msgtype);
      call.reply(113, 9, new byte[0]).write(out);
      assertEquals(1113, Frame.read(in).msgtype);
      assertEquals("prepare commitfalse ", container.calls);
      call.reply(174, 9, new byte[0]).write(out);
      Frame recover = Frame.read(in);
      assertEquals(173, recover.msgtype);
      assertEquals(1, recover.rcode);
    } finally {
      // Stopping in finally frees the port and the adapter's threads even when an assertion fails.
      ra.stop();
    }
  }
}
