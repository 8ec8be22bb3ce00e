/* Stand-in for the application-server host: its runnable part (boot of the external resources, then the console). */
package jeus.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.TreeMap;

import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.naming.Context;
import javax.naming.InitialContext;

import jeus.external.ResourceBootstrapper;
import jeus.jndi.JNSContextFactory;
import jeus.tool.console.executor.Command;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.executor.parser.ArgumentOption;
import jeus.tool.console.template.TableTemplate;
import jeus.transaction.TransactionManagerImpl;
import jeus.transaction.XAResourceFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Boots like the host: reads a settings file (plain properties), sets its "system.*" keys as
 * system properties, starts the server (MBean server JEUS with its J2EEServer), then creates
 * each resource named in "resources" from "&lt;id&gt;.class", hands it the other "&lt;id&gt;.*"
 * keys (prefix removed) and binds it in the JNDI context, and registers the jtc remote domains of
 * the WebT settings file for recovery. With -Djeus.jmx.port (key system.jeus.jmx.port) it serves
 * its MBean server to other JVMs, to the user jmx.user/jmx.password if set. Then it runs typed
 * console commands, found through META-INF/services/jeus.tool.console.executor.Command.
 * Usage: java jeus.server.Host [settings-file] (default host.properties).
 */
public class Host {
  private final Context context;
  private final List<ResourceBootstrapper> resources = new ArrayList<ResourceBootstrapper>();
  private final Map<String, Command> commands = new TreeMap<String, Command>();

  private Host(Context context) {
    this.context = context;
  }

  public static void main(String[] args) throws Exception {
    Host host = boot(args.length > 0 ? args[0] : "host.properties");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String server = JeusEnvironment.currentServerContext().getServerName();
    for (String line; ; ) {
      System.out.print(server + "> ");
      System.out.flush();
      if ((line = in.readLine()) == null || line.trim().equals("exit")) break;
      System.out.print(host.execute(line));
    }
    host.shutdown();
    System.exit(0);
  }

