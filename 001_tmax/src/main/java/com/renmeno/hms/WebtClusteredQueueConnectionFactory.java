package com.renmeno.hms;

import tmax.webt.io.ClusteredWebtConnectionGroup;

/**
 * JMS Queue factory over a clustered group (jms type queue): connections come from its member groups.
 */
public class WebtClusteredQueueConnectionFactory extends ClusteredWebtConnectionGroup implements HMSConnectionFactory.Queue {

	String hms;

	public WebtClusteredQueueConnectionFactory(String groupname, String hmsname) {
		super(groupname);
		hms = hmsname;
	}

	public String getHMSName() {
		return hms;
	}
}
