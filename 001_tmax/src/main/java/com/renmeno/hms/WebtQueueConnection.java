/*
 * Queue form of WebtConnection that wraps a tmax.webt connection and opens queue sessions on the
 * server. createQueueSession sends a 500 request with the transacted flag and the acknowledge
 * mode. It takes the server session id from the reply's thri field, gets an internal id from
 * WebtJmsContainer, and registers the new session under that id together with this connection.
 * createSession takes the same path. The remaining methods mostly read or replace the client ID,
 * exception listener and metadata fields.
 */
package com.renmeno.hms;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

import tmax.webt.WebtBuffer;

public class WebtQueueConnection
extends WebtConnection
implements QueueConnection
{
	public WebtQueueConnection(tmax.webt.WebtConnection c, String hmsname)
	{
		conn = c;
		hms = hmsname;
		// Type 1 makes createQueueSession build a WebtQueueSession and passes on to that session,
		// where 1 means queue consumers and producers.
		type = 1;
	}

	public ConnectionConsumer createConnectionConsumer(javax.jms.Queue queue,
	String messageSelector, ServerSessionPool sessionPool,
	int maxMessages) throws JMSException {
		return null;
	}

	public javax.jms.QueueSession createQueueSession(boolean tran, int ack)
	throws JMSException
	{
		WebtJmsControlBuffer startbuffer = new WebtJmsControlBuffer(
			500, hms,
			tran, ack);
		WebtBuffer rcvbuf = send(startbuffer, 0);
		int sessid = rcvbuf.getHeader().getThri();
		int iSessID = WebtJmsContainer.getNewSessionID();
		switch(type) {
		case 1:
			WebtQueueSession sess =
				new WebtQueueSession(hms, tran, ack, type);
			// The server id goes into the session's requests and messages; the internal id keys it
			// in the container.
			sess.setInternalID(sessid, iSessID);
			WebtJmsContainer.addSession(iSessID, sess, this, connid);
			setIDFromThri(sessid, iSessID);
			return sess;
		// Any other type is first reported to the exception listener and then thrown.
		default:
			JMSException je = new JMSException("invalid connection type");
			el.onException(je);
			throw je;
		}
	}

/**
 * Closes the sessions on the server, as the generic connection does, before the underlying
 * connection goes back to its pool.
 */
public void close() throws JMSException {
	super.close();
}

public javax.jms.ConnectionConsumer createConnectionConsumer(javax.jms.Destination destination, String messageSelector, javax.jms.ServerSessionPool sessionPool, int maxMessages)
throws javax.jms.JMSException
{
	//dummy
	return null;
}

public javax.jms.ConnectionConsumer createDurableConnectionConsumer(javax.jms.Topic topic, String subscriptionName, String messageSelector, javax.jms.ServerSessionPool sessionPool, int maxMessages)
throws javax.jms.JMSException
{
	//dummy
	return null;
}

public javax.jms.Session createSession(boolean tran, int ack)
throws javax.jms.JMSException {
	return createQueueSession(tran, ack);
}

public String getClientID() throws JMSException {
	return clid;
}

public javax.jms.ExceptionListener getExceptionListener()
throws javax.jms.JMSException
{
	return el;
}

public javax.jms.ConnectionMetaData getMetaData()
throws javax.jms.JMSException
{
	return cmd;
}

public void setClientID(String newclid)
throws javax.jms.JMSException
{
	clid = newclid;
}

public void setExceptionListener(javax.jms.ExceptionListener newel)
throws javax.jms.JMSException
{
	el = newel;
}

public void stop() throws JMSException {
	super.stop();
}

}
