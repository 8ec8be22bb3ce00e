package com.renmeno.hms;

import tmax.webt.external.SharedConnectionGroup;
import tmax.webt.jeus.WebtXADataSource;

/**
 * JMS XATopic factory over a shared pool of the host's data source (jms-type xatopic, WebtPoolReference).
 */
public class WebtSharedXATopicConnectionFactory extends SharedConnectionGroup implements HMSConnectionFactory.XATopic {

	String hms;

	public WebtSharedXATopicConnectionFactory(String groupname, WebtXADataSource datasource, String hmsname) {
		super(groupname, datasource);
		hms = hmsname;
	}

	public String getHMSName() {
		return hms;
	}
}
