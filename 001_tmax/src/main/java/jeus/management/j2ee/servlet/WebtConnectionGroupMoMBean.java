/*
 * Management interface of a Webt connection group, implemented by WebtConnectionGroupMo; JEUS_TYPE
 * is the type string its createMBean factories pass at registration.
 */
package jeus.management.j2ee.servlet;

import tmax.webt.io.WebtConnectionPoolInfo;

public interface WebtConnectionGroupMoMBean
{
	public static final String JEUS_TYPE = "WebtConnectionGroup";
	public int size();
	public int available();
	public String getName();
	public String getType();
	public boolean isActive();
	public void checkConnections(boolean checkAlive);
	public WebtConnectionPoolInfo getConnectionPoolInfo();
}
