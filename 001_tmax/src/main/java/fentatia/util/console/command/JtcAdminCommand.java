/*
 * Implements the jtcadmin console command, which reports on or reconfigures JTC connection groups
 * inside servers. run visits the server named by -s, or every server from getAllServerNames, adds
 * a notice for any server that is not up, and queries each live one over JMX. Each MBean whose
 * name contains JTCConnectionGroup is proxied as JtcAdminMBean and turned into tables by the
 * private builders. All tables collect into one list that becomes the Result's data, and an
 * uncaught exception ends the command as a CommandException.
 */
package fentatia.util.console.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

import tmax.jtc.external.JtcAdminMBean;
import tmax.jtc.external.JtcRemoteInfo;

public class JtcAdminCommand extends WebTCommonCommand {

	@Override
	public String[] getAliases() {
		return new String[0];
	}

	@Override
	public String getName() {
		return "jtcadmin";
	}

	@Override
	public String getSimpleDescription() {
		return "view JtcAdmin"; 
	}

	@Override
	public Options getOptions() {
		final Options options = new Options();

		// -d takes a domain name; it suppresses the local and EJB tables and also limits the
		// remote tables to that one domain.
		Option option = new Option("d", true, "Admin for domain");
		option.setArgName("domainName");
		option.setRequired(false);
		options.addOption(option);

		Option option2 = new Option("l", "Admin for local");
		option2.setRequired(false);
		options.addOption(option2);
		
		Option option3 = new Option("s", true, "Server Name");
		option3.setArgName("Server Name");
		option3.setRequired(false);
		options.addOption(option3);
		
		// The -f value is passed unchanged to changeConfiguration; the modes named in the
		// description are not checked here.
		Option option4 = new Option("f", true, "change configure file (log | ejb | service)");
		option4.setArgName("mode");
		option4.setRequired(false);
		options.addOption(option4);
		

		return options;
	}

	@Override
	public Result run(CommandLine cli, ConsoleContext context) throws CommandException {
		Result result = new Result();
		

		String domainNameOpt = (String) cli.getOptionValue("d");
		boolean isDomainNameOpt = cli.hasOption("d");
		boolean isLocalOpt      = cli.hasOption("l");
		boolean isServerNameOpt = cli.hasOption("s");
		String  serverNameOpt   = cli.getOptionValue("s");
		boolean isChangeOpt     = cli.hasOption("f");
		String  changeOpt       = cli.getOptionValue("f");
		
		// A server name can arrive with a trailing (*) marker, which is cut off before lookup, so
		// "server1(*)" becomes "server1".
		if(serverNameOpt!=null && serverNameOpt.endsWith("(*)")) {
			serverNameOpt = serverNameOpt.substring(0, serverNameOpt.indexOf("(*)"));
		}

		try {
			List<TabularData> data = new ArrayList<TabularData>();

			List<String> serverNames = new LinkedList<String>();

			if (isServerNameOpt)  {
				serverNames.add(serverNameOpt);					
			} else {
				serverNames = getAllServerNames();
			}

			for (String serverName : serverNames) {

				// A stopped server gets a notice table instead of a JMX query, and the loop moves
				// on, so one down server does not stop the report for the rest.
				if (!checkServiceUp(serverName)) {
					addNotServerRunningMessage(data, serverName);
					result.setData(data);
					continue;					
				}

				MBeanServerConnection connection = getMBeanServerConnection(serverName);

				List<ObjectName> mbeanList = JMXUtility.queryMBeanList(connection ,serverName, null);

				for (final ObjectName objectName : mbeanList) {
					// A substring test on the full ObjectName string, so any key or value
					// containing JTCConnectionGroup qualifies.
					if (!objectName.toString().contains("JTCConnectionGroup"))
						continue;

					// Each getter on this proxy becomes a remote JMX call to the server; false
					// means the proxy does not expose notification broadcasting.
					JtcAdminMBean engineMBean = (JtcAdminMBean) MBeanServerInvocationHandler
					.newProxyInstance(connection, objectName, JtcAdminMBean.class, false);

					// -f takes precedence: when present, only the reconfiguration table is
					// produced, and -d and -l are ignored for this MBean.
					if (isChangeOpt) {
						data.add(reconfig(serverName, engineMBean, changeOpt));
						continue;
					}
					
					// Example: no options gives the local, EJB and all remote tables; -l alone
					// gives local and EJB only; -d and -l together give nothing for this MBean.
					if (!isDomainNameOpt) {
						data.add(createLocalInfo(serverName, engineMBean));
						data.add(createEjbInfo(serverName, engineMBean));
					}

					if (!isLocalOpt) {
						createRemoteInfo(data, serverName, engineMBean, isDomainNameOpt, domainNameOpt);
					}
				}

				result.setData(data);
			} 

		} catch (Exception e) {
			// Except for reconfiguration failures, which reconfig turns into rows, any failure on
			// any server aborts the command, with the original exception kept as the cause.
			throw new CommandException(e.getMessage(), e);
		}

		return result;
	}

