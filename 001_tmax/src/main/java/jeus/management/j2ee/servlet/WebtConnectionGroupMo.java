/*
 * Management bean over a Webt connection group, where every method of the bean interface forwards
 * to the target group. The static createMBean factories build the shared or clustered subclass for
 * the group kind, register it on the MBean server held in WebtMBeanServerInfo, and return it.
 */
package jeus.management.j2ee.servlet;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import jeus.management.j2ee.webt.WebtClusteredResource;
import jeus.management.j2ee.webt.WebtSharedResource;

import tmax.webt.WebtConnectionGroup;
import tmax.webt.external.WebtExternalResourceException;
import tmax.webt.external.WebtMBeanServerInfo;
import tmax.webt.io.AbstractSharedConnectionGroup;
import tmax.webt.io.ClusteredWebtConnectionGroup;
import tmax.webt.io.WebtConnectionPoolInfo;
import tmax.webt.util.MessageUtil;

public class WebtConnectionGroupMo implements WebtConnectionGroupMoMBean
{
	private final WebtConnectionGroup target;
	private MBeanServer mbeanServer;

	public WebtConnectionGroupMo(WebtConnectionGroup target, MBeanServer mbeanServer) {
		this.target = target;
		this.mbeanServer = mbeanServer;
	}
	
	public static WebtConnectionGroupMoMBean createMBean(String mBeanName, WebtMBeanServerInfo mbeanServerInfo, AbstractSharedConnectionGroup target)
		throws InstanceAlreadyExistsException	{

		// Registration happens before the object is returned, so a failure surfaces as the
		// exception from registerMBean and no bean is returned.
		WebtConnectionGroupMo object = new WebtSharedResource(target, mbeanServerInfo.getMbeanServer());
		object.registerMBean(mbeanServerInfo.getObjectName(), JEUS_TYPE);

		return object;
	}
	
	private void registerMBean(String mBeanName, String jeus_type) {
		// Any Throwable from building the ObjectName or from registration, including a malformed
		// name or one already registered, is rethrown as WebtExternalResourceException with the
		// original as cause.
		try {
			ObjectName objectName = new ObjectName(mBeanName);
			mbeanServer.registerMBean(this, objectName);
		} catch (Throwable t) {
			throw new WebtExternalResourceException(MessageUtil.getText(mBeanName, 8020), t);
		}
	}
	
	public static WebtConnectionGroupMoMBean createMBean(String mBeanName, WebtMBeanServerInfo mbeanServerInfo, ClusteredWebtConnectionGroup target)
		throws InstanceAlreadyExistsException	{

		WebtConnectionGroupMo object = new WebtClusteredResource(target, mbeanServerInfo.getMbeanServer());
		object.registerMBean(mbeanServerInfo.getObjectName(), JEUS_TYPE);

		return object;
	}

	public int size() {
		return target.size();
	}
	public int available() {
		return target.available();
	}
	public String getName() {
		return target.getName();
	}
	public String getType() {
		return target.getType();
	}
	public boolean isActive() {
		return target.isActive();
	}
	/**
	 * failback is always false from this bean; only the alive check is chosen by the caller.
	 */
	public void checkConnections(boolean checkAlive) {
		target.checkConnections(checkAlive, false);
	}
	public WebtConnectionPoolInfo getConnectionPoolInfo() {
		return target.getConnectionPoolInfo();
	}

}
