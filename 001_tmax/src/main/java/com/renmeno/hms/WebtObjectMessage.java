package com.renmeno.hms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;

/**
 * setObject stores the caller's reference in body and getObject returns that same reference. The
 * object also goes, Java-serialized, into the message body that serialize writes, and a message
 * read by deserialize decodes it from there.
 */
public class WebtObjectMessage extends WebtMessage implements ObjectMessage {

	Serializable body;

	public WebtObjectMessage(int sessid, String hms, int tp)
	{
		super(sessid, hms, tp);
	}

	public void clearBody() throws JMSException
	{
		super.clearBody();
		body = null;
	}

	public Serializable getObject() throws JMSException
	{
		if (body == null && super.body instanceof byte[] && bodysize > 0)
			try {
				body = (Serializable) new ObjectInputStream(new ByteArrayInputStream((byte[]) super.body)).readObject();
			} catch (Exception e) {
				throw new MessageFormatException(e.toString());
			}
		return body;
	}

	public void setObject(Serializable obj) throws JMSException
	{
		body = obj;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
		} catch (IOException e) {
			throw new MessageFormatException(e.toString());
		}
		super.body = bytes.toByteArray();
		bodysize = bytes.size();
	}

}
