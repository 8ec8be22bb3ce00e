/*
 * Producer fixed to TYPE_QUEUE, so its close never adds the topic bit. The Queue overloads of send
 * only cast the queue to Destination and reuse the generic send paths.
 */
package com.renmeno.hms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

public class WebtQueueSender
extends WebtMessageProducer
implements QueueSender
{

	public WebtQueueSender(WebtDestination d, int etc)
	{
		super(d, etc);
		type = TYPE_QUEUE;
	}

	public javax.jms.Queue getQueue()
	throws JMSException
	{
		return (WebtQueue)dest;
	}

	public void send(javax.jms.Queue q, Message msg)
	throws JMSException
	{
		super.send((javax.jms.Destination) q, msg);
	}

	public void send(javax.jms.Queue q, Message msg, int dm, int pr,
	long ttl)
	throws JMSException
	{
		super.send((javax.jms.Destination) q, msg, dm, pr, ttl);
	}

}
