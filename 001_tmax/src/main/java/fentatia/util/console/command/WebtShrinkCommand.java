/*
 * Console command that asks WebT admin MBeans to shrink their pools and records progress and
 * failures as rows of a one-column "WebT" table. run chooses the servers and pool name, and
 * webtShrinkAll calls the matching MBeans in order.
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

public class WebtShrinkCommand extends WebtCommand {
    @Override
    public String getName() {
        return "webtshrink";
    }

    @Override
    public String getSimpleDescription() {
        return "webtshrink webt pool";
    }

    @Override
    public Result run(CommandLine cli, ConsoleContext context) throws CommandException {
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
            // container with a null name. A webt option alone targets every server with that name.
            if (isAllOpt) {
                if (!isContainerOpt && !isWebtOpt) {
                    webtShrinkAll(serverNames, null, table);
                } else if (isContainerOpt) {
                    webtShrinkAll(new String[]{containerOpt}, null, table);
                } else if (isWebtOpt) {
                    webtShrinkAll(serverNames, webtOpt, table);
                }
            } else {
                // Without the all option, the webt option value is always passed on. A container
                // option narrows the target to that container; otherwise every server is used.
                if (!isContainerOpt) {
                    webtShrinkAll(serverNames, webtOpt, table);
                } else {
                    webtShrinkAll(new String[]{containerOpt}, webtOpt, table);
                }
            }
            data.add(table);
            result.setData(data);
        } catch (Exception e) {
            throw new CommandException(e.getMessage(), e);
        }
        return result;
    }

    /**
     * The first Throwable ends the loop, so later servers are not tried, and adds one failure row
     * for index j. For example, a failure on the second MBean names serverNames[1]. If j has
     * passed the end of serverNames, the row shows the index instead. With no MBeans at all, a
     * single "no available webt" row is added.
     */
    private void webtShrinkAll(String[] serverNames, String cpname, TabularData table) {
        int j = 0;
        try {
            ArrayList<WebtAdminMBean> resourceMBean = getWebtResource(serverNames);
            for (j = 0; j < resourceMBean.size(); j++) {
                table.addRow(new Object[]{(j + 1) + " Server Name:" + serverNames[j]});
                resourceMBean.get(j).webtShrink(cpname);
                table.addRow(new Object[]{"webtShrink " + serverNames[j] + " successfully"});
            }
            if (resourceMBean.size() == 0) {
                table.addRow(new Object[]{"webtShrink fail : no available webt."});
            }
        } catch (Throwable t) {
            if (j < serverNames.length) {
                table.addRow(new Object[]{"fail to webtShrink " + serverNames[j] + " " + cpname});
            } else {
                table.addRow(new Object[]{"fail to webtShrink " + j + " " + cpname});
            }
        }
    }
}
