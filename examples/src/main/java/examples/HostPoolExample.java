package examples;

import java.lang.reflect.Proxy;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAResource;

import jeus.transaction.TxHelper;
import tmax.jtc.TuxService;
import tmax.jtc.io.TuxBuffer;
import tmax.webt.WebtConnectionGroup;

/**
 * Runs in the host stand-in: "run examples.HostPoolExample pool text [domain]" calls TOUPPER
 * through the WebT pool bound under pool and prints the reply. With a jtc remote domain the call
 * is made in a transaction together with IZ000001S on that domain, and the host stops once both
 * branches are prepared, as a host failing between the two phases would ("recover" completes
 * them after a restart).
 */
public class HostPoolExample {
  public static void main(String[] args) throws Exception {
    UserTransaction ut = (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
    if (args.length > 2) ut.begin();
    System.out.println(PoolUpperService.upper((WebtConnectionGroup) new InitialContext().lookup(args[0]), args[1]));
    if (args.length > 2) {
      TuxService service = new TuxService(args[2], "IZ000001S");
      TuxBuffer request = service.createStringBuffer();
      request.setString(args[1]);
      System.out.println(service.tpcall(request).getString());
      TxHelper.getTransactionManager().getTransaction().enlistResource((XAResource) Proxy.newProxyInstance(
          XAResource.class.getClassLoader(), new Class[] { XAResource.class }, (p, m, a) -> {
            if (m.getName().equals("prepare")) Runtime.getRuntime().halt(1);
            return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
          }));
      ut.commit();
    }
  }
}
