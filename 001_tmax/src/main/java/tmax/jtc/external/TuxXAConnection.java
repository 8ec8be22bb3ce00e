package tmax.jtc.external;

import javax.transaction.xa.XAResource;

import tmax.jtc.TuxedoManager;
import tmax.jtc.jeus.TuxXAResource;

/**
 * Connection handed out by TuxXADataSource: gives the XA resource of one remote domain.
 */
public class TuxXAConnection {
	private String domainName;

	public TuxXAConnection(String domainName) {
		this.domainName = domainName;
	}

	public XAResource getXAResource() {
		return new TuxXAResource(TuxedoManager.getManager().getDomain(domainName));
	}
}
