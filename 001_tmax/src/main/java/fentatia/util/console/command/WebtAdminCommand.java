/*
 * Implements the webtadmin console command. It reads WebT connection-pool state over JMX from one
 * server or from all servers and returns it as a list of tables. run picks the servers and skips
 * any that checkServiceUp rejects. For each server it finds MBeans whose object name contains
 * WebtConnAdmin, wraps each one in a WebtAdminMBean proxy and passes it to the create* helpers,
 * each of which builds one table. The -m, -g and -c options decide which helpers run and which
 * groups or connections they include, and -C narrows the query to one server.
 */
package fentatia.util.console.command;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

import jeus.management.JMXUtility;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import tmax.webt.external.ClusteredGroupInfo;
import tmax.webt.external.ConnectionInfo;
import tmax.webt.external.SharedGroupInfo;
import tmax.webt.external.WebtAdminMBean;

public class WebtAdminCommand extends WebTCommonCommand {
	
	/**
	 * These are the short option letters. CM is uppercase "C" and CONN is lowercase "c";
	 * commons-cli treats them as two different options, one picking a server and the other
	 * filtering connections.
	 */
	private static final String CM = "C";
	private static final String MONITOR = "m";
	private static final String GROUP = "g";
	private static final String CONN = "c";

	public String[] getAliases() {
		return new String[] {};
	}

	public String getName() {
		return "webtadmin";
	}

	@Override
	public Options getOptions() {
		// All four options are optional. -C, -g and -c take a value, while -m is a flag; with none
		// given, run reports every section for every server.
		Options options = new Options();

		Option serverName = new Option(CM, true, "Admin for Server");
		serverName.setArgName("serverName");
		serverName.setRequired(false);
		options.addOption(serverName);

		Option monitor = new Option(MONITOR, "Admin for monitor");
		monitor.setRequired(false);
		options.addOption(monitor);

		Option groupName = new Option(GROUP, true, "Admin for group");
		groupName.setArgName("groupName");
		groupName.setRequired(false);
		options.addOption(groupName);

		Option connName = new Option(CONN, true, "Admin for connection (available for substring of connection name)");
		connName.setArgName("connectionName");
		connName.setRequired(false);
		options.addOption(connName);

		return options;
	}

	public String getSimpleDescription() {
		return "view WebtAdmin";
	}

	public Result run(CommandLine cli, ConsoleContext context) throws CommandException {
		Result result = new Result();
		
		boolean isContainerOpt = cli.hasOption(CM);
		String containerOpt = cli.getOptionValue(CM);
		
		boolean isMonitoringOpt = cli.hasOption(MONITOR);
		
		boolean isGroupOpt = cli.hasOption(GROUP);
		String groupOpt = cli.getOptionValue(GROUP);

		boolean isConnectionOpt = cli.hasOption(CONN);
		String connectionOpt = cli.getOptionValue(CONN);
		
	  	//Remove cluster mark.
		if(containerOpt != null && containerOpt.endsWith("(*)")){
			// For example "server1(*)" becomes "server1", so that the plain name is used when
			// querying the server and comparing it below.
			String node = containerOpt.substring(0, containerOpt.indexOf("(*)"));
			containerOpt = node;
		}
		
		try {
			List<TabularData> data = new ArrayList<TabularData>();
			List<String> serverNames = new LinkedList<String>();
			
			// With -C only the named server is queried. Otherwise getAllServerNames replaces the
			// empty list.
			if (isContainerOpt) {
				serverNames.add(containerOpt);
			} else { 
				serverNames = getAllServerNames();
			}

			for (String serverName : serverNames) {
				// A server that is not up gets a message table instead of being queried, and the
				// loop continues with the next server.
				if (!checkServiceUp(serverName)) {
					addNotServerRunningMessage(data, serverName);
					result.setData(data);
					continue;
				}
				
				MBeanServerConnection connection = getMBeanServerConnection(serverName);
				// Every MBean of the server is listed; the loop below keeps those whose name
				// contains WebtConnAdmin and wraps each one in a proxy whose getters become JMX
				// calls to that server.
				List<ObjectName> mbeanList = JMXUtility.queryMBeanList(connection, serverName, null);
				for (ObjectName objectName : mbeanList) {
					TabularData table = new TabularData();
					table.setDisplayNames(new String[] { "WEBT" });
					table.setPrintColumn(false);
					
					
					// When -C is given, the MBean's server must also equal the -C name, compared
					// ignoring case.
					if (objectName.toString().contains("WebtConnAdmin")
							&& (!isContainerOpt || isContainerOpt && containerOpt.equalsIgnoreCase(serverName))) {
						WebtAdminMBean engineMBean = (WebtAdminMBean) MBeanServerInvocationHandler
								.newProxyInstance(connection, objectName, WebtAdminMBean.class, false);

						// The server-wide monitoring, FDL and logging tables appear only when
						// neither -g nor -c narrows the output.
						if ((!isGroupOpt && !isConnectionOpt)) {
							data.add(createMonitoringInfo(serverName, engineMBean));
							data.add(createFdlInfo(serverName, engineMBean));
							data.add(createLoggingInfo(serverName, engineMBean));
						}
						
						// -m suppresses the cluster and pool tables, so -m alone prints only the
						// three server-wide tables. With -m plus -g or -c, neither block runs and
						// the server adds no tables.
						if (!isMonitoringOpt) {
							data.add(createClusterList(serverName, engineMBean, isGroupOpt, groupOpt));
							createSharedGroupInfo(data, serverName, engineMBean, isGroupOpt, groupOpt, isConnectionOpt,
									connectionOpt);
						}
					}
				}
				// data is shared by all servers, so the result ends up holding every server's
				// tables in query order.
				result.setData(data);
			}
		} catch (Exception ex) {
			// Any exception from any server stops the remaining servers and is rethrown with its
			// message and cause.
			throw new CommandException(ex.getMessage(), ex);
		}

		return result;
	}

