package com.renmeno.hms;

import tmax.webt.io.ClusteredWebtConnectionGroup;

/**
 * JMS XATopic factory over a clustered group (jms type xatopic): connections come from its member groups.
 */
public class WebtClusteredXATopicConnectionFactory extends ClusteredWebtConnectionGroup implements HMSConnectionFactory.XATopic {

	String hms;

	public WebtClusteredXATopicConnectionFactory(String groupname, String hmsname) {
		super(groupname);
		hms = hmsname;
	}

	public String getHMSName() {
		return hms;
	}
}
