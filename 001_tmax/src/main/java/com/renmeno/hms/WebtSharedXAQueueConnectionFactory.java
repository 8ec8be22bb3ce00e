package com.renmeno.hms;

import tmax.webt.external.SharedConnectionGroup;
import tmax.webt.jeus.WebtXADataSource;

/**
 * JMS XAQueue factory over a shared pool of the host's data source (jms-type xaqueue, WebtPoolReference).
 */
public class WebtSharedXAQueueConnectionFactory extends SharedConnectionGroup implements HMSConnectionFactory.XAQueue {

	String hms;

	public WebtSharedXAQueueConnectionFactory(String groupname, WebtXADataSource datasource, String hmsname) {
		super(groupname, datasource);
		hms = hmsname;
	}

	public String getHMSName() {
		return hms;
	}
}
