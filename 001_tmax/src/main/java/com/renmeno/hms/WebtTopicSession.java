package com.renmeno.hms;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class WebtTopicSession
extends WebtSession
implements TopicSession
{

	public WebtTopicSession(String hms, boolean tran, int ackmode, int type)
	{
		super(hms, tran, ackmode, type);
	}

	/**
	 * The casts hold because topic sessions are created with type 2 or 5, for which
	 * createConsumer builds a WebtTopicSubscriber and createProducer a WebtTopicPublisher.
	 */
	public TopicSubscriber createSubscriber(Topic t)
	throws JMSException
	{
		return (WebtTopicSubscriber)super.createConsumer(t);
	}

	public TopicSubscriber createSubscriber(Topic t, String selector, boolean noLocal)
	throws JMSException
	{
		return (WebtTopicSubscriber)super.createConsumer(t, selector, noLocal);
	}

	public TopicPublisher createPublisher(Topic t)
	throws JMSException
	{
		return (WebtTopicPublisher)super.createProducer(t);
	}

}
