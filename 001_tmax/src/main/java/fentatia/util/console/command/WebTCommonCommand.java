/*
 * Provides an abstract base for console commands that read WebT administration MBeans on JEUS
 * servers, leaving options, names, descriptions and run to subclasses. getMBeanServerConnection
 * decides between a local and a remote MBean server, and both getJ2EEServerMBean and
 * getWebtResource are built on it. checkServiceUp tests server state through ManagedServerManager
 * on the admin server and through the J2EE server MBean elsewhere. The remaining helpers pad
 * strings, map numeric log levels to names and build the TabularData tables that go into a
 * command's output.
 */
package fentatia.util.console.command;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.xml.bind.JAXBException;

import jeus.management.JMXUtility;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.management.j2ee.J2EEServerMBean;
import jeus.management.j2ee.JeusServerState;
import jeus.server.JeusEnvironment;
import jeus.server.ServerContext;
import jeus.server.admin.DomainAdminServer;
import jeus.server.admin.ManagedServerManager;
import jeus.tool.console.executor.Command;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;
import jeus.tool.console.template.TableTemplate;
import jeus.util.HostInfo;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

import tmax.webt.external.WebtAdminMBean;

public abstract class WebTCommonCommand implements Command {
    @Override
    public abstract Options getOptions();

    @Override
    public abstract String[] getAliases();

    @Override
    public abstract String getSimpleDescription();

    @Override
    public abstract String getName();

    @Override
    public String getTemplateName() {
        return TableTemplate.class.getName();
    }

    @Deprecated
    @Override
    public String getDetailedDescription() {

        return null;
    }

    @Override
    public String getSecurity() {
        return getName();
    }

    public abstract Result run(CommandLine commandLine,
            ConsoleContext context) throws CommandException;

    public List<String> getAllServerNames() throws IOException, JAXBException {
        // Returns the list exactly as the domain MBean hands it back.
        List<String> serverList = DomainAdminServer.getDomainMBean()
                .getAllServers();
        return serverList;
    }

    protected boolean isAdminServer() {
        ServerContext ctx = JeusEnvironment.currentServerContext();
        return ctx.isAdminServer();
    }

    protected String getServerName() {
        ServerContext ctx = JeusEnvironment.currentServerContext();
        return ctx.getServerName();
    }

    protected MBeanServerConnection getMBeanServerConnection(String targetName)
            throws IOException {

        MBeanServerConnection mbeanConn;
        // A remote connection is made only on the admin server for a non-null target that is not
        // itself. A managed server asked about "ms2" still gets its local server.
        if (isAdminServer() == true && targetName != null) {
            if (!targetName.equals(getServerName())) {

                HostInfo hostInfo = JeusEnvironment.currentServerContext()
                        .getServerHostInfo(targetName);
                // Passes a null environment table to the connection manager.
                mbeanConn = MBeanServerConnectionManager2.getInstance()
                        .get(hostInfo, (Hashtable) null);

            } else
                mbeanConn = MBeanServerConnectionManager2.getInstance()
                        .getLocalMBeanServer();
        } else {
            mbeanConn = MBeanServerConnectionManager2.getInstance()
                    .getLocalMBeanServer();
        }
        return mbeanConn;
    }

    protected J2EEServerMBean getJ2EEServerMBean(String targetName)
            throws IOException {

        MBeanServerConnection mbeanConn;
        mbeanConn = getMBeanServerConnection(targetName);
        // Looks up the J2EE server by targetName on whichever connection was chosen above.
        ObjectName objName = JMXUtility.queryJ2EEServer(mbeanConn, targetName);
        J2EEServerMBean mbean = (J2EEServerMBean) JMXUtility.getProxy(mbeanConn,
                objName, J2EEServerMBean.class, false);
        return mbean;
    }

    /**
     * Extracts the value after "J2EEServer=". For example, "x:J2EEServer=s1,name=y" gives "s1",
     * and a trailing "J2EEServer=s1" with no comma gives "s1". If the key is missing the result is
     * null.
     */
    protected String getContainerName(String objname) {
        String temp;
        String key = "J2EEServer=";
        int start = objname.indexOf(key);
        if (start < 0) {
            return null;
        }
        start += key.length();
        temp = objname.substring(start);
        int end = temp.indexOf(",");
        if (end < 0) {
            return temp;
        }
        return temp.substring(0, end);
    }

