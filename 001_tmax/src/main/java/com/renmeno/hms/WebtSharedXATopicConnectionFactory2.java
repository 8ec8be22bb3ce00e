package com.renmeno.hms;

import tmax.webt.io.SharedConnectionGroup;

/**
 * JMS XATopic factory over a shared pool from webt.properties (jmsType xatopic, WebtConnectionPool.createGroup).
 */
public class WebtSharedXATopicConnectionFactory2 extends SharedConnectionGroup implements HMSConnectionFactory.XATopic {

	String hms;

	public WebtSharedXATopicConnectionFactory2(String groupname, String hostAddr, int hostPort, String backupAddr, int backupPort, boolean autoclose, String hmsname) {
		super(groupname, hostAddr, hostPort, backupAddr, backupPort, autoclose);
		hms = hmsname;
	}

	public String getHMSName() {
		return hms;
	}
}