	/**
	 * <pre>
	 *  Asks the engine to reload the given configuration and reports the outcome.
	 * </pre> 
	 */
	private TabularData reconfig(String serverName, JtcAdminMBean engineMBean,
			String changeOpt) {
		// Builds a two-column KEY/VALUE table headed by the server name, with column titles
		// hidden; a failure is reported as a row rather than thrown.
		TabularData table = new TabularData();
		
		table.setDisplayNames(new String[]{"KEY", "VALUE"});
		table.setPrintColumn(false);
		table.setHeader(serverName);
		try {
			// Example: -f log that succeeds yields the row ("success to reconfig ", "log"); if the
			// remote call throws, the row becomes ("fail to reconfig log", message).
			engineMBean.changeConfiguration(changeOpt);	
			
			table.addRow(new Object[]{ "success to reconfig ", changeOpt});
		} catch (Throwable t) {
			table.addRow(new Object[]{ "fail to reconfig " + changeOpt, t.getMessage()});
		}
		
		return table;
	}

	/**
	 * <pre>
	 *  remote information 정보를 생성한다.
	 * </pre>
	 */
	private void 
	createRemoteInfo(List<TabularData> data, 
			String serverName, JtcAdminMBean engineMBean,
			boolean isDomainNameOpt, String domainNameOpt) {

		// Each element is a JtcRemoteInfo for one remote domain; every domain that passes the
		// filter adds two tables, its settings and counters, then its per-service call counts.
		ArrayList<?> domainList = engineMBean.getJtcRemoteInfo();

		for (int j = 0; j < domainList.size(); j++) {
			JtcRemoteInfo jtcremote = (JtcRemoteInfo)((JtcRemoteInfo) domainList.get(j));
			String domainName = jtcremote.getDomainName();
			// The -d filter ignores case, so -d DOMA matches a remote domain named doma; without
			// -d every domain is listed.
			if (isDomainNameOpt) {
				if (!domainNameOpt.equalsIgnoreCase(domainName)) continue;
			}

			TabularData table = createDefaultTable("DOMAIN INFORMATION", serverName, domainName);
			
			table.addRow(new Object[] { "remote domainName :",           domainName });
			table.addRow(new Object[] { "ip :",                          jtcremote.getIP() });
			table.addRow(new Object[] { "port :",                        jtcremote.getPort() });
			table.addRow(new Object[] { "status :",                      jtcremote.getStatus() });
			table.addRow(new Object[] { "interval :",                    jtcremote.getInterval() });
			table.addRow(new Object[] { "backup domain :",               jtcremote.getBackup() });
			table.addRow(new Object[] { "not transaction :",             jtcremote.getNotx() });
			table.addRow(new Object[] { "buffer size :",                 jtcremote.getBufferSize() });
			table.addRow(new Object[] { "timeout :",                     jtcremote.getTimeout() });
			table.addRow(new Object[] { "tx timeout :",                  jtcremote.getTxtimeout() });
			table.addRow(new Object[] { "read timeout :",                jtcremote.getReadtimeout() });
			table.addRow(new Object[] { "min thread :",                  jtcremote.getThreadMin() });
			table.addRow(new Object[] { "max thread :",                  jtcremote.getThreadMax() });
			table.addRow(new Object[] { "call count (out) :",            jtcremote.getCallCount() });
			table.addRow(new Object[] { "reply count (out) :",           jtcremote.getReplyCount() });
			table.addRow(new Object[] { "prepare count: (out) :",        jtcremote.getPrepareCount() });
			table.addRow(new Object[] { "commit count (out) :",          jtcremote.getCommitCount() });
			table.addRow(new Object[] { "rollback count (out) :",        jtcremote.getRollbackCount() });
			table.addRow(new Object[] { "service list :",                jtcremote.getServiceList() });
			
			data.add(table);
			
			table = createDefaultTable("SERVICE CALL COUNT  (OUT)",  serverName, domainName);

			table.setDisplayNames(new String[] { "SERVICE NAME", "CALL COUNT" });
			table.setPrintColumn(true);

			// getCallSvcList and getCallSvcCountList are parallel arrays matched by index; the
			// loop runs over the service array's length, so the count array must be at least that
			// long.
			for (int k = 0; k < jtcremote.getCallSvcList().length; k++) {
				table.addRow(new Object[] { jtcremote.getCallSvcList()[k],
						jtcremote.getCallSvcCountList()[k] });
			}

			data.add(table);
		}
	}

