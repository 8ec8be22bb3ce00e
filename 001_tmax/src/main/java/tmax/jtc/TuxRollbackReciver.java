/*
 * Listens for a rollback reply on behalf of a TuxXAResource. On a received buffer it first
 * completes the XA branch for the stored Tuxedo and external xids, then forwards the buffer.
 * Errors become XAExceptions for the wrapped listener.
 */
package tmax.jtc;

import javax.transaction.xa.XAException;

import tmax.jtc.io.TuxBuffer;
import tmax.jtc.jeus.TuxXAResource;
import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;

public class TuxRollbackReciver implements TuxAsyncMsgListener {
	private TuxedoXid txid;
	private ExternalXid exid;
	private TuxAsyncMsgListener listener;
	private TuxXAResource res;
	public TuxRollbackReciver( TuxAsyncMsgListener listener, TuxedoXid txid, ExternalXid exid,
		TuxXAResource res) {
		this.txid = txid;
		this.exid = exid;
		this.listener = listener;
		this.res = res;
	}

	public void handleError( Exception error ) {
		XAException xaex;
		// Uses the same mapping as the prepare listener: message type 3 gives XAER_RMFAIL, and
		// everything else gives XAER_PROTO. completeXA is not called on the error path.
		if(((TuxServiceException)error).getReceiveBuffer() != null) {
			if( ( (TuxServiceException)error).getReceiveBuffer().getHeader().getMessageType() == 3 )
				xaex = new XAException( XAException.XAER_RMFAIL);
			else 
				xaex = new XAException( XAException.XAER_PROTO );
		} else {
			xaex = new XAException( XAException.XAER_PROTO );

		}
		listener.handleError(xaex);
	}

	/**
	 * RM message received buffer
	 */
	public void handleEvent( TuxBuffer rcvBuffer ) {
		// The resource is completed before the wrapped listener is told.
		res.completeXA(txid, exid, false);
		listener.handleEvent( rcvBuffer);
	}
}
