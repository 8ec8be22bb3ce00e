/*
 * Connection of type 3 that opens XA sessions. createXASession asks the server to start a session
 * and takes the server's session id from the reply header. It pairs that id with a new local id
 * and registers the session with WebtJmsContainer and with this connection.
 */
package com.renmeno.hms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSessionPool;
import javax.jms.XAConnection;
import javax.jms.XASession;

import tmax.webt.WebtBuffer;

public class WebtXAConnection
	extends WebtConnection
	implements XAConnection
{
	public WebtXAConnection(tmax.webt.WebtConnection c, String hmsname) {
		conn = c;
		hms = hmsname;
		type = 3;
	}

	public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		return null;
	}

	public XASession createXASession() throws JMSException {
		WebtJmsControlBuffer startbuffer = new WebtJmsControlBuffer(500, hms, true);
		WebtBuffer rcvbuf = send(startbuffer, 0);
		// The thri field of the reply header carries the server-side session id.
		int sessid = rcvbuf.getHeader().getThri();

		WebtXASession sess;
		int iSessID = WebtJmsContainer.getNewSessionID();
		// type is 3 from this class's constructor; 4 and 5 build the queue and topic flavours, and
		// any other value is passed to el.onException and then thrown.
		switch (type) {
			case 3:
				sess = new WebtXASession(hms, type);
				sess.setInternalID(sessid, iSessID);
				break;
			case 4:
				sess = new WebtXAQueueSession(hms, type);
				sess.setInternalID(sessid, iSessID);
				break;
			case 5:
				sess = new WebtXATopicSession(hms, type);
				sess.setInternalID(sessid, iSessID);
				break;
			default:
				JMSException je;
				je = new JMSException("invalid connection type");
				el.onException(je);
				throw je;
		}

		WebtJmsContainer.addSession(iSessID, (WebtSession) sess, this, connid);
		setIDFromThri(sessid, iSessID);

		return sess;
	}
}
