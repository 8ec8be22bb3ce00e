/*
 * A named queue; getQueueName returns the name handed to WebtDestination.
 */
package com.renmeno.hms;

import javax.jms.JMSException;
import javax.jms.Queue;

public class WebtQueue extends WebtDestination implements Queue {

	public WebtQueue(String n)
	{
		super(n);
	}

	public String getQueueName() throws JMSException
	{
		return name;
	}

}
