/*
 * Service handle whose tpacall delivers the reply to a listener and attaches the transaction id
 * enlisted in this service's own XA resource.
 */
package tmax.jtc;

import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxCallDescripter;
import tmax.webt.WebtAttribute;
import tmax.webt.WebtException;

public class TuxAsyncService extends TuxService {
	private TuxAsyncXAResource xaRes;

	public TuxAsyncService(String serviceName, TuxConnection connection) {
		super(serviceName, connection);
	}

	public TuxAsyncService(String serviceName) {
		super(serviceName);
	}

	public TuxAsyncService(String domainName, String serviceName) {
		super(domainName, serviceName);
	}

	/**
	 * Created lazily under this object's lock, so each instance keeps one resource, bound to the
	 * domain looked up by its domain name.
	 */
	public synchronized TuxAsyncXAResource getXAResource() {
		if (this.xaRes == null) {
			this.xaRes = new TuxAsyncXAResource(TuxedoManager.getManager().getDomain(this.getDomainName()));
		}

		return this.xaRes;
	}

	public TuxCallDescripter tpacall(TuxBuffer input, WebtAttribute attr, TuxAsyncMsgListener listener)
			throws WebtException {
		return this.tpacall(this.getServiceName(), input, attr, listener, this.getXAResource().getEnlistedXid());
	}
}