	/**
	 * Adds, in order, the pool summary, then one settings table per matching group (only without
	 * -c), then one connection list per matching group. A group matches -g by name ignoring case,
	 * and all groups match when -g is absent.
	 */
	@SuppressWarnings("unchecked")
	private void createSharedGroupInfo(List<TabularData> data, String serverName, WebtAdminMBean engineMBean,
			boolean isGroupOpt, String groupOpt, boolean isConnectionOpt, String connectionOpt) {
		// The group list is read once and all three passes use it, so they cover the same set of
		// groups.
		ArrayList groupList = engineMBean.getSharedGroupInfo();
		data.add(createSharedGroupSummary(serverName, groupList, isGroupOpt, groupOpt, isConnectionOpt, connectionOpt));
		for (int j = 0; j < groupList.size(); j++) {
			SharedGroupInfo shared = (SharedGroupInfo) groupList.get(j);
			String groupName = shared.getName();
			if ((!isGroupOpt || isGroupOpt && groupOpt.equalsIgnoreCase(groupName)) && !isConnectionOpt) {
				data.add(createConnectionPoolInfo(serverName, shared));
			}
		}

		for (int j = 0; j < groupList.size(); j++) {
			SharedGroupInfo shared = (SharedGroupInfo) groupList.get(j);
			String groupName = shared.getName();

			if (!isGroupOpt || isGroupOpt && groupOpt.equalsIgnoreCase(groupName)) {
				data.add(createConnectionPoolStatus(serverName, shared, groupName, isConnectionOpt, connectionOpt));
			}
		}
	}

	/**
	 * Builds one row per matching group with its name, main address and group size. Only -g
	 * filters this table; -c does not.
	 */
	@SuppressWarnings("unchecked")
	private TabularData createSharedGroupSummary(String serverName, ArrayList groupList, boolean isGroupOpt,
			String groupOpt, boolean isConnectionOpt, String connectionOpt) {
		TabularData table = createDefaultTable("CONNECTION POOL SUMMARY", serverName);
		table.setDisplayNames(new String[] { "NAME", "ADDRESS", "CONNECTION" });
		table.setPrintColumn(true);

		for (int j = 0; j < groupList.size(); j++) {
			SharedGroupInfo shared = (SharedGroupInfo) groupList.get(j);
			String groupName = shared.getName();
			if (!isGroupOpt || isGroupOpt && groupOpt.equalsIgnoreCase(groupName)) {
				table.addRow(new Object[] { groupName, shared.getMainAddress(), shared.getGroupSize() });
			}
		}
		return table;
	}

