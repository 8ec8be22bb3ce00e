/*
 * Plays the connector container for the Tmax resource adapter and exercises both directions of it.
 * main starts the adapter with this class as its bootstrap context, so the adapter's work runs
 * through the WorkManager methods here and its transaction completion calls reach the XATerminator
 * methods here. It then activates an endpoint serving TOUPPER, calls TOUPPER outbound through a
 * connection handle from a one-line connection manager and prints the reply. It keeps serving
 * inbound calls until standard input yields a byte, then deactivates the endpoint and stops the
 * adapter.
 */
package examples;

import com.renmeno.connector.cci.TmaxConnectionImpl;
import com.renmeno.connector.cci.TmaxRecord;
import com.renmeno.connector.spi.TmaxActivationSpec;
import com.renmeno.connector.spi.TmaxManagedConnectionFactoryImpl;
import com.renmeno.connector.spi.TmaxManagedConnectionImpl;
import com.renmeno.connector.spi.TmaxResourceAdapterImpl;

import java.lang.reflect.Method;
import java.util.Timer;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.MessageListener;
import javax.resource.cci.Record;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.XATerminator;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtRemoteService;

/**
 * Connector example: does a connector container's part for the Tmax resource adapter. Inbound:
 * starts the adapter on a listen port and activates an endpoint serving TOUPPER; outbound: calls
 * TOUPPER on a Tmax server (the stand-in of stubs/tmax-server) through the connection handle and
 * prints the reply. Then it serves inbound calls until Enter.
 * Arguments: listen-port tmax-host tmax-port text
 */
public class ConnectorExample implements BootstrapContext, WorkManager, XATerminator {
  /**
   * Set by the connection manager lambda when it builds a managed connection, so main can destroy
   * it after closing the handle. It holds only the last connection built.
   */
  static TmaxManagedConnectionImpl mc;

  public WorkManager getWorkManager() { return this; }
  public XATerminator getXATerminator() { return this; }
  public Timer createTimer() { return new Timer(true); }
  /**
   * Both doWork methods run the work on the calling thread and ignore the timeout, context and
   * listener.
   */
  public void doWork(Work w) { w.run(); }
  public void doWork(Work w, long t, ExecutionContext c, WorkListener l) { w.run(); }
  /**
   * startWork hands the work to scheduleWork and returns 0 as its start delay.
   */
  public long startWork(Work w) { scheduleWork(w); return 0; }
  public long startWork(Work w, long t, ExecutionContext c, WorkListener l) { scheduleWork(w); return 0; }
  /**
   * Each scheduled work gets a new thread of its own, with no pooling or limit.
   */
  public void scheduleWork(Work w) { new Thread(w).start(); }
  public void scheduleWork(Work w, long t, ExecutionContext c, WorkListener l) { scheduleWork(w); }
  /**
   * prepare always votes XA_OK, commit, rollback and forget do nothing, and recover reports no
   * in-doubt transactions.
   */
  public int prepare(Xid x) { return XAResource.XA_OK; }
  public void commit(Xid x, boolean onePhase) { }
  public void rollback(Xid x) { }
  public void forget(Xid x) { }
  public Xid[] recover(int flag) { return new Xid[0]; }

  /** The endpoint: upper-cases the string request it gets through TmaxRecord. */
  static class Upper implements MessageEndpoint, MessageListener {
    /**
     * Upper-cases the string in the record's own buffer and returns that same record as the reply.
     */
    public Record onMessage(Record record) {
      WebtBuffer msg = ((TmaxRecord) record).getMessage();
      msg.setString(msg.getString().toUpperCase());
      return record;
    }
    public void beforeDelivery(Method m) { }
    public void afterDelivery() { }
    public void release() { }
  }

  public static void main(String[] args) throws Exception {
    TmaxResourceAdapterImpl ra = new TmaxResourceAdapterImpl();
    ra.setPort(Integer.valueOf(args[0]));
    ra.setConnectionName("example-in");
    ra.start(new ConnectorExample());
    TmaxActivationSpec spec = new TmaxActivationSpec();
    spec.setServiceName("TOUPPER");
    // Each createEndpoint call gives a new Upper and ignores the XAResource, and delivery is
    // reported as not transacted for every method.
    MessageEndpointFactory mef = new MessageEndpointFactory() {
      public MessageEndpoint createEndpoint(XAResource xa) { return new Upper(); }
      public boolean isDeliveryTransacted(Method m) { return false; }
    };
    ra.endpointActivation(mef, spec);

    TmaxManagedConnectionFactoryImpl mcf = new TmaxManagedConnectionFactoryImpl();
    mcf.setHost(args[1]);
    mcf.setHost_port(Integer.valueOf(args[2]));
    mcf.setConnectionName("example-out");
    // Every allocation creates a new managed connection with no pooling, records it in mc and
    // returns a handle from it.
    ConnectionManager cm = (f, cri) -> {
      mc = (TmaxManagedConnectionImpl) f.createManagedConnection(null, cri);
      return mc.getConnection(null, cri);
    };
    // The handle is cast to TmaxConnectionImpl to reach its WebT connection, over which
    // WebtRemoteService calls TOUPPER directly.
    Connection handle = ((ConnectionFactory) mcf.createConnectionFactory(cm)).getConnection();
    WebtRemoteService service = new WebtRemoteService("TOUPPER", ((TmaxConnectionImpl) handle).getWebtConnection());
    WebtBuffer request = service.createStringBuffer();
    request.setString(args[3]);
    System.out.println(service.tpcall(request).getString());
    handle.close();
    mc.destroy();

    System.out.println("serving TOUPPER on port " + args[0] + ", press Enter to stop");
    // Blocks until standard input yields a byte or ends, for example when Enter is pressed.
    System.in.read();
    // Deactivation passes the same factory and spec objects that were used for activation.
    ra.endpointDeactivation(mef, spec);
    ra.stop();
  }
}
