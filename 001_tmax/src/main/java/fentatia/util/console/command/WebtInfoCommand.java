/*
 * Implements the webtinfo command, which prints capacity and usage figures of WebT connection
 * pools for one server or for all servers. run resolves the server list and the optional pool
 * name. printAllWebtInfo then builds one table per server, and webtDetailInfo fills that table
 * with a fixed-width header and one row per pool. A failure for one server is written into that
 * server's table, so the other servers are still reported.
 */
package fentatia.util.console.command;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.executor.parser.ArgumentOption;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

import tmax.webt.external.WebtAdminMBean;
import tmax.webt.io.WebtConnectionPoolInfo;

public class WebtInfoCommand extends WebTCommonCommand {
	public String[] getAliases() {
		return new String[] {};
	}

	public String getName() {
		return "webtinfo";
	}

	public String getSimpleDescription() {
		return "print information of webt datasource";
	}

	public Options getOptions() {
		Options options = new Options();
		ArgumentOption serverName = new ArgumentOption("serverName", "Server Name");
		serverName.setArgName("Server Name");
		serverName.setRequired(false);
		options.addOption(serverName);

		ArgumentOption webtName = new ArgumentOption("webt_name", "webt connection");
		webtName.setArgName("webt connection pool name");
		webtName.setRequired(false);
		options.addOption(webtName);

		return options;

	}

	public Result run(CommandLine cli, ConsoleContext context) throws CommandException {
		// serverNames comes from -serverName, or from getAllServerNames when that option is
		// absent. webtName stays null without -webt_name and is passed to getConPoolInfo as it is.
		String[] serverNames = null;
		String webtName = null;

		boolean isServerNameOpt = cli.hasOption("serverName");
		String serverNameOpt = cli.getOptionValue("serverName");

		boolean isWebtOpt = cli.hasOption("webt_name");
		String webtOpt = cli.getOptionValue("webt_name");
		
		try {
			if (isServerNameOpt) {
				serverNames = new String[] { serverNameOpt };
			} else { // all
				serverNames = getAllServerNames().toArray(new String[0]);
			}
			if (isWebtOpt) {
				webtName = webtOpt;
			}
			return printAllWebtInfo(serverNames, webtName);
		} catch (Throwable t) {
			throw new CommandException(t.getMessage(), t);
		}
	}

	private Result printAllWebtInfo(String[] serverNames, String cpname) {
		Result result = new Result();
		List<TabularData> data = new ArrayList<TabularData>();
		
		for (int i = 0; i < serverNames.length; i++) {
			TabularData table = new TabularData();
			table.setDisplayNames(new String[] { "WebT" });
			table.setPrintColumn(false);
			// Tables are numbered from 1, so the second server's table starts with "2 Server
			// Name:..."; webtDetailInfo then repeats the server name on its own row.
			table.addRow(new Object[] { (i + 1) +" Server Name:" + serverNames[i] });
			webtDetailInfo(serverNames[i],cpname, table);
			data.add(table);
		}		
		result.setData(data);
		
		return result;
	}

	private void webtDetailInfo(String serverName, String cpname, TabularData table) {
		try {			
			table.addRow(new Object[] { "Server Name:" + serverName });			
			table.addRow(new Object[] { "==============================================================================" });
			table.addRow(new Object[] { " ix    name                min    max   step  current  free  max_idle waiting" });
			table.addRow(new Object[] { "------------------------------------------------------------------------------" });
			
			ArrayList<WebtAdminMBean> resourceInfo = getWebtResource(new String[] { serverName });
			
			// Only the first MBean is consulted. When there is none, the table gets a failure row
			// and no pool rows.
			if(resourceInfo.size()==0){
				table.addRow(new Object[] { "fail to webtInfo " + serverName  + " " + cpname+ "(fail to find MBean Object)" });
				return;
			}
			
			List objects = resourceInfo.get(0).getConPoolInfo(cpname);

			if (objects == null) {
				table.addRow(new Object[] { "fail to webtInfo " + serverName  + " " + cpname+ "(fail to find Connection Object)" });
				return;
			}
			
			// ix counts only pools that produced a row, because null entries reach continue before
			// ix++.
			int ix = 1;
			
			for (Iterator it = objects.iterator(); it.hasNext();) {
				WebtConnectionPoolInfo info = (WebtConnectionPoolInfo) it.next();				
				if (info == null) {
					table.addRow(new Object[] { "fail to webtInfo " + serverName  + " " + cpname+ "(fail to find info Object)" });
					continue;
				}
				
				// The widths 1, 6, 20, 7, 6, 6, 9, 6, 9 and 7 mirror the header; for example, one
				// space plus six characters put name at column 8, exactly where "name" starts in
				// the header.
				table.addRow(new Object[] { printFixSize(" ", 1) + printFixSize(ix + "", 6)
						+ printFixSize(info.getGroupName(), 20) + printFixSize(info.getInitCapacity() + "", 7)
						+ printFixSize(info.getMaxCapacity() + "", 6) + printFixSize(info.getIncrementRate() + "", 6)
						+ printFixSize(info.getCurrentPoolSize() + "", 9)
						+ printFixSize(info.getFreeConnectionNum() + "", 6)
						+ printFixSize(info.getMaxIdleTime() + "", 9) + printFixSize(info.getWaitingCount() + "", 7) });

				ix++;			
			}
			
			table.addRow(new Object[] { "==============================================================================" });
			
		} catch (Throwable t) {
			table.addRow(new Object[] { "fail to webtInfo " + serverName  + " " + cpname+ "(" + t.getMessage() + ")" });
		}
	}
}
