/*
 * Console command that asks WebT admin MBeans to fail back their pools and records each step as a
 * row of a one-column "WebT" table. run picks the target servers and pool name from the options.
 * webtReconfigAll then calls the MBeans in order, pairing each MBean with the server name at the
 * same position. Failures inside that walk become table rows rather than exceptions.
 */
package fentatia.util.console.command;

import java.util.ArrayList;
import java.util.List;

import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;

import org.apache.commons.cli.CommandLine;

import tmax.webt.external.WebtAdminMBean;

public class WebtReconfigCommand extends WebtCommand {
    @Override
    public String getName() {
        return "webtreconfig";
    }

    @Override
    public String getSimpleDescription() {
        return "reconfig webt datasource";
    }

    @Override
    public Result run(CommandLine cli, ConsoleContext context) throws CommandException {
        // Called before the option fields below are read, so that they reflect this command line.
        initOpt(cli);
        Result result = new Result();
        try {
            List<TabularData> data = new ArrayList<TabularData>();
            TabularData table = new TabularData();
            table.setDisplayNames(new String[]{"WebT"});
            table.setPrintColumn(false);
            String[] serverNames = (getAllServerNames().toArray(new String[]{}));
            // With the all option and nothing else, every server is targeted with a null pool
            // name. A container option takes precedence over a webt option and targets only that
            // container, still with a null pool name. A webt option alone targets every server
            // with that name.
            if (isAllOpt) {
                if (!isContainerOpt && !isWebtOpt) {
                    webtReconfigAll(serverNames, null, table);
                } else if (isContainerOpt) {
                    webtReconfigAll(new String[]{containerOpt}, null, table);
                } else if (isWebtOpt) {
                    webtReconfigAll(serverNames, webtOpt, table);
                }
            } else {
                // Without the all option, both a container and a webt name are needed. Otherwise
                // no MBean is called and the table gets no rows.
                if (isContainerOpt && isWebtOpt) {
                    webtReconfigAll(new String[]{containerOpt}, webtOpt, table);
                }
            }
            data.add(table);
            result.setData(data);
        } catch (Exception e) {
            throw new CommandException(e.getMessage(), e);
        }
        return result;
    }

    private void webtReconfigAll(String[] serverNames, String cpname, TabularData table) {
        int j = 0;
        try {
            ArrayList<WebtAdminMBean> resourceMBean = getWebtResource(serverNames);
            for (j = 0; j < resourceMBean.size(); j++) {
                table.addRow(new Object[]{(j + 1) + " Server Name:" + serverNames[j]});
                resourceMBean.get(j).webtFailback(cpname);
                table.addRow(new Object[]{"webtReconfig " + serverNames[j] + " successfully"});
            }
            if (resourceMBean.size() == 0) {
                table.addRow(new Object[]{"webtReconfig fail : no available webt."});
            }
        } catch (Throwable t) {
            if (j < serverNames.length) {
                table.addRow(new Object[]{"fail to webtReconfig " + serverNames[j] + " " + cpname});
            } else {
                table.addRow(new Object[]{"fail to webtReconfig " + j + " " + cpname});
            }
        }
    }
}
