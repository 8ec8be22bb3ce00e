package com.renmeno.hms;

import javax.jms.MessageListener;

import tmax.webt.WebtBuffer;

/**
 * Receiver of the messages (type 507) that the connection's reader thread routes by session thri
 * and consumer id (WebtTransceiver.setSessionML).
 */
public interface HMSMessageLister {

	/**
	 * Delivers one 507 buffer (a WebtJmsControlBuffer) that arrived on connection connid for the
	 * server session sessid.
	 */
	void processMessage(WebtBuffer buffer, int connid, int sessid);

	void setUserConsumerMssageLister(MessageListener ml);
}