	/**
	 * Keeps connections whose name contains the -c value as a case-sensitive substring; for
	 * example -c 01 keeps "conn01" and "conn010". Without -c, every connection of the group is
	 * listed.
	 */
	@SuppressWarnings("unchecked")
	private TabularData createConnectionPoolStatus(String serverName, SharedGroupInfo shared, String groupName,
			boolean isConnectionOpt, String connectionOpt) {
		TabularData table = createDefaultTable("CONNECTION LIST", serverName, groupName);
		table.setDisplayNames(new String[] { "ID", "IP\nPORT", "POOL", "REQ", "REP", "PRE", "COM", "ROL", "state",
				"state time(s)", "tid", "svc\nmsg" });
		table.setPrintColumn(true);

		ArrayList connList = shared.getConnectionStat();

		for (int k = 0; k < connList.size(); k++) {
			ConnectionInfo conninfo = (ConnectionInfo) connList.get(k);
			String connid = conninfo.getName();
			if (!isConnectionOpt || isConnectionOpt && connid.contains(connectionOpt)) {
				// Cells holding \n show two values stacked in one column. state is RDY for a
				// connection in the pool and RUN otherwise. state time is the time since getMtime
				// in seconds, so an mtime 2500 ms before now gives "2.5".
				table.addRow(new Object[] { connid, conninfo.getAddress() + "\n" + Integer.toString(conninfo.getPort()),
						Boolean.toString(conninfo.getInPool()), Integer.toString(conninfo.getRequest()),
						Integer.toString(conninfo.getReply()), Integer.toString(conninfo.getPrepare()),
						Integer.toString(conninfo.getCommit()), conninfo.getRollback(),
						conninfo.getInPool() ? "RDY" : "RUN",
						Float.toString((float) ((System.currentTimeMillis() - conninfo.getMtime()) / 1000.0)),
						conninfo.getTid(), conninfo.getSvcname() + "\n" + conninfo.getMsgtype() });
			}
		}
		return table;
	}

	/**
	 * Builds a two-column key/value table of one shared group's settings. The password cells hold
	 * ******** when a value is set, or null when none is set.
	 */
	private TabularData createConnectionPoolInfo(String serverName, SharedGroupInfo shared) {
		TabularData table = createDefaultTable("SHARED CONNECTION POOL ", serverName, shared.getName());
		table.addRow(new Object[] { "host address :", shared.getMainAddress() });
		table.addRow(new Object[] { "backup address :", shared.getBackupAddress() });
		table.addRow(new Object[] { "user name :", shared.getUserName() });
		table.addRow(new Object[] { "user password :", shared.getUserPassword() == null ? null : "********" });
		table.addRow(new Object[] { "domain name", shared.getDomainName() });
		table.addRow(new Object[] { "domain password", shared.getDomainPassword() == null ? null : "********" });
		table.addRow(new Object[] { "log directory", shared.getLogInfo().getLogDir() });
		table.addRow(new Object[] { "log file", shared.getLogInfo().getLogFileName() });
		table.addRow(new Object[] { "log buffer size", shared.getLogInfo().getLogBufSize() });
		table.addRow(new Object[] { "log valid days", shared.getLogInfo().getLogValidDays() });
		table.addRow(new Object[] { "log file format", shared.getLogInfo().getLogFormat() });
		table.addRow(new Object[] { "log level", shared.getLogInfo().getLogLevelString() });
		table.addRow(new Object[] { "init capacity", shared.getMin() });
		table.addRow(new Object[] { "max capacity", shared.getMax() });
		table.addRow(new Object[] { "increment rate", shared.getStep() });
		table.addRow(new Object[] { "max idle time", shared.getPeriod() });
		table.addRow(new Object[] { "connect timeout", shared.getConnectTimeout() });
		table.addRow(new Object[] { "tp timeout", shared.getTpTimeout() });
		table.addRow(new Object[] { "tx timeout", shared.getTxTimeout() });
		table.addRow(new Object[] { "tx block timeout", shared.getTxBlockTimeout() });
		table.addRow(new Object[] { "headertype", shared.getHeaderTypeToString() });
		table.addRow(new Object[] { "size", shared.getGroupSize() });
		table.addRow(new Object[] { "waiting", shared.getWaiting() });
		table.addRow(new Object[] { "support xa", shared.getSupportXA() });
		table.addRow(new Object[] { "encyption", shared.getEncryption() });
		table.addRow(new Object[] { "check", shared.getCheck() });
		table.addRow(new Object[] { "provision", shared.getProvision() });
		table.addRow(new Object[] { "autoclose", shared.getAutoClose() });
		table.addRow(new Object[] { "enable event", shared.getEnableEvent() });
		table.addRow(new Object[] { "event type", shared.getEventFlagToString() });
		table.addRow(new Object[] { "event Handler", shared.getEventHandler() });
		return table;
	}

