package com.renmeno.hms;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

/**
 * XA session whose plain Session view is the wrapped sess field: this session itself, or for the
 * queue and topic flavours a queue or topic session that shares its ids.
 */
public class WebtXASession 
	extends WebtSession
	implements XASession
{
    WebtSession sess;
    
    /**
     * This form always creates a transacted session with acknowledge mode 0.
     */
    public WebtXASession(String hms, int type) {
        super(hms, true, 0, type);
        xa = true;
        sess = this;
    }
    
    public WebtXASession(String hms, boolean tran, int ackmode, int type) {
        super(hms, tran, ackmode, type);
        xa = true;
        sess = this;
    }

    public void setInternalID(int newid, int newid2) {
        super.setInternalID(newid, newid2);
        if (sess != this)
            sess.setInternalID(newid, newid2);
    }
    
    public Session getSession() throws JMSException {
        return (Session) sess;
    }

    /**
     * Returns null unless the parent's underlying connection is a JEUS XA connection.
     */
    public XAResource getXAResource() {
    	if (getParentConnection().conn.getConnection() instanceof tmax.webt.jeus.WebtXAConnection)
    		return ((tmax.webt.jeus.WebtXAConnection) getParentConnection().conn.getConnection()).getXAResource();
    	else return null;
    }
}
