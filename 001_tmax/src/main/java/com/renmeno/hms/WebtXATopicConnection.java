/*
 * Connection of type 5 that opens XA topic sessions. createTopicSession and createXASession both
 * go through createXATopicSession, which starts a session on the server and registers it under a
 * new local id.
 */
package com.renmeno.hms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

public class WebtXATopicConnection
	extends WebtConnection
	implements XATopicConnection
{
	public WebtXATopicConnection(tmax.webt.WebtConnection c, String hmsname) {
    	conn = c;
		hms = hmsname;
		type = 5;
	}

	/**
	 * transacted and acknowledgeMode are ignored. The result is the topic view of a new XA topic session.
	 */
	public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
		return createXATopicSession().getTopicSession();
	}

	public XATopicSession createXATopicSession() throws JMSException {
		WebtJmsControlBuffer startbuffer = new WebtJmsControlBuffer(500, hms, true);
		WebtJmsControlBuffer rcvbuf = send(startbuffer, 0);
		// Server-side session id, read from the thri field of the reply header.
		int sessid = rcvbuf.getHeader().getThri();

		WebtXATopicSession sess;
		int iSessID = WebtJmsContainer.getNewSessionID();
		// Only type 5 from the constructor passes; any other type reaches el.onException and is
		// thrown before anything is added to WebtJmsContainer.
		switch (type) {
			case 5:
				sess = new WebtXATopicSession(hms, type);
				// setInternalID also gives the ids to the wrapped topic session, so
				// getTopicSession returns a session with the same ids.
				sess.setInternalID(sessid, iSessID);
				WebtJmsContainer.addSession(iSessID, (WebtSession) sess, this, connid);
				setIDFromThri(sessid, iSessID);

				return (XATopicSession) sess;
			default:
				JMSException je;
				je = new JMSException("invalid connection type");
				el.onException(je);
				throw je;
		}
	}

	public XASession createXASession() throws JMSException {
		return (XASession) createXATopicSession();
	}

	public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		return null;
	}

}
