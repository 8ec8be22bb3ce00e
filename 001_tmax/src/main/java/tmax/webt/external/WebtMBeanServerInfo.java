/*
 * Pairs an MBeanServer with the object name string to register under, as a mutable holder.
 */
package tmax.webt.external;

import javax.management.MBeanServer;

public class WebtMBeanServerInfo {

	private MBeanServer mbeanServer;
	private String objectName;

	public WebtMBeanServerInfo(MBeanServer mbeanServer, String objectName) {
		this.mbeanServer = mbeanServer;
		this.objectName = objectName;
	}

	public MBeanServer getMbeanServer() {
		return mbeanServer;
	}

	public void setMbeanServer(MBeanServer mbeanServer) {
		this.mbeanServer = mbeanServer;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
}
