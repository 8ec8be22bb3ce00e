/*
 * Wraps a caller's listener for a commit reply. On success it completes the XA work for the stored
 * ids before forwarding the buffer; on error it forwards an XAException.
 */
package tmax.jtc;

import javax.transaction.xa.XAException;

import tmax.jtc.io.TuxBuffer;
import tmax.jtc.jeus.TuxXAResource;
import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;

public class TuxCommitReciver implements TuxAsyncMsgListener {
	private TuxedoXid txid;
	private ExternalXid exid;
	private TuxAsyncMsgListener listener;
	private TuxXAResource res;

	public TuxCommitReciver(TuxAsyncMsgListener listener, TuxedoXid txid, ExternalXid exid, TuxXAResource res) {
		this.txid = txid;
		this.exid = exid;
		this.listener = listener;
		this.res = res;
	}

	public void handleEvent(TuxBuffer rcvBuffer) {
		this.res.completeXA(this.txid, this.exid, true);
		this.listener.handleEvent(rcvBuffer);
	}

	public void handleError(Exception e) {
		XAException e2;
		// Expects a TuxServiceException; any other type fails the cast. Message type 3 in the
		// reply gives code -7, while another type or no reply gives -6.
		if (((TuxServiceException) e).getReceiveBuffer() != null) {
			if (((TuxServiceException) e).getReceiveBuffer().getHeader().getMessageType() == 3) {
				e2 = new XAException(-7);
			} else {
				e2 = new XAException(-6);
			}
		} else {
			e2 = new XAException(-6);
		}

		this.listener.handleError(e2);
	}
}
