/*
 * Tests the outbound side of the connector against a local TmaxServer that is started on a free
 * port before each test and stopped after it. The first test plays the container through a
 * ConnectionManager lambda: the lambda creates a managed connection, registers a listener on it
 * and hands out a handle. The test then calls TOUPPER through that handle inside a local
 * transaction and checks that closing the handle fires CONNECTION_CLOSED carrying that same
 * handle. The second test turns on XA support and checks that the managed connection exposes an
 * XAResource. The fields mc and closed are written by the lambda and the listener and read by the
 * test afterwards.
 */
package com.renmeno.connector.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.renmeno.connector.cci.TmaxConnectionImpl;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.LocalTransaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tmax.server.TmaxServer;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtRemoteService;

public class TmaxManagedConnectionFactoryImplTest {
  /**
   * Set inside the ConnectionManager lambda, so it is non-null only after the factory's
   * getConnection has gone through that lambda.
   */
  private TmaxManagedConnectionImpl mc;
  /**
   * The last event the listener saw; it stays null until the handle is closed.
   */
  private ConnectionEvent closed;
  private TmaxServer server;
  private TmaxManagedConnectionFactoryImpl mcf = new TmaxManagedConnectionFactoryImpl();

  @Before
  public void start() throws Exception {
    // Port 0 lets the server take any free port, and start returns the server, so getPort can be
    // read from it right away.
    server = new TmaxServer(0).start();
    mcf.setHost("127.0.0.1");
    // Each test creates its factories after this method runs, so they use this host and port.
    mcf.setHost_port(server.getPort());
  }

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void handleOverManagedConnectionCallsAndCloses() throws Exception {
    mcf.setConnectionName("outbound-test");
    // the container's part: a managed connection per allocation, with its event listener
    ConnectionManager cm = (f, cri) -> {
      mc = (TmaxManagedConnectionImpl) f.createManagedConnection(null, cri);
      mc.addConnectionEventListener(new ConnectionEventListener() {
        public void connectionClosed(ConnectionEvent e) { closed = e; }
        public void localTransactionStarted(ConnectionEvent e) { }
        public void localTransactionCommitted(ConnectionEvent e) { }
        public void localTransactionRolledback(ConnectionEvent e) { }
        public void connectionErrorOccurred(ConnectionEvent e) { }
      });
      // The handle returned here is what getConnection returns to the test, which ties the handle
      // to the mc field.
      return mc.getConnection(null, cri);
    };
    Connection handle = ((ConnectionFactory) mcf.createConnectionFactory(cm)).getConnection();

    WebtRemoteService svc = new WebtRemoteService("TOUPPER", ((TmaxConnectionImpl) handle).getWebtConnection());
    WebtBuffer request = svc.createStringBuffer();
    request.setString("abc");
    // The transaction comes from the managed connection, not from the handle, and it is begun
    // before tpcall so that the call runs inside it.
    LocalTransaction tx = mc.getLocalTransaction();
    tx.begin();
    assertEquals("ABC", svc.tpcall(request).getString());
    tx.commit();

    handle.close();
    assertEquals(ConnectionEvent.CONNECTION_CLOSED, closed.getId());
    // assertSame checks that the event names the very object the application closed.
    assertSame(handle, closed.getConnectionHandle());
    // The lambda container keeps no pool, so the test destroys the managed connection itself.
    mc.destroy();
  }

  @Test
  public void xaFactoryGivesXAResource() throws Exception {
    mcf.setSupport_xa(true);
    mcf.setConnectionName("outbound-xa-test");
    mcf.createConnectionFactory();
    // Passes a null subject and null request info.
    TmaxManagedConnectionImpl xamc = (TmaxManagedConnectionImpl) mcf.createManagedConnection(null, null);
    assertNotNull(xamc.getXAResource());
    xamc.destroy();
  }
}
