package com.renmeno.hms;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

/**
 * A topic with a generated name, unique per process and fitting the 16-byte destination field.
 * It is built locally: the server learns the name with the first publisher or subscriber on it.
 */
public class WebtTemporaryTopic extends WebtTopic implements TemporaryTopic {

	public WebtTemporaryTopic()
	{
		super("TT" + ProcessHandle.current().pid() + "_" + WebtTemporaryQueue.seq.incrementAndGet());
	}

	/**
	 * Nothing was created on the server, so nothing is sent.
	 */
	public void delete() throws JMSException
	{
	}

}
