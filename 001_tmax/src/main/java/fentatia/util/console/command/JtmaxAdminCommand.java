/*
 * Implements the jtmaxadmin console command, a status report for JTmax engines. run examines the
 * server given by -s or every server from getAllServerNames, adds a notice for servers that are
 * not up, and queries each live server over JMX. Every MBean whose name contains JTmaxAdmin is
 * proxied as JTmaxAdminMBean and yields five tables in a fixed order: listen port, logging,
 * general, condition and EJB list. Each table is labelled with the server and the MBean's context
 * name, all of them collect into one list set as the Result's data, and any exception ends the
 * command as a CommandException.
 */
package fentatia.util.console.command;

import java.util.ArrayList;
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

import tmax.jtmax.external.JTmaxAdminMBean;
import tmax.jtmax.external.JTmaxInfo;
import tmax.jtmax.external.JTmaxServiceInfo;

public class JtmaxAdminCommand extends WebTCommonCommand {
	
	@Override
	public String[] getAliases() {
		return new String[0];
	}

	@Override
	public String getName() {
		return "jtmaxadmin";
	}

	@Override
	public Options getOptions() {
		final Options options = new Options();

		Option option = new Option("s", true, "Server Name");
		option.setArgName("Server Name");
		option.setRequired(false);
		options.addOption(option);

		return options;
	}

	@Override
	public String getSimpleDescription() {
		return "view JtmaxAdmin";
	}

	@Override
	public Result run(CommandLine cli, ConsoleContext context) throws CommandException {
		boolean isServerNameOpt = cli.hasOption("s");
		String  serverNameOpt   = cli.getOptionValue("s");
		
		// A trailing (*) marker is cut off before lookup, so "server1(*)" is looked up as
		// "server1".
		if(serverNameOpt!=null && serverNameOpt.endsWith("(*)")) {
			serverNameOpt = serverNameOpt.substring(0, serverNameOpt.indexOf("(*)"));
		}
		
		Result result = new Result();
		try {
			List<TabularData> data = new ArrayList<TabularData>();
			
			List<String>serverNames = new LinkedList<String>();
			
			if (isServerNameOpt)  {
				serverNames.add(serverNameOpt);					
			} else {
				serverNames = getAllServerNames();
			}

			for (String serverName : serverNames) {
				// A down server contributes a notice table and is skipped, so the remaining
				// servers are still reported.
				if (!checkServiceUp(serverName)) {
					addNotServerRunningMessage(data, serverName);
					result.setData(data);
					continue;					
				}

				MBeanServerConnection connection = getMBeanServerConnection(serverName);

				List<ObjectName> mbeanList = JMXUtility.queryMBeanList(connection ,serverName, null);

				for (final ObjectName objectName : mbeanList) {
					// Substring match on the whole ObjectName string; each matching MBean
					// contributes five tables.
					if (!objectName.toString().contains("JTmaxAdmin"))
						continue;

					JTmaxAdminMBean engineMBean = (JTmaxAdminMBean) MBeanServerInvocationHandler
					.newProxyInstance(connection, objectName, JTmaxAdminMBean.class, false);

					// Fetched once per MBean and reused as the second label of all five tables,
					// which tells apart several engines on one server.
					String contextName = engineMBean.getContextName();
					
					data.add(createListenInfo(serverName, contextName, engineMBean));

					data.add(createLoggingInfo(serverName, contextName, engineMBean));

					data.add(createGeneralInfo(serverName, contextName, engineMBean));

					data.add(createConditionInfo(serverName, contextName, engineMBean));

					data.add(createEJBInfo(serverName, contextName, engineMBean));
				}

				result.setData(data);
			}

		} catch (Exception e) {
			// The first failure on any server aborts the command, and the tables built so far are
			// not returned.
			throw new CommandException(e.getMessage(), e);
		}

		return result;
	}
	

