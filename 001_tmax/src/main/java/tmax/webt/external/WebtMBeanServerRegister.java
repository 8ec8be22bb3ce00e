/*
 * Finds the JEUS MBean server, reads the J2EEServer name from it, and registers beans under an
 * object name built from that name.
 */
package tmax.webt.external;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import jeus.util.properties.JeusJMXPropertyValues;

import tmax.webt.util.MessageUtil;

public class WebtMBeanServerRegister {

	/**
	 * Returns the last server whose domains include "JEUS", or null if none does; the break leaves
	 * only the domain loop, so later servers are still checked.
	 */
	public static MBeanServer getMBeanServer() {
		ArrayList mbeanServers = MBeanServerFactory
				.findMBeanServer(null);
		Iterator i = mbeanServers.iterator();
		MBeanServer mbeanServer = null;

		while (i.hasNext()) {
			MBeanServer mbs = (MBeanServer) i.next();
			String[] domains = mbs.getDomains();

			for (int k = 0; k < domains.length; k++) {
				if ("JEUS".equals(domains[k])) {
					mbeanServer = mbs;
					break;
				}
			}
		}
		
		return mbeanServer;
	}
	
	public static String getContainerName() {
		return getContainerName(getMBeanServer());
	}

	/**
	 * Throws WebtExternalResourceException when the server is null or when the J2EEServer query
	 * matches anything but exactly one bean; otherwise it returns that bean's "name" key.
	 */
	public static String getContainerName(MBeanServer mbeanServer) {
		if (mbeanServer == null)
			throw new WebtExternalResourceException(
					MessageUtil.getText(null, 8203), null);
	
		// 1. J2EEServer query
		ObjectName name;
		try {
			name = new ObjectName("JEUS:j2eeType=J2EEServer,*");
		} catch (Exception e) {
			throw new WebtExternalResourceException(
					MessageUtil.getText(null, 8202), null);
		}
	
		Set results = mbeanServer.queryMBeans(name, null);
	
		if (results.size() != 1)
			throw new WebtExternalResourceException(
					MessageUtil.getText(null, 8203), null);
	
		ObjectInstance objInstance = (ObjectInstance) results.iterator()
				.next();
		ObjectName j2eeServerName = objInstance.getObjectName();
		String containerName = j2eeServerName.getKeyProperty("name");
		
		return containerName;
	}
	
	/**
	 * With container "c1", adminname "webtconnadmin", type "WebtConnAdmin" and JMX manager "m",
	 * the name becomes
	 * "JEUS:j2eeType=JeusService,J2EEServer=c1,name=webtconnadmin,jeusType=WebtConnAdmin,JMXManager=m".
	 */
	public static void registerMBean(Object mbean, String adminname, String type) {

		String jmxMgrName = JeusJMXPropertyValues.getJMXManagerName();
		
		MBeanServer mbeanServer = getMBeanServer();
		// Throws here if no JEUS server was found, so the later register call never runs on a null
		// server.
		String containerName = getContainerName(mbeanServer);
		
		String objectName = "";
		objectName += "JEUS:j2eeType=JeusService,J2EEServer=" + containerName 
							+ ",name=" + adminname + ",jeusType=" + type + ",JMXManager=" + jmxMgrName;													

		try {
			mbeanServer.registerMBean(mbean, new ObjectName(objectName));

		} catch (InstanceAlreadyExistsException e) {

			// A duplicate is tolerated only for "webtconnadmin"; any other duplicate name is
			// reported as an error.
			if (adminname.equals("webtconnadmin")) {
				// webtconnadmin 이 이미 등록되어 있으면 기존 등록을 그대로 사용한다.
			} else {
				throw new WebtExternalResourceException(
						MessageUtil.getText(null, 8202), e);
			}

		} catch (MBeanRegistrationException e) {
			throw new WebtExternalResourceException(MessageUtil.getText(null, 8202),
					e);

		} catch (NotCompliantMBeanException e) {
			throw new WebtExternalResourceException(MessageUtil.getText(null, 8202),
					e);

		} catch (MalformedObjectNameException e) {
			throw new WebtExternalResourceException(MessageUtil.getText(null, 8202),
					e);

		} catch (NullPointerException e) {
			throw new WebtExternalResourceException(MessageUtil.getText(null, 8202),
					e);
		}
	}
}
