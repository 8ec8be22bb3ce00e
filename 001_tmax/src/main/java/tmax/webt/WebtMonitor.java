/*
 * Connects over JMX to a JEUS admin server and a managed server, then finds WebT connection admin
 * MBeans to report shared groups and their connection statistics. The constructor sets up in a
 * fixed order: admin connection, then managed connection (which also resolves serverName), then
 * the domain's server list read through the admin connection. Lookups build a WebtAdminMBean proxy
 * on the managed connection for a given server name, or for serverName when none is given. They
 * return null when the MBean, group or server is not found. Both connect methods rebuild the
 * shared env field.
 */
package tmax.webt;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.naming.Context;

import jeus.management.JMXUtility;
import jeus.management.JeusManagementException;
import jeus.management.RemoteMBeanServerFactory;
import jeus.management.j2ee.J2EEDomainMBean;
import jeus.management.j2ee.J2EEServerMBean;

import tmax.webt.external.SharedGroupInfo;
import tmax.webt.external.WebtAdminMBean;

public class WebtMonitor {
	private String hostName;

	private String port;

	private String domainName;

	private String userName;

	private String password;

	private String serverName = null;

	Hashtable<String, Object> env;

	MBeanServerConnection mbeanServer = null;

	MBeanServerConnection mbeanAdminServer = null;

	List<String> containerMap = null;

	public WebtMonitor(String hostName, String port, String domainName,
			String userName, String password) {
		this.hostName = hostName;
		this.port = port;
		this.domainName = domainName;
		this.userName = userName;
		this.password = password;
		// Order matters: setAllConatiners reads mbeanAdminServer, and connectManagedServer sets
		// serverName, which the no-argument lookups use.
		connectAdminServer();
		connectManagedServer();
		setAllConatiners();
	}

