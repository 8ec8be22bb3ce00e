package com.renmeno.hms;

import tmax.webt.external.SharedConnectionGroup;
import tmax.webt.jeus.WebtXADataSource;

/**
 * JMS Topic factory over a shared pool of the host's data source (jms-type topic, WebtPoolReference).
 */
public class WebtSharedTopicConnectionFactory extends SharedConnectionGroup implements HMSConnectionFactory.Topic {

	String hms;

	public WebtSharedTopicConnectionFactory(String groupname, WebtXADataSource datasource, String hmsname) {
		super(groupname, datasource);
		hms = hmsname;
	}

	public String getHMSName() {
		return hms;
	}
}
