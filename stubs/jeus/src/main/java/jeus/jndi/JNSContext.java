/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.jndi;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.Binding;
import javax.naming.spi.NamingManager;

/** Flat in-memory name space; a bound Reference is turned into its object by its factory at each lookup. */
public class JNSContext implements Context {
  /**
   * One static map holds every binding in this stub, so all contexts of the JVM share it. Nothing
   * bound here is seen by other JVMs, unlike the host's naming server, which other servers and
   * clients reach remotely.
   */
  private static final Map<String, Object> names = new ConcurrentHashMap<String, Object>();
  private final Hashtable env;

  public JNSContext(Hashtable env) {
    this.env = env == null ? new Hashtable() : (Hashtable) env.clone();
  }

  public Object lookup(String name) throws NamingException {
    if (name.length() == 0) return new JNSContext(env);
    Object o = names.get(name);
    if (o == null) throw new NameNotFoundException(name);
    if (!(o instanceof Reference || o instanceof Referenceable)) return o;
    try {
      return NamingManager.getObjectInstance(o, new CompositeName(name), this, env);
    } catch (NamingException e) {
      throw e;
    } catch (Exception e) {
      NamingException ne = new NamingException("cannot build " + name + ": " + e);
      ne.setRootCause(e);
      throw ne;
    }
  }

  public void bind(String name, Object obj) throws NamingException {
    if (names.putIfAbsent(name, obj) != null) throw new NameAlreadyBoundException(name);
  }

  public void rebind(String name, Object obj) { names.put(name, obj); }
  public void unbind(String name) { names.remove(name); }
  public Object lookup(Name name) throws NamingException { return lookup(name.toString()); }
  public void bind(Name name, Object obj) throws NamingException { bind(name.toString(), obj); }
  public void rebind(Name name, Object obj) { rebind(name.toString(), obj); }
  public void unbind(Name name) { unbind(name.toString()); }
  public Hashtable getEnvironment() { return (Hashtable) env.clone(); }
  public Object addToEnvironment(String p, Object v) { return env.put(p, v); }
  public Object removeFromEnvironment(String p) { return env.remove(p); }
  public void close() { }
  public String getNameInNamespace() { return ""; }
  public String composeName(String name, String prefix) { return prefix.length() == 0 ? name : prefix + "/" + name; }
  public Name composeName(Name name, Name prefix) throws NamingException { return ((Name) prefix.clone()).addAll(name); }
  public NameParser getNameParser(String name) { return CompositeName::new; }
  public NameParser getNameParser(Name name) { return CompositeName::new; }
  public void rename(String o, String n) throws NamingException { rebind(n, names.remove(o)); }
  public void rename(Name o, Name n) throws NamingException { rename(o.toString(), n.toString()); }
  public Object lookupLink(String name) throws NamingException { return lookup(name); }
  public Object lookupLink(Name name) throws NamingException { return lookup(name); }
  /**
   * Listing bindings and creating or destroying subcontexts throw OperationNotSupportedException
   * in this stub, whereas the host's naming service supports them.
   */
  public NamingEnumeration<NameClassPair> list(String name) throws NamingException { throw unsupported(); }
  public NamingEnumeration<NameClassPair> list(Name name) throws NamingException { throw unsupported(); }
  public NamingEnumeration<Binding> listBindings(String name) throws NamingException { throw unsupported(); }
  public NamingEnumeration<Binding> listBindings(Name name) throws NamingException { throw unsupported(); }
  public void destroySubcontext(String name) throws NamingException { throw unsupported(); }
  public void destroySubcontext(Name name) throws NamingException { throw unsupported(); }
  public Context createSubcontext(String name) throws NamingException { throw unsupported(); }
  public Context createSubcontext(Name name) throws NamingException { throw unsupported(); }

  private static NamingException unsupported() {
    return new OperationNotSupportedException("flat in-memory name space");
  }
}
