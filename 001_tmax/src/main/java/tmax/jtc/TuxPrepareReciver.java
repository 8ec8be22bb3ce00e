/*
 * Wraps another TuxAsyncMsgListener for a prepare reply. Received buffers pass straight through,
 * and errors are turned into an XAException before being forwarded.
 */
package tmax.jtc;

import javax.transaction.xa.XAException;

import tmax.jtc.io.TuxBuffer;

public class TuxPrepareReciver implements TuxAsyncMsgListener {
	private TuxAsyncMsgListener listener;

	public TuxPrepareReciver( TuxAsyncMsgListener listener ) {
		this.listener = listener;
	}

	public void handleError( Exception error ) {
		XAException xaex;
		// The error must be a TuxServiceException, or the cast throws ClassCastException. Message
		// type 3 gives XAER_RMFAIL, and any other type or a missing buffer gives XAER_PROTO.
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
		listener.handleEvent( rcvBuffer);
	}
}
