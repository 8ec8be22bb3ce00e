package examples;

import java.util.List;

import tmax.webt.WebtMonitor;
import tmax.webt.external.ConnectionInfo;
import tmax.webt.external.SharedGroupInfo;

/**
 * Prints the WebT pools of a running host (the host stand-in, whose MBean server is served on its
 * jeus.jmx.port) as WebtMonitor reads them: per pool its size, then per connection the requests,
 * replies, prepares, commits and rollbacks. Arguments: host port domain user password. WebtMonitor's
 * admin connection names no port and goes to -Djeus.jmx.port: unless that is set, it is the port given.
 */
public class MonitorExample {
  public static void main(String[] args) {
    if (System.getProperty("jeus.jmx.port") == null) System.setProperty("jeus.jmx.port", args[1]);
    WebtMonitor monitor = new WebtMonitor(args[0], args[1], args[2], args[3], args[4]);
    System.out.println("server " + monitor.getServerName() + " of " + monitor.getContainersList());
    List<?> pools = monitor.getGroupInfos();
    if (pools == null) System.out.println("no pool: the host has built none yet");
    else for (Object g : pools) {
      SharedGroupInfo pool = (SharedGroupInfo) g;
      System.out.println("pool " + pool.getName() + " " + pool.getMainAddress() + " min " + pool.getMin() + " max "
          + pool.getMax() + " connections " + pool.getGroupSize());
      for (Object c : pool.getConnectionStat()) {
        ConnectionInfo con = (ConnectionInfo) c;
        System.out.println("  " + con.getName() + " request " + con.getRequest() + " reply " + con.getReply() + " prepare "
            + con.getPrepare() + " commit " + con.getCommit() + " rollback " + con.getRollback());
      }
    }
  }
}
