/*
 * Sends JMS messages for one server-side producer over the connection that owns its session. Each
 * send stamps the timestamp, expiration, delivery mode and priority on the message, wraps it in a
 * 504 control buffer for the session, and sets the message ID from the server's reply. close sends
 * a 503 buffer and then drops the producer from WebtJmsContainer. Both paths find the session
 * through parent_sessid and the connection through that session, so setParentSessionID must run
 * first, as WebtSession.createProducer does.
 */
package com.renmeno.hms;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

public class WebtMessageProducer implements MessageProducer {

	int id;
	int flags;
	WebtDestination dest;
	boolean disable_msgid;
	boolean disable_msg_timestamp;
	int delivery_mode = DeliveryMode.PERSISTENT;
	int priority;
	long livetime;
	int type;

	/**
	 * Server-assigned producer id, read from the reply to the creation request; close sends it
	 * back and also uses it as the container key.
	 */
	int prodid;
	int parent_sessid;
	
	public int getID() {
		return prodid;
	}

	public WebtMessageProducer(WebtDestination d, int etc)
	{
		dest = d;
		prodid = etc;
	}

	public void close() throws JMSException
	{
		// Topic producers add 0x80 to the flags field before it is sent; queue producers send the
		// field as it stands.
		if (type == TYPE_TOPIC) {
			flags |= 0x80;
		}
		WebtSession sess = WebtJmsContainer.getSession(parent_sessid);
		WebtConnection conn;
		conn = WebtJmsContainer.searchParentConnection(sess.getID());
		WebtJmsControlBuffer buffer = new WebtJmsControlBuffer(
			503, sess.hmsname,
			flags, sess.id, prodid);
		conn.send(buffer, 0);
		// Removal comes after the send, so if the send throws, the producer stays registered in
		// the container.
		WebtJmsContainer.removeProducer(prodid, parent_sessid);
		return;
	}

	public int getDeliveryMode() throws JMSException
	{
		return delivery_mode;
	}

	public javax.jms.Destination getDestination() throws JMSException
	{
		return dest;
	}

	public boolean getDisableMessageID() throws JMSException
	{
		return disable_msgid;
	}

	public boolean getDisableMessageTimestamp() throws JMSException
	{
		return disable_msg_timestamp;
	}

	public int getPriority() throws JMSException
	{
		return priority;
	}

	public long getTimeToLive() throws JMSException
	{
		return livetime;
	}

	public void send(Message msg) throws JMSException
	{
		// Uses the defaults last set through setDeliveryMode, setPriority and setTimeToLive.
		send(msg, delivery_mode, priority, livetime);
	}

	public void send(javax.jms.Destination d, Message msg) throws JMSException
	{
		msg.setJMSDestination(d);
		send(msg);
	}

	public void send(Message msg, int dm, int pr, long ttl)
	throws JMSException
	{
		// Only PERSISTENT sets bit 2; any other mode, NON_PERSISTENT included, sends 0.
		int flags = 0;
		switch(dm) {
		case DeliveryMode.PERSISTENT:
			flags |= 2;
			break;
		}
		long now = System.currentTimeMillis();
		msg.setJMSTimestamp(now);
		// A positive ttl becomes an absolute deadline: now 1000 with ttl 5000 gives 6000. Zero or
		// a negative ttl gives 0.
		msg.setJMSExpiration(ttl > 0 ? now + ttl : 0);
		msg.setJMSDeliveryMode(dm);
		msg.setJMSPriority(pr);
		WebtSession sess = WebtJmsContainer.getSession(parent_sessid);
		WebtConnection conn;
		conn = WebtJmsContainer.searchParentConnection(sess.getID());
		WebtJmsControlBuffer buffer = new WebtJmsControlBuffer(
			504,
			sess.hmsname, (WebtMessage)msg, flags, sess.id);
		// The reply's svciCd is the id the server gave the message, in the form deserialize makes.
		int cd = conn.send(buffer, 0).getHeader().getSvciCd();
		// Joins priority and the server id with zero padding: priority 4 and id 123 give
		// "004:00000123".
		msg.setJMSMessageID(String.format("%03d:%08d", pr, cd));
		return;
	}

	public void send(javax.jms.Destination d, Message msg, int dm, int pr,
	long ttl) throws JMSException
	{
		msg.setJMSDestination(d);
		send(msg, dm, pr, ttl);
	}

	public void setDeliveryMode(int dm) throws JMSException
	{
		delivery_mode = dm;
	}

	public void setDisableMessageID(boolean dmi) throws JMSException
	{
		disable_msgid = dmi;
	}

	public void setDisableMessageTimestamp(boolean dmt) throws JMSException
	{
		disable_msg_timestamp = dmt;
	}

	public void setPriority(int pr) throws JMSException
	{
		priority = pr;
	}

	public void setTimeToLive(long ttl) throws JMSException
	{
		livetime = ttl;
	}

public void setParentSessionID(int id) {
	parent_sessid = id;
}

public int getParentSessionID() {
	return parent_sessid;
}
static final int TYPE_QUEUE = 1;
static final int TYPE_TOPIC = 2;
}