	/**
	 * <pre>
	 *  EJB Information(JTC) 정보를 생성한다.
	 * </pre>
	 */
	private TabularData createEjbInfo(String serverName, JtcAdminMBean engineMBean) {
		// The map goes from service name to an int array whose element 0 is the call count and
		// whose element 1 is the fail count.
		HashMap<?, ?> countMap = engineMBean.getCallCountMap();

		Iterator<?> iter2 = countMap.keySet().iterator();

		TabularData table = createDefaultTable("EJB CALL LIST ", serverName);

		table.setDisplayNames(new String[] { "SERVICE NAME", "CALL COUNT",
				"FAIL COUNT" });

		table.setPrintColumn(true);

		// Rows follow HashMap iteration order, which is not sorted by service name; an empty map
		// leaves a table with headers only.
		while (iter2.hasNext()) {
			String svcname = (String) iter2.next();

			int[] countResult = (int[]) (int[]) countMap.get(svcname);

			table.addRow(new Object[] { svcname, countResult[0] + "",
					countResult[1] + "" });
		}

		return table;
	}

	/**
	 * <pre>
	 *     local information 정보를 생성한다.
	 * </pre>
	 */
	private TabularData createLocalInfo(String serverName,
			JtcAdminMBean engineMBean) {
		TabularData table = createDefaultTable("LOCAL INFORMATION ", serverName);

		table.addRow(new Object[] { "local domain name : ", engineMBean.getLocalDomainName() });
		table.addRow(new Object[] { "log directory :",      engineMBean.getLogDir() });
		table.addRow(new Object[] { "log file :",           engineMBean.getLogFile() });
		table.addRow(new Object[] { "prepare count: (out) :", engineMBean.getPrepareCount() });
		table.addRow(new Object[] { "commit count (out) :",   engineMBean.getCommitCount() });
		table.addRow(new Object[] { "rollback count (out) :", engineMBean.getRollbackCount() });
		table.addRow(new Object[] { "remote domain list :", engineMBean.getRemoteDomainList() });
		table.addRow(new Object[] { "cluster domain list :", engineMBean.getClusterInfoList() });

		return table;
	}
}
