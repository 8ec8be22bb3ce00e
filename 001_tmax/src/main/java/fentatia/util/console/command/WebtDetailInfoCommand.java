/*
 * Implements the webtdetailinfo command, which lists the connected host and port of each
 * connection in one WebT pool on one server. run passes both required arguments to webtDetailInfo,
 * which checks that the server is up and gets the WebtAdminMBean through getWebtResource. It then
 * writes a fixed-width text table with one row per connection. Lookup failures become rows in that
 * table, while unexpected throwables become a CommandException.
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
import tmax.webt.util.WebtConnectionInfo;

public class WebtDetailInfoCommand extends WebTCommonCommand {

	public String[] getAliases() {
		return new String[] {};
	}
	
	public String getName() {
		return "webtdetailinfo";
	}

	public Options getOptions() {
		Options options = new Options();
		ArgumentOption serverName = new ArgumentOption("server_name", "server maintaining webt connection");
		serverName.setRequired(true);
		options.addOption(serverName);
		
		ArgumentOption webtName = new ArgumentOption("webt_name", "webt connection");
		webtName.setRequired(true);
		options.addOption(webtName);
		return options;
	}

	public String getSimpleDescription() {
		return "get address and port of webtconnection";
	}

	public Result run(CommandLine cli, ConsoleContext context) throws CommandException {
		String serverName = cli.getOptionValue("server_name");
		String webtName = cli.getOptionValue("webt_name");
		return webtDetailInfo(serverName, webtName);
	}

	private Result webtDetailInfo(String serverNameOpt, String cpname) throws CommandException {
		Result result = new Result();
		try {
			List<TabularData> data = new ArrayList<TabularData>();
			if (!checkServiceUp(serverNameOpt)) {
				addNotServerRunningMessage(data, serverNameOpt);
				result.setData(data);
				return result;
			}
			
			TabularData table = new TabularData();
			table.setDisplayNames(new String[] { "WebT" });
			table.setPrintColumn(false);			
			
			// The header and separators are plain text rows in a single-column table whose column
			// names are hidden, so alignment depends only on the spacing inside each string.
			table.addRow(new Object[] { "Server Name:" + serverNameOpt + " Webt Name:" + cpname });		
			table.addRow(new Object[] { "==============================================================================" });
			table.addRow(new Object[] { "name            index         Connected Host        Connected Port" });
			table.addRow(new Object[] { "==============================================================================" });
			
			// Only the first MBean returned for the server is used; an empty list ends the command
			// with a single failure row.
			ArrayList<WebtAdminMBean> resourceMBean = getWebtResource(new String[] { serverNameOpt });
			if(resourceMBean.size()==0){
				table.addRow(new Object[] { "fail to webtDetialInfo " + serverNameOpt  + " " + cpname+ "(fail to find MBean Object)" });
				data.add(table);
				result.setData(data);
				return result;
			}
			
			// A null list ends with a failure row and no closing separator.
			List objects = resourceMBean.get(0).getConAddressPortInfo(cpname);
			if (objects != null) {
				int i = 0;				
				for (Iterator it = objects.iterator(); it.hasNext();) {					
					WebtConnectionInfo info = (WebtConnectionInfo) it.next();					
					// A null entry adds a failure row but uses up no index, because i is
					// incremented only on the success path below.
					if (info == null) {
						table.addRow(new Object[] { "fail to webtDetialInfo " + serverNameOpt  + " " + cpname+ "(fail to find info Object)" });							
						continue;
					}
					
					// The widths 15 plus one space, 14, 22 and 20 match the header spacing; for
					// example the index column starts at position 17, just as "index" does.
					table.addRow(new Object[] { printFixSize(info.getConnectionID(), 15)
							+ " "  
							+ printFixSize(String.valueOf(++i), 14)							
							+ printFixSize(info.getAddress(), 22)
							+ printFixSize(info.getPort() + "", 20) });
				}
			} else {
				table.addRow(new Object[] { "fail to webtDetialInfo " + serverNameOpt  + " " + cpname+ "(fail to find Connection Object)" });
				data.add(table);
				result.setData(data);
				return result;
			}
			table.addRow(new Object[] { "==============================================================================" });
			data.add(table);
			result.setData(data);
		}catch(Throwable t){
			throw new CommandException(t.getMessage(), t);
		}
		return result;
	}
}
