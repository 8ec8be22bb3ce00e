/*
 * Consumer bound to a queue, with type 1 and a consid that is the server-assigned id passed in as
 * etc. The first two constructors set the fields directly, while the third passes destination,
 * selector and noLocal to WebtMessageConsumer.
 */
package com.renmeno.hms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

public class WebtQueueReceiver
extends WebtMessageConsumer
implements QueueReceiver
{
	public WebtQueueReceiver(WebtQueue q, int etc)
	{
		dest = q;
		type = 1;
		consid = etc;
	}

	public WebtQueueReceiver(WebtQueue q, String sel, int etc)
	{
		dest = q;
		selector = sel;
		type = 1;
		consid = etc;
	}

	public WebtQueueReceiver(WebtDestination destination,
	String selector, boolean noLocal, int etc)
	{
		super(destination, selector, noLocal);
		type = 1;
		consid = etc;
	}

	public javax.jms.Queue getQueue()
	throws JMSException
	{
		return (WebtQueue)dest;
	}

}
