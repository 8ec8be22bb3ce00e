/*
 * Adapts the inherited WebtConnection to the JMS TopicConnection interface. The constructor stores
 * the underlying tmax.webt connection, the server name and the topic type. createTopicSession
 * passes its arguments to the inherited createSession and casts the result.
 */
package com.renmeno.hms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * Pub/Sub connection: type 2, for which createSession builds a WebtTopicSession.
 */
public class WebtTopicConnection
extends WebtConnection
implements TopicConnection
{
	public WebtTopicConnection(tmax.webt.WebtConnection c, String hmsname)
	{
		conn = c;
		hms = hmsname;
		type = TYPE_TOPIC;
	}

	public TopicSession createTopicSession(boolean tran, int ack)
	throws JMSException
	{
		return (TopicSession) createSession(tran, ack);
	}

	public ConnectionConsumer createConnectionConsumer(Topic topic,
	String messageSelector, ServerSessionPool sessionPool,
	int maxMessages) throws JMSException {
		return null;
	}

}
