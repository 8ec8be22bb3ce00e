/*
 * XA session for queues whose Session view is a separate WebtQueueSession built with the same
 * settings; the inherited setInternalID passes the ids on to it, so both share the server and
 * local session ids.
 */
package com.renmeno.hms;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.XAQueueSession;

public class WebtXAQueueSession
    extends WebtXASession
    implements XAQueueSession
{
    public WebtXAQueueSession(String hms, int type) {
        super(hms, type);
        sess = new WebtQueueSession(hms, true, 0, type);
    }
    
    public WebtXAQueueSession(String hms, boolean tran, int ackmode, int type) {
        super(hms, tran, ackmode, type);
        sess = new WebtQueueSession(hms, tran, ackmode, type);
    }

    public QueueSession getQueueSession() throws JMSException {
        return (WebtQueueSession) sess;
    }

    public Session getSession() throws JMSException {
        return (Session) getQueueSession();
    }
}