    protected boolean checkServiceUp(String targetName) throws IOException {
        boolean serviceUp = false;
        // On the admin server the manager's view decides; elsewhere the server's own MBean state
        // does, and both RUNNING and STANDBY count as up. An IOException from the connection
        // propagates.
        if (this.isAdminServer()) {
            serviceUp = ManagedServerManager.isServiceUp(targetName);
        } else {
            J2EEServerMBean j2EEServerMBean = this.getJ2EEServerMBean(targetName);
            JeusServerState currentState = j2EEServerMBean.getCurrentStatus();
            if (currentState.isRunning() || currentState.isStandby()) {
                serviceUp = true;
            }
        }
        return serviceUp;
    }

    /**
     * For each target in order, proxies only the MBeans whose ObjectName string contains
     * "WebtConnAdmin". An empty array yields an empty list.
     */
    public ArrayList<WebtAdminMBean> getWebtResource(String[] targetNames)
            throws IOException {
        ArrayList<WebtAdminMBean> webtEngineMBeans = new ArrayList<WebtAdminMBean>();

        for (String serverName : targetNames) {

            MBeanServerConnection mbeanConn;
            mbeanConn = getMBeanServerConnection(serverName);
            List<ObjectName> webtList = JMXUtility
                    .queryMBeanList(mbeanConn, serverName, null);

            for (ObjectName webt : webtList) {

                String objname = webt.toString();
                if (objname.contains("WebtConnAdmin")) {
                    WebtAdminMBean engineMBean = (WebtAdminMBean) MBeanServerInvocationHandler
                            .newProxyInstance(mbeanConn, webt,
                                    WebtAdminMBean.class, false);

                    if (engineMBean != null) {
                        webtEngineMBeans.add(engineMBean);
                    }
                }
            }
        }

        return webtEngineMBeans;
    }

    /**
     * Pads with spaces on the right up to maxLength; longer values come back uncut. For example,
     * "ab" with 5 gives "ab   ".
     */
    protected String printFixSize(String value, int maxLength) {
        String returnString = value;
        for (int i = returnString.length(); i < maxLength; i++) {
            returnString += " ";
        }
        return returnString;
    }

    /**
     * Maps exact values only; 800, for example, gives "unknown". The negative case is one above
     * Integer.MIN_VALUE, so MIN_VALUE itself also maps to "unknown".
     */
    protected String intToLogLevel(int logLevel) {
        String return_value;
        switch (logLevel) {
            case 700:
                return_value = "info";
                break;
            case 900:
                return_value = "notice";
                break;
            case 500:
                return_value = "debug";
                break;
            case 1000:
                return_value = "fatal";
                break;
            case -2147483647:
                return_value = "dev";
                break;
            case 2147483647:
                return_value = "off";
                break;
            default:
                return_value = "unknown";
        }
        return return_value;
    }

    /**
     * Adds a one-column table with its column title hidden, using the server name as both column
     * title and header, plus a single message row, to the caller's list.
     */
    protected void addNotServerRunningMessage(List<TabularData> results,
            String serverName) {
        TabularData table = new TabularData();
        table.setDisplayNames(new String[]{serverName});
        table.setPrintColumn(false);
        table.setHeader(serverName);
        table.addRow(new Object[]{"Target server[" + serverName
                + "] is in neither a RUNNING nor STANDBY state."});
        results.add(table);
    }

    /**
     * Header format is header + "[server]", so "LOGGING" and "s1" give "LOGGING[s1]".
     */
    protected TabularData createDefaultTable(String header, String serverName) {
        TabularData table = new TabularData();
        table.setDisplayNames(new String[]{"KEY", "VALUE"});
        table.setPrintColumn(false);
        table.setHeader(header + "[" + serverName + "]");
        return table;
    }

    protected TabularData createDefaultTable(String header, String serverName,
            String contextName) {
        TabularData table = new TabularData();
        table.setDisplayNames(new String[]{"KEY", "VALUE"});
        table.setPrintColumn(false);
        // Spacing differs from the two-argument form: "H", "s1" and "c" give "H [s1]  [c] ", with
        // a double space in the middle and a trailing space.
        table.setHeader(
                header + " [" + serverName + "] " + " [" + contextName + "] ");
        return table;
    }

}