	/**
	 * Builds one row per clustered group matching -g, with its member pool names joined by
	 * arrayToString; for example pools p1 and p2 give "p1,p2".
	 */
	@SuppressWarnings("unchecked")
	private TabularData createClusterList(String serverName, WebtAdminMBean engineMBean, boolean isGroupOpt,
			String groupOpt) {
		TabularData table = createDefaultTable("CLUSTERD CONNECTION POOL ", serverName);
		table.setDisplayNames(new String[] { "NAME", "CONNECTION POOL LIST" });
		table.setPrintColumn(true);

		ArrayList clusteredList = engineMBean.getClusteredGroupInfo();
		for (int j = 0; j < clusteredList.size(); j++) {
			ClusteredGroupInfo clustered = (ClusteredGroupInfo) clusteredList.get(j);
			String groupName = clustered.getName();
			if (!isGroupOpt || isGroupOpt && groupOpt.equalsIgnoreCase(groupName)) {
				table.addRow(new Object[] { groupName, arrayToString(clustered.getClusterList()) });
			}
		}
		return table;
	}

	/**
	 * Every getLogInfo() here goes through the JMX proxy, so the six rows make six separate reads.
	 * The numeric log level is turned into text by intToLogLevel.
	 */
	private TabularData createLoggingInfo(String serverName, WebtAdminMBean engineMBean) {
		TabularData table = createDefaultTable("LOGGING ", serverName);
		table.addRow(new Object[] { "log directory :", engineMBean.getLogInfo().getLogDir() });
		table.addRow(new Object[] { "log file :", engineMBean.getLogInfo().getLogFileName() });
		table.addRow(new Object[] { "log buffer size :", engineMBean.getLogInfo().getLogBufSize() });
		table.addRow(new Object[] { "log valid days ", engineMBean.getLogInfo().getLogValidDays() });
		table.addRow(new Object[] { "log file format :", engineMBean.getLogInfo().getLogFormat() });
		table.addRow(new Object[] { "log level :", intToLogLevel(engineMBean.getLogInfo().getLogLevel()) });
		return table;
	}

	private TabularData createFdlInfo(String serverName, WebtAdminMBean engineMBean) {
		TabularData table = createDefaultTable("FDL ", serverName);
		table.addRow(new Object[] { "fdl file", engineMBean.getFdlFile() });
		return table;
	}

	private TabularData createMonitoringInfo(String serverName, WebtAdminMBean engineMBean) {
		TabularData table = createDefaultTable("MONITORING ", serverName);
		table.addRow(new Object[] { "failback :", engineMBean.getFailBack() });
		table.addRow(new Object[] { "checkalive :", engineMBean.getCheckAlive() });
		table.addRow(new Object[] { "interval :", engineMBean.getInterval() });
		return table;
	}

	/**
	 * Joins the elements with commas and no spaces. An empty list gives "", and a null element
	 * appears as "null" through string concatenation.
	 */
	private static String arrayToString(ArrayList list) {
		String ret = "";
		for (int i = 0; i < list.size(); i++) {
			if (i == 0) {
				ret += list.get(i);
			} else {
				ret += "," + list.get(i);
			}
		}
		return ret;
	}

}
