/*
 * Connection of type 4 that opens XA queue sessions; the plain, XA and queue session calls all end
 * in createXAQueueSession. That method starts a session on the server, pairs the server id from
 * the reply header with a new local id, and registers the session.
 */
package com.renmeno.hms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;

public class WebtXAQueueConnection
	extends WebtConnection
	implements XAQueueConnection
{
    public WebtXAQueueConnection(tmax.webt.WebtConnection c, String hmsname) {
    	conn = c;
        hms = hmsname;
        type = 4;
    }

    /**
     * transacted and acknowledgeMode are ignored. The result is the queue view of a new XA queue session.
     */
    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return createXAQueueSession().getQueueSession();
    }

    public XAQueueSession createXAQueueSession() throws JMSException {
        WebtJmsControlBuffer startbuffer = new WebtJmsControlBuffer(500, hms, true);
        WebtJmsControlBuffer rcvbuf = send(startbuffer, 0);
        // The thri field of the reply header is the server-side session id.
        int sessid = rcvbuf.getHeader().getThri();

        WebtXAQueueSession sess;
        int iSessID = WebtJmsContainer.getNewSessionID();
		// Only type 4, set by the constructor, is accepted. Registration with WebtJmsContainer and
		// setIDFromThri run inside that case, so any other type is passed to el.onException and
		// thrown with nothing registered.
		switch (type) {
			case 4:
				sess = new WebtXAQueueSession(hms, type);
				sess.setInternalID(sessid, iSessID);

				WebtJmsContainer.addSession(iSessID, (WebtSession) sess, this, connid);
				setIDFromThri(sessid, iSessID);

				return (XAQueueSession) sess;
			default:
				JMSException je;
				je = new JMSException("invalid connection type");
				el.onException(je);
				throw je;
		}        
    }
    
    public XASession createXASession() throws JMSException {
    	return (XASession) createXAQueueSession();
    }
    
    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
    	return null;
    }
}
