/*
 * Queue-typed session whose receiver and sender factories call the generic WebtSession factories
 * and cast the result. The casts hold when the session type is 1 or 4, because for those types the
 * factories build WebtQueueReceiver and WebtQueueSender. createTemporaryQueue makes a local object
 * and sends no request.
 */
package com.renmeno.hms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;

public class WebtQueueSession
extends WebtSession
implements QueueSession
{

	public WebtQueueSession(String hms, boolean tran, int ackmode, int type)
	{
		super(hms, tran, ackmode, type);
	}

	public QueueReceiver createReceiver(javax.jms.Queue q)
	throws JMSException
	{
		return (WebtQueueReceiver)super.createConsumer(
			(javax.jms.Destination)q);
	}

	public QueueReceiver createReceiver(javax.jms.Queue q, String selector)
	throws JMSException
	{
		return (WebtQueueReceiver)createConsumer(
			(WebtQueue)q, selector);
	}

	public QueueSender createSender(javax.jms.Queue q)
	throws JMSException
	{
		return (WebtQueueSender)super.createProducer(
			(javax.jms.Destination)q);
	}

	public TemporaryQueue createTemporaryQueue()
	throws JMSException
	{
		return new WebtTemporaryQueue();
	}

}
