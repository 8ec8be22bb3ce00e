package com.renmeno.hms;

import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

/**
 * A queue with a generated name, unique per process and fitting the 16-byte destination field.
 * It is built locally: the server learns the name with the first producer or consumer on it.
 */
public class WebtTemporaryQueue extends WebtQueue implements TemporaryQueue {

	static final AtomicInteger seq = new AtomicInteger();

	public WebtTemporaryQueue()
	{
		super("TQ" + ProcessHandle.current().pid() + "_" + seq.incrementAndGet());
	}

	/**
	 * Nothing was created on the server, so nothing is sent.
	 */
	public void delete() throws JMSException
	{
	}

}
