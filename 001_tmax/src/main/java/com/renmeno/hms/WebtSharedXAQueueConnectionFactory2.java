package com.renmeno.hms;

import tmax.webt.io.SharedConnectionGroup;

/**
 * JMS XAQueue factory over a shared pool from webt.properties (jmsType xaqueue, WebtConnectionPool.createGroup).
 */
public class WebtSharedXAQueueConnectionFactory2 extends SharedConnectionGroup implements HMSConnectionFactory.XAQueue {

	String hms;

	public WebtSharedXAQueueConnectionFactory2(String groupname, String hostAddr, int hostPort, String backupAddr, int backupPort, boolean autoclose, String hmsname) {
		super(groupname, hostAddr, hostPort, backupAddr, backupPort, autoclose);
		hms = hmsname;
	}

	public String getHMSName() {
		return hms;
	}
}