  public static Host boot(String settings) throws Exception {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(settings)) {
      p.load(in);
    }
    for (String k : p.stringPropertyNames()) {
      if (k.startsWith("system.")) System.setProperty(k.substring(7), p.getProperty(k));
    }
    if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null) {
      System.setProperty(Context.INITIAL_CONTEXT_FACTORY, JNSContextFactory.class.getName());
    }
    JeusEnvironment.currentServerContext().getMBeanServer();
    if (System.getProperty("jeus.jmx.port") != null) {
      JeusEnvironment.currentServerContext().openConnector(Integer.getInteger("jeus.jmx.port"), p.getProperty("jmx.user"),
          p.getProperty("jmx.password"));
    }
    Host host = new Host(new InitialContext());
    host.context.rebind("java:comp/UserTransaction", TransactionManagerImpl.txManager);
    for (String id : p.getProperty("resources", "").trim().split("[,\\s]+")) {
      if (id.length() == 0) continue;
      Map<String, String> map = new Hashtable<String, String>();
      for (String k : p.stringPropertyNames()) {
        if (k.startsWith(id + ".") && !k.equals(id + ".class")) map.put(k.substring(id.length() + 1), p.getProperty(k));
      }
      ResourceBootstrapper r = (ResourceBootstrapper) Class.forName(p.getProperty(id + ".class"))
          .getDeclaredConstructor().newInstance();
      r.setProperties(map);
      r.initResources(host.context);
      host.resources.add(r);
      System.out.println("[host] resource " + id + " (" + r.getClass().getName() + ") bound");
    }
    // the XA resources of the jtc gateway: one per remote domain of the WebT settings file
    Properties webt = new Properties();
    String file = System.getProperty("webt.properties");
    if (file != null && new File(file).isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        webt.load(in);
      }
    }
    for (String domain : webt.getProperty("tux.remote.name.list", "").trim().split("[,\\s]+")) {
      if (domain.length() == 0) continue;
      TransactionManagerImpl.txManager.registerResource(domain, (XAResourceFactory) Class.forName(
          "tmax.jtc.external.TuxXAResourceFactory").getConstructor(String.class, String.class).newInstance(domain, null));
      System.out.println("[host] jtc domain " + domain + " registered for recovery");
    }
    for (Command c : ServiceLoader.load(Command.class)) {
      host.commands.put(c.getName(), c);
      for (String alias : c.getAliases()) host.commands.put(alias, c);
    }
    return host;
  }

  public Context getContext() {
    return context;
  }

  /**
   * Runs one typed line and returns what the console prints. Besides the registered commands:
   * help, lookup &lt;name&gt;, run &lt;class&gt; [args] (a main in the host), deploy &lt;class&gt;
   * &lt;export-name&gt; (run, then the EJB module MBean of the export name) and recover
   * (transaction recovery of the registered resources).
   */
  public String execute(String line) {
    String[] words = line.trim().split("\\s+");
    StringWriter out = new StringWriter();
    PrintWriter pw = new PrintWriter(out);
    try {
      if (words[0].length() == 0) return "";
      if (words[0].equals("help")) {
        for (Command c : commands.values()) pw.println(c.getName() + "\t" + c.getSimpleDescription());
        pw.println("lookup\tlook up a JNDI name\nrun\trun a main class in the host: run <class> [args]");
        pw.println("deploy\tdeploy an EJB: deploy <class> <export-name> (its main binds the home under the name)");
        pw.println("recover\trecover the registered XA resources\nexit\tstop the host");
      } else if (words[0].equals("lookup") && words.length > 1) {
        Object o = context.lookup(words[1]);
        pw.println(words[1] + " = " + o.getClass().getName() + " " + o);
      } else if (words[0].equals("run") && words.length > 1 || words[0].equals("deploy") && words.length > 2) {
        Class.forName(words[1]).getMethod("main", String[].class)
            .invoke(null, (Object) java.util.Arrays.copyOfRange(words, 2, words.length));
        if (words[0].equals("deploy")) deployed(words[2]);
      } else if (words[0].equals("recover")) {
        pw.println("recovered branches: " + TransactionManagerImpl.txManager.recover());
      } else if (!commands.containsKey(words[0])) {
        pw.println("unknown command: " + words[0] + " (type help)");
      } else {
        Command c = commands.get(words[0]);
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        try {
          CommandLine cl = new DefaultParser().parse(c.getOptions(), positional(c.getOptions(), args));
          pw.print(new TableTemplate().render(c.run(cl, new ConsoleContext())));
        } catch (ParseException e) {
          pw.println(e.getMessage());
          new HelpFormatter().printHelp(pw, 100, c.getName(), c.getSimpleDescription(), c.getOptions(), 2, 2, null, true);
        } catch (CommandException e) {
          pw.println("command failed: " + e.getMessage());
        }
      }
    } catch (Exception e) {
      pw.println("error: " + e);
    } finally {
      ResourceRegistry.closeResources();
    }
    pw.flush();
    return out.toString();
  }

  /** The EJB module MBean of a deployed EJB, which tells a watcher (JTmax's ready notice) it is there. */
  public interface EJBModuleMBean { String getExportName(); }

  private static void deployed(String exportName) throws Exception {
    EJBModuleMBean module = () -> exportName;
    JeusEnvironment.currentServerContext().getMBeanServer().registerMBean(new StandardMBean(module, EJBModuleMBean.class),
        new ObjectName("JEUS:j2eeType=EJBModule,J2EEServer=" + JeusEnvironment.currentServerContext().getServerName()
            + ",name=" + exportName));
  }

  /** Plain words go to the positional options in their order, as "-name word". */
  static String[] positional(Options options, String[] words) {
    List<String> out = new ArrayList<String>(), plain = new ArrayList<String>();
    for (int i = 0; i < words.length; i++) {
      if (words[i].startsWith("-") && words[i].length() > 1) {
        out.add(words[i]);
        Option o = options.getOption(words[i].replaceFirst("^--?", ""));
        if (o != null && o.hasArg() && !(o instanceof ArgumentOption) && i + 1 < words.length) out.add(words[++i]);
      } else {
        plain.add(words[i]);
      }
    }
    List<Option> positional = new ArrayList<Option>();
    for (Object o : options.getOptions()) if (o instanceof ArgumentOption) positional.add((Option) o);
    for (int i = 0; i < plain.size(); i++) {
      if (i < positional.size()) out.add("-" + positional.get(i).getOpt());
      out.add(plain.get(i));
    }
    return out.toArray(new String[0]);
  }

  public void shutdown() {
    for (ResourceBootstrapper r : resources) {
      try {
        r.destroyResources(context);
      } catch (RuntimeException e) {
        System.err.println("[host] destroy of " + r.getClass().getName() + " failed: " + e);
      }
    }
  }
}
