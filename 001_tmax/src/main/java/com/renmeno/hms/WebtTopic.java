/*
 * JMS Topic destination whose topic name is the name passed to WebtDestination's constructor.
 */
package com.renmeno.hms;

import javax.jms.JMSException;
import javax.jms.Topic;

public class WebtTopic extends WebtDestination implements Topic {

	public WebtTopic(String n)
	{
		super(n);
	}

	public String getTopicName() throws JMSException
	{
		return name;
	}

}
