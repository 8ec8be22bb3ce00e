/*
 * Runs a conversational service exchange over the session's Webt connection. The first call opens
 * the conversation with tpconnect using the send buffer. Later calls send with tpsend. Each call
 * then waits for the reply with tprecv, which fills the receive buffer. The tpconnected flag is
 * the only state that decides which step comes next. Webt failures are converted to
 * ApplicationException, TransactionException or ServiceException.
 */
package tmax.bea.jolt;

import tmax.webt.WebtDialogueService;
import tmax.webt.WebtException;
import tmax.webt.WebtServiceFailException;
import tmax.webt.WebtTXException;
import tmax.webt.WebtTransaction;

public class JoltDialogueService extends JoltRemoteService 
{
    private boolean tpconnected = false;

    public JoltDialogueService(String svcname, Session s)
        throws ServiceException 
	{
        super(s);
        try {
            // The session is cast to JoltSession, so any other Session type fails here. An
            // IllegalArgumentException from the Webt constructor is rethrown as a
            // ServiceException.
            this.service = new WebtDialogueService(svcname, ((JoltSession)s).getWebtConnection());
        } catch (IllegalArgumentException e) {
            throw new ServiceException("fail to init JoltDialogueService", e);
        }
    }

    @Override
    public void call(Transaction t)
        throws ServiceException, TransactionException, ApplicationException 
    {
        WebtTransaction wtrans = this.service.getConnection().getTransaction();

        // Attribute 8 is set only when the connection already has a transaction and the caller
        // passed none. The finally block clears it after every call.
        if (wtrans != null && t == null) 
			this.service.setAttribute(8, true);

        WebtDialogueService dservice = (WebtDialogueService)this.service;

        try {
			if(logger.isLoggable(500)) 
				logger.debug("[JTWRPP-003]  sndbuf of service=" +
						this.service.getServiceName() + " : " + 
						((Object)this.sndbuf).toString());

			if(this.tpconnected == false) {
            	dservice.tpconnect(this.sndbuf, true);
				// The flag is set only after tpconnect returns, so if the connect throws, the next
				// call tries tpconnect again.
				this.tpconnected = true;
			} else 
            	dservice.tpsend(this.sndbuf, true);

            this.rcvbuf = dservice.tprecv();

          	if(logger.isLoggable(500)) 
				logger.debug("[JTWRPP-004]  tpcall result of service=" +
					this.service.getServiceName() + " : " +
					((Object)this.rcvbuf).toString());
	    } catch (WebtServiceFailException sfe) {
    		// Keeps the failed service's reply buffer on this service, which is then passed as the
    		// exception's object.
    		this.rcvbuf = sfe.getReceiveBuffer();
    		throw new ApplicationException(getApplicationCode(), this, "service fail returned");
        } catch (WebtTXException txe) {
            throw new TransactionException(14, null, "transaction fail", txe);
        } catch (WebtException e) {
            throw new ServiceException(JoltException.convert(e.getTPError()), null, "service error occured", e);
        } finally {
            this.service.setAttribute(8, false);
        }
    }

}
