package tmax.jtc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.InitialContext;

import tmax.jtc.external.TuxBootstrapper;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxCallDescripter;
import tmax.jtc.util.TuxFieldTable;
import tmax.webt.WebtException;

/**
 * One gateway of the two-gateway test, in its own JVM: boots from the settings file in args[0].
 * With "call DOMAIN", it waits for the session to DOMAIN, calls TOUPPER on it and prints the
 * results ("cluster DOMAIN": picks and calls through the clusters instead; "field DOMAIN": the field call alone); with "lines DOMAIN", it calls TOUPPER once per line read; otherwise it serves until its
 * standard input closes.
 */
public class GatewayMain {
  public static void main(String[] args) throws Exception {
    new TuxBootstrapper().init(args[0]);
    if (args.length < 3) {
      System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "jeus.jndi.JNSContextFactory");
      new InitialContext().rebind("ejb/TuxUpper", new TuxUpper());
      System.out.println("BOOTED");
      while (System.in.read() >= 0) {
      }
      System.exit(0);
    }
    TuxedoRemoteDomain remote = TuxedoManager.getManager().getDomain(args[2]);
    if (args[1].equals("lines")) {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      while (in.readLine() != null) {
        TuxService service = new TuxService(args[2], "TOUPPER");
        TuxBuffer buf = service.createStringBuffer();
        buf.setString("hello");
        try {
          System.out.println("STRING " + service.tpcall(buf, 20).getString());
        } catch (WebtException e) {
          System.out.println("ERROR " + e.getTPError());
        }
      }
      System.exit(0);
    }
    System.out.println("STATUS " + connected(remote));
    if (args[1].equals("field")) {
      field(new TuxService(args[2], "TOUPPER"));
      System.exit(0);
    }
    if (args[1].equals("cluster")) {
      cluster(TuxedoManager.getManager());
      System.exit(0);
    }

    TuxService service = new TuxService(args[2], "TOUPPER");
    TuxBuffer buf = service.createStringBuffer();
    buf.setString("hello");
    System.out.println("STRING " + service.tpcall(buf).getString());

    TuxService byName = new TuxService("TOUPPER");
    buf = byName.createCarrayBuffer();
    buf.setBytes(new byte[] {1, 2, 3});
    System.out.println("CARRAY " + byName.tpcall(buf).getBytes().length);

    buf = service.createStringBuffer();
    buf.setString("async");
    TuxCallDescripter cd = service.tpacall(buf);
    System.out.println("ASYNC " + service.tpgetrply(cd).getString());

    TuxService ejb = new TuxService(args[2], "TUXEJB");
    buf = ejb.createStringBuffer();
    buf.setString("ejb");
    System.out.println("EJB " + ejb.tpcall(buf).getString());

    buf = service.createStringBuffer();
    buf.setString("FAIL");
    try {
      service.tpcall(buf);
      System.out.println("FAILED no error");
    } catch (WebtException e) {
      System.out.println("FAILED " + e.getClass().getSimpleName() + " " + e.getTPError());
    }
    final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
    TuxAsyncService async = new TuxAsyncService(args[2], "TOUPPER");
    buf = async.createStringBuffer();
    buf.setString("listener");
    async.tpacall(buf, null, new TuxAsyncMsgListener() {
      public void handleEvent(TuxBuffer reply) {
        got.add(reply.getString());
      }

      public void handleError(Exception e) {
        got.add(e.toString());
      }
    });
    System.out.println("LISTENER " + got.poll(10, TimeUnit.SECONDS));

    field(service);

    if (args.length > 3 && args[3].equals("tx")) {
      jeus.transaction.TransactionManagerImpl tm = jeus.transaction.TransactionManagerImpl.txManager;
      tm.begin();
      buf = service.createStringBuffer();
      buf.setString("in tx");
      System.out.println("TX CALL " + service.tpcall(buf).getString());
      tm.commit();
      System.out.println("TX COMMITTED " + remote.getActiveOutboundJxids().length);

      tm.begin();
      buf = service.createStringBuffer();
      buf.setString("open");
      service.tpcall(buf);
      System.out.println("TX OPEN " + remote.getActiveOutboundJxids().length);
      TuxedoManager.getManager().shutdown();
      System.out.println("SHUTDOWN " + remote.getActiveOutboundJxids().length + " " + remote.getStatusString());
    }
    System.exit(0);
  }

  /** A field call with a string, a long and a double, when the local domain has a field table. */
  static void field(TuxService service) throws Exception {
    TuxFieldTable table = TuxedoManager.getManager().getLocalDomain().getFMLTable();
    if (table != null) {
      TuxBuffer buf = service.createFieldBuffer(table);
      buf.createField("NAME").add("kim");
      buf.createField("AGE").add(Long.valueOf(42));
      buf.createField("SCORE").add(Double.valueOf(1.25));
      TuxBuffer reply = service.tpcall(buf);
      System.out.println("FIELD " + reply.getField("NAME").get().stringValue() + " " + reply.getField("AGE").get().intValue()
          + " " + reply.getField("SCORE").get().doubleValue());
    }
  }

  /**
   * Waits up to 8 s for the session; when both sides dialled at once, the first one may still be
   * replaced by the other side's within milliseconds, so then it waits up to 2 s more after a second.
   */
  static String connected(TuxedoRemoteDomain domain) throws InterruptedException {
    for (int i = 0; i < 80 && domain.getStatus() != 3; i++)
      Thread.sleep(100);
    if (domain.getStatus() == 3) {
      Thread.sleep(1000);
      for (int i = 0; i < 20 && domain.getStatus() != 3; i++)
        Thread.sleep(100);
    }
    return domain.getStatusString();
  }

  /** The object behind the inbound EJB service TUXEJB (tux.ejbs.*): upper-cases a string buffer. */
  public static class TuxUpper {
    public TuxBuffer upper(TuxBuffer request) {
      request.setString(request.getString().toUpperCase());
      return request;
    }
  }

  /** Clusters CLRR (round robin) and CLLR (least running request) over DOMA and DOMC (no TOUPPER). */
  private static void cluster(TuxedoManager manager) throws Exception {
    TuxedoRemoteDomain c = manager.getDomain("DOMC");
    connected(c);
    System.out.println("RR " + manager.getDomain("CLRR", "X").getDomainName() + " " + manager.getDomain("CLRR", "X").getDomainName());
    String replies = "";
    for (int i = 0; i < 2; i++) {
      TuxService service = new TuxService("CLRR", "TOUPPER");
      TuxBuffer buf = service.createStringBuffer();
      buf.setString("hello");
      replies += " " + service.tpcall(buf).getString();
    }
    System.out.println("NOENTRY RETRY" + replies + " " + c.getHandler().getInnerConnection().getCallCount());
    TuxService busy = new TuxService("DOMA", "TOUPPER");
    TuxBuffer buf = busy.createStringBuffer();
    buf.setString("busy");
    TuxCallDescripter cd = busy.tpacall(buf);
    System.out.println("LR " + manager.getDomain("CLLR", "X").getDomainName() + " " + busy.tpgetrply(cd).getString());
  }
}
