package com.renmeno.hms;

import tmax.webt.io.SharedConnectionGroup;

/**
 * JMS Queue factory over a shared pool from webt.properties (jmsType queue, WebtConnectionPool.createGroup).
 */
public class WebtSharedQueueConnectionFactory2 extends SharedConnectionGroup implements HMSConnectionFactory.Queue {

	String hms;

	public WebtSharedQueueConnectionFactory2(String groupname, String hostAddr, int hostPort, String backupAddr, int backupPort, boolean autoclose, String hmsname) {
		super(groupname, hostAddr, hostPort, backupAddr, backupPort, autoclose);
		hms = hmsname;
	}

	public String getHMSName() {
		return hms;
	}
}
