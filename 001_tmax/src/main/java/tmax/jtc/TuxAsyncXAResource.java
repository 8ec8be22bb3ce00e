/*
 * XA resource for a remote domain that adds prepare and commit forms taking a listener and passes
 * the listener on to the base class. commit passes false as the second argument.
 */
package tmax.jtc;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import tmax.jtc.jeus.TuxXAResource;

public class TuxAsyncXAResource extends TuxXAResource {
	public TuxAsyncXAResource(TuxedoRemoteDomain domain) {
		super(domain);
	}

	public int prepare(Xid xid, TuxAsyncMsgListener listener) throws XAException {
		return super.prepare(xid, listener);
	}

	public void commit(Xid xid, TuxAsyncMsgListener listener) throws XAException {
		super.commit(xid, false, listener);
	}

	public void rollback(Xid xid, TuxAsyncMsgListener listener) throws XAException {
	}
}