	private TabularData createConditionInfo(String serverName,
			String contextName, JTmaxAdminMBean engineMBean) {
		
		TabularData table = createDefaultTable("CONDITION", serverName, contextName);
		
		// A single JTmaxInfo snapshot supplies every row, so the thread and transaction counts
		// come from one remote fetch.
		JTmaxInfo jinfo = engineMBean.getJTmaxInfo();
		
		table.addRow(new Object[] { "current thread : ", jinfo.getThreadNumber() });
		table.addRow(new Object[] { "running thread : ", jinfo.getRunningNumber() });
		table.addRow(new Object[] { "request : ", jinfo.getRequest() });
		table.addRow(new Object[] { "reply : ", jinfo.getReply() });
		table.addRow(new Object[] { "prepare : ", jinfo.getPrepare() });
		table.addRow(new Object[] { "commit : ", jinfo.getCommit() });
		table.addRow(new Object[] { "rollback : ", jinfo.getRollback() });
	
		return table;
	}

	private TabularData createEJBInfo(String serverName, String contextName, JTmaxAdminMBean engineMBean) {
		
		TabularData table = createDefaultTable("EJB LIST", serverName,contextName);
		table.setDisplayNames(new String[] { "SERVICE NAME", "EXPORT NAME", "METHOD NAME", "CALL COUNT" });
		table.setPrintColumn(true);
		
		// Each entry gives a service, export and method name; the call count is fetched by a
		// further remote call keyed on the service name, so n services cost n + 1 calls.
		ArrayList<?> ejbinfo = engineMBean.getJTmaxServiceInfo();

		Iterator<?> iter2 = ejbinfo.iterator();

		while (iter2.hasNext()) {
			JTmaxServiceInfo esd = (JTmaxServiceInfo) iter2.next();
			
			table.addRow(new Object[] {
							esd.getServiceName(),
							esd.getExportName(),
							esd.getMethodName(),
							engineMBean.getCallCount(esd.getServiceName()) 
					});
		}

		return table;
	}

	private TabularData createGeneralInfo(String serverName,
			String contextName, JTmaxAdminMBean engineMBean) {
		
		TabularData table = createDefaultTable("GENERAL INFORMATION", serverName,contextName);
		
		table.addRow(new Object[] { "fdl file :", engineMBean.getFdlFile() });
		table.addRow(new Object[] { "default character set :", engineMBean.getDefaultCharset() });

		return table;
	}

	private TabularData createLoggingInfo(String serverName,
			String contextName, JTmaxAdminMBean engineMBean) {
		
		TabularData table = createDefaultTable("LOGGING", serverName,contextName);
		
		// getLogInfo is called again for each row, so the six values come from separate remote
		// fetches and need not form one consistent snapshot.
		table.addRow(new Object[] { "log directory :", engineMBean.getLogInfo().getLogDir() });
		table.addRow(new Object[] { "log file :", engineMBean.getLogInfo().getLogFileName() });
		table.addRow(new Object[] { "log buffer size :", engineMBean.getLogInfo().getLogBufSize() });
		table.addRow(new Object[] { "log file format :", engineMBean.getLogInfo().getLogFormat() });
		// The numeric level is passed through the inherited intToLogLevel before display.
		table.addRow(new Object[] { "log level :", intToLogLevel(engineMBean.getLogInfo().getLogLevel()) });
		table.addRow(new Object[] { "log valid days :", engineMBean.getLogInfo().getLogValidDays() });
		
		return table;
	}

	private TabularData createListenInfo(String serverName,String contextName, JTmaxAdminMBean engineMBean) {
		// Rows show the engine's listen port and its thread settings: minimum, maximum, increment
		// step and period.
		TabularData table = createDefaultTable("LISTEN PORT", serverName,contextName);
		table.addRow(new Object[] { "jtmax listen port :", engineMBean.getListenPort() });
		table.addRow(new Object[] { "min thread :",        engineMBean.getMin() });
		table.addRow(new Object[] { "max thread :",        engineMBean.getMax() });
		table.addRow(new Object[] { "increment :",         engineMBean.getStep() });
		table.addRow(new Object[] { "period :",            engineMBean.getPeriod() });
		
		return table;
	}
}
