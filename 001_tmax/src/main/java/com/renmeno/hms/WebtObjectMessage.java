package com.renmeno.hms;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

/**
 * setObject stores the caller's reference in body and getObject returns that same reference.
 */
public class WebtObjectMessage extends WebtMessage implements ObjectMessage {

	Serializable body;

	public WebtObjectMessage(int sessid, String hms, int tp)
	{
		super(sessid, hms, tp);
	}

	public Serializable getObject() throws JMSException
	{
		return body;
	}

	public void setObject(Serializable obj) throws JMSException
	{
		body = obj;
	}

}
