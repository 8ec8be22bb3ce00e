/*
 * XA session for topics whose Session view is a separate WebtTopicSession made with the same
 * settings; the one-type constructor uses transacted true and ack mode 0, and the inherited
 * setInternalID keeps both objects on the same ids.
 */
package com.renmeno.hms;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicSession;
import javax.jms.XATopicSession;

public class WebtXATopicSession
    extends WebtXASession
    implements XATopicSession
{
    public WebtXATopicSession(String hms, int type) {
        super(hms, type);
        sess = new WebtTopicSession(hms, true, 0, type);
    }
    
    public WebtXATopicSession(String hms, boolean tran, int ackmode, int type) {
        super(hms, tran, ackmode, type);
        sess = new WebtTopicSession(hms, tran, ackmode, type);
    }

    public TopicSession getTopicSession() throws JMSException {
        return (WebtTopicSession) sess;
    }

    public Session getSession() throws JMSException {
        return (Session) getTopicSession();
    }
}
