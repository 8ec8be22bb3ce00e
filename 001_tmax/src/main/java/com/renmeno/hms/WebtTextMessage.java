package com.renmeno.hms;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * Text body (TYPE_TEXT): body is the String, bodysize its length in bytes of the default charset,
 * the same bytes that serialize writes.
 */
public class WebtTextMessage extends WebtMessage implements TextMessage {

	public WebtTextMessage(int sessid, String hms)
	{
		super(sessid, hms, TYPE_TEXT);
	}

	public WebtTextMessage(int sessid, String hms, String text)
	{
		super(sessid, hms, TYPE_TEXT);
		setText(text);
	}

	public String getText() throws JMSException
	{
		return (String) body;
	}

	public void setText(String text)
	{
		body = text;
		bodysize = (text == null) ? 0 : text.getBytes().length;
	}

}