	public void connectAdminServer() {
		env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "jeus.jndi.JNSContextFactory");
		// The admin connection uses hostName alone as the provider URL, while connectManagedServer
		// appends the port; e.g. hostName "h" and port "9736" give "h" here and "h:9736" there.
		env.put(Context.PROVIDER_URL, hostName);
		env.put(Context.SECURITY_PRINCIPAL, userName);
		env.put(Context.SECURITY_CREDENTIALS, password);
		mbeanAdminServer = RemoteMBeanServerFactory.getMBeanServer(env);
	}

	public void connectManagedServer() {
		env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "jeus.jndi.JNSContextFactory");
		env.put(Context.PROVIDER_URL, hostName + ":" + port);
		env.put(Context.SECURITY_PRINCIPAL, userName);
		env.put(Context.SECURITY_CREDENTIALS, password);
		mbeanServer = RemoteMBeanServerFactory.getMBeanServer(env);
		// Runs right after mbeanServer is assigned, because the server-name query goes through
		// that connection.
		setServerName();
	}

	public String getServerName() {
		return serverName;
	}

	public boolean setServerName() {
		try {
			ObjectName objNameForServerName = new ObjectName(
					"JEUS:j2eeType=J2EEServer,*");
			// The wildcard pattern matches any J2EEServer MBean in the JEUS domain; only the first
			// one the iterator yields is used, and a Set gives no defined order.
			Set objFullName = mbeanServer.queryNames(objNameForServerName, null);
			if (objFullName == null || objFullName.size() == 0)
				return false;
			Iterator it = objFullName.iterator();

			if (it.hasNext()) {
				ObjectName fullName = null;
				fullName = (ObjectName) it.next();
				assert fullName != null;
				J2EEServerMBean j2eeServer = (J2EEServerMBean) MBeanServerInvocationHandler
						.newProxyInstance(mbeanServer, fullName,
								J2EEServerMBean.class, false);
				if (j2eeServer != null)
					serverName = j2eeServer.getServerName();
				return true;
			}else
				return false;
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	
	}

	public void setAllConatiners() {

		try {
			// Uses the admin connection; any failure is only printed, which leaves containerMap
			// null.
			ObjectName objectNames = JMXUtility.queryJ2EEDomain(
					mbeanAdminServer, domainName);
			J2EEDomainMBean manager = (J2EEDomainMBean) JMXUtility.getProxy(
					mbeanAdminServer, objectNames, J2EEDomainMBean.class, false);
			if (manager != null) {
				@SuppressWarnings("unchecked")
				List<String> serverList = manager.getAllServers();
				containerMap = serverList;
			}
		} catch (JeusManagementException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public List<String> getContainersList() {
		// An empty list is reported as null, like a failed lookup, so callers need only a null
		// check.
		if (containerMap == null || containerMap.size() == 0)
			return null;
		else
			return containerMap;

	}

	public String[] getGroupsList(WebtAdminMBean webtAdminMBean) {
		
		List groupsList = webtAdminMBean.getSharedGroupInfo();
		
		// The list is fetched once, and the array keeps its order, one name per SharedGroupInfo
		// entry.
		String groups[] = new String[groupsList.size()];
		SharedGroupInfo sharedGroupInfo;
		for (int i = 0; i < groupsList.size(); i++) {
			sharedGroupInfo = (SharedGroupInfo) groupsList.get(i);
			groups[i] = sharedGroupInfo.getName();
		}
		return groups;
	}

	public String[] getGroupsList(String server) {

		WebtAdminMBean webtAdminMBean = getWebtInfo(server);
		if (webtAdminMBean == null)
			return null;
		return getGroupsList(webtAdminMBean);
	}

	public String[] getGroupsList() {

		WebtAdminMBean webtAdminMBean = getWebtInfo(serverName);

		if (webtAdminMBean == null)
			return null;

		return getGroupsList(webtAdminMBean);
	}

	public List getGroupInfos() {

		WebtAdminMBean webtAdminMBean = getWebtInfo(serverName);

		if (webtAdminMBean == null)
			return null;
		return webtAdminMBean.getSharedGroupInfo();
	}

	public WebtAdminMBean getWebtInfo() {
		return getWebtInfo(serverName);
	}

	public WebtAdminMBean getWebtInfo(String server) {
		try {
			// The server name is spliced into the pattern; e.g. "svr1" gives
			// "JEUS:j2eeType=JeusService,J2EEServer=svr1,name=webtconnadmin,jeusType=WebtConnAdmin,*",
			// where the trailing * lets MBeans with extra key properties match.
			ObjectName oname = new ObjectName("JEUS:j2eeType=JeusService,"
					+ "J2EEServer=" + server + ",name=webtconnadmin,"
					+ "jeusType=WebtConnAdmin,*");

			Set names = mbeanServer.queryMBeans(oname, null);

			if (names == null || names.size() == 0)
				return null;

			Iterator it = names.iterator();

			ObjectName fullName = null;
			if (it.hasNext()) {
				// When several MBeans match, only the first instance from the set is used.
				fullName = ((ObjectInstance) it.next()).getObjectName();
			}
			assert fullName != null;
			// The proxy forwards each call to mbeanServer; the false argument means it is not
			// built as a notification broadcaster.
			return (WebtAdminMBean) MBeanServerInvocationHandler
					.newProxyInstance(mbeanServer, fullName,
							WebtAdminMBean.class, false);
		} catch (Exception e) {
			// swallow the exception and return null
			e.printStackTrace();
		}
		return null;
	}

	public SharedGroupInfo getGroupInfo(String group, String server) {
		WebtAdminMBean webtAdminMBean = getWebtInfo(server);
		if (webtAdminMBean == null)
			return null;
		
		return getGroupInfo(webtAdminMBean,group);
	}
	
	public SharedGroupInfo getGroupInfo(WebtAdminMBean webtAdminMBean,
			String group) {

		if (webtAdminMBean == null)
			return null;
		
		List groupsList = webtAdminMBean.getSharedGroupInfo();
		SharedGroupInfo sharedGroupInfo;
		for (int i = 0; i < groupsList.size(); i++) {
			sharedGroupInfo = (SharedGroupInfo) groupsList.get(i);
			// Returns the first group whose name matches, so later entries with the same name are
			// never returned; group must be non-null, or equals throws.
			if (group.equals(sharedGroupInfo.getName())) {
				return sharedGroupInfo;
			}
		}
		return null;
	}

	public List getConnectionInfos(String group) {
		// Resolves the group on the default serverName found at connection time.
		SharedGroupInfo groupInfo = getGroupInfo(group);
		if (groupInfo == null) {
			return null;
		}

		return groupInfo.getConnectionStat();
	}

	public List getConnectionInfos(String group, String server) {
		SharedGroupInfo groupInfo = getGroupInfo(group, server);
		if (groupInfo == null)
			return null;

		return groupInfo.getConnectionStat();
	}

	public SharedGroupInfo getGroupInfo(String group) {
		WebtAdminMBean webtAdminMBean = getWebtInfo(serverName);
		if (webtAdminMBean == null)
			{
			// Only this variant prints a message when the admin MBean is missing; the other
			// lookups return null without output.
			System.out.println("null webtAdminMbean");
				return null;
			}
		return getGroupInfo(webtAdminMBean,group);
	}
}
