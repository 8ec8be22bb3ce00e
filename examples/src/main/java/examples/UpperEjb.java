package examples;

import java.lang.reflect.Proxy;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.naming.InitialContext;

import tmax.webt.WebtBuffer;
import tmax.webt.io.WebtStringBuffer;

/**
 * A sample EJB for jtmax EJB services: a home with create() whose bean upper-cases a string and
 * returns it in a string buffer, and adds an int to the number in a string. The host stand-in binds
 * only resources from its settings, so this main binds the home under the export name; deploy it
 * in the host: "deploy examples.UpperEjb ejb/Upper".
 */
public class UpperEjb {
  public interface Upper extends EJBObject { WebtBuffer upper(String text); int add(int n, String number); }
  public interface UpperHome extends EJBHome { Upper create(); }

  public static void main(String[] args) throws Exception {
    Upper bean = (Upper) Proxy.newProxyInstance(Upper.class.getClassLoader(), new Class[] { Upper.class },
        (p, m, a) -> {
          if (m.getName().equals("add")) return (Integer) a[0] + Integer.parseInt(((String) a[1]).trim());
          WebtStringBuffer reply = new WebtStringBuffer();
          reply.setString(((String) a[0]).toUpperCase());
          return reply;
        });
    new InitialContext().rebind(args[0], Proxy.newProxyInstance(UpperHome.class.getClassLoader(),
        new Class[] { UpperHome.class }, (p, m, a) -> bean));
    System.out.println("bound " + args[0]);
  }
}
