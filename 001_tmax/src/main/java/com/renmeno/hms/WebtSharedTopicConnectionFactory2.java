package com.renmeno.hms;

import tmax.webt.io.SharedConnectionGroup;

/**
 * JMS Topic factory over a shared pool from webt.properties (jmsType topic, WebtConnectionPool.createGroup).
 */
public class WebtSharedTopicConnectionFactory2 extends SharedConnectionGroup implements HMSConnectionFactory.Topic {

	String hms;

	public WebtSharedTopicConnectionFactory2(String groupname, String hostAddr, int hostPort, String backupAddr, int backupPort, boolean autoclose, String hmsname) {
		super(groupname, hostAddr, hostPort, backupAddr, backupPort, autoclose);
		hms = hmsname;
	}

	public String getHMSName() {
		return hms;
	}
}
