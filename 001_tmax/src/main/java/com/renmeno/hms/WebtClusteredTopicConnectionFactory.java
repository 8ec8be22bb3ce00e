package com.renmeno.hms;

import tmax.webt.io.ClusteredWebtConnectionGroup;

/**
 * JMS Topic factory over a clustered group (jms type topic): connections come from its member groups.
 */
public class WebtClusteredTopicConnectionFactory extends ClusteredWebtConnectionGroup implements HMSConnectionFactory.Topic {

	String hms;

	public WebtClusteredTopicConnectionFactory(String groupname, String hmsname) {
		super(groupname);
		hms = hmsname;
	}

	public String getHMSName() {
		return hms;
	}
}
