/*
 * Maps the JMS TopicPublisher calls onto the inherited WebtMessageProducer. Each publish overload
 * forwards its arguments unchanged to the matching send overload, and getTopic returns the
 * producer's destination cast to WebtTopic.
 */
package com.renmeno.hms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

public class WebtTopicPublisher
extends WebtMessageProducer
implements TopicPublisher
{

	public WebtTopicPublisher(WebtTopic t, int etc)
	{
		super(t, etc);
		// TYPE_TOPIC puts the 0x80 bit into the close flags.
		type = TYPE_TOPIC;
	}

	public Topic getTopic()
	throws JMSException
	{
		return (WebtTopic)dest;
	}

	public void publish(Message msg)
	throws JMSException
	{
		super.send(msg);
	}

	public void publish(Message msg, int dm, int pr, long ttl)
	throws JMSException
	{
		super.send(msg, dm, pr, ttl);
	}

	public void publish(Topic t, Message msg)
	throws JMSException
	{
		// The topic is passed as a Destination so that the send overload with an explicit
		// destination is called.
		super.send((javax.jms.Destination) t, msg);
	}

	public void publish(Topic t, Message msg, int dm, int pr, long ttl)
	throws JMSException
	{
		super.send((javax.jms.Destination) t, msg, dm, pr, ttl);
	}

}
