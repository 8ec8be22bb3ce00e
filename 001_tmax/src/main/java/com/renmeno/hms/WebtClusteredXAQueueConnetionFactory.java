package com.renmeno.hms;

import tmax.webt.io.ClusteredWebtConnectionGroup;

/**
 * JMS XAQueue factory over a clustered group (jms type xaqueue): connections come from its member groups. The name is spelt as its callers spell it.
 */
public class WebtClusteredXAQueueConnetionFactory extends ClusteredWebtConnectionGroup implements HMSConnectionFactory.XAQueue {

	String hms;

	public WebtClusteredXAQueueConnetionFactory(String groupname, String hmsname) {
		super(groupname);
		hms = hmsname;
	}

	public String getHMSName() {
		return hms;
	}
}
