package com.renmeno.hms;

import tmax.webt.external.SharedConnectionGroup;
import tmax.webt.jeus.WebtXADataSource;

/**
 * JMS Queue factory over a shared pool of the host's data source (jms-type queue, WebtPoolReference).
 */
public class WebtSharedQueueConnectionFactory extends SharedConnectionGroup implements HMSConnectionFactory.Queue {

	String hms;

	public WebtSharedQueueConnectionFactory(String groupname, WebtXADataSource datasource, String hmsname) {
		super(groupname, datasource);
		hms = hmsname;
	}

	public String getHMSName() {
		return hms;
	}
}
