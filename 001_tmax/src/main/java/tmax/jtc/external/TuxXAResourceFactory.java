/*
 * Supplies TuxXAResource instances for one named remote domain to the JEUS transaction manager.
 * getXAResource boots the runtime through openConnection and then looks up the domain in
 * TuxedoManager. It returns null if booting fails or the domain is unknown. isBoot is a
 * per-instance flag that limits the five-second post-boot wait to the first open, and
 * closeConnection and close do nothing.
 */
package tmax.jtc.external;

import javax.transaction.xa.XAResource;

import jeus.transaction.XAResourceFactory;

import tmax.jtc.TuxedoManager;
import tmax.jtc.TuxedoRemoteDomain;
import tmax.jtc.jeus.TuxXAResource;

public class TuxXAResourceFactory implements XAResourceFactory {

	private boolean isBoot;
	private String propertyFilePath;
	private String remoteDomainName;

	public TuxXAResourceFactory(String remoteDomainName, String propertyFilePath) {
		this.remoteDomainName = remoteDomainName;
		this.propertyFilePath = propertyFilePath;
		this.isBoot = false;
	}

	public void closeConnection() {
	}

	/**
	 * Boots again on every call, so each resource request also goes through TuxBootstrapper.
	 */
	public XAResource getXAResource() {

		try {
			openConnection();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		System.out.println("TuxXAResourceFactory getXARexource " + this);

		// The lookup happens only after booting, so the domains defined in the settings file are
		// in place before the name is checked.
		TuxedoRemoteDomain domain = TuxedoManager.getManager().getDomain(remoteDomainName);
		if (domain == null)
			return null;
		return new TuxXAResource(domain);
	}

	public void openConnection() throws Exception {
		System.out.println("TuxXAResourceFactory openConnection " + this);
		TuxBootstrapper boot = new TuxBootstrapper();
		if (propertyFilePath != null)
			boot.init(propertyFilePath);
		else
			boot.init();

		// only the first call waits after booting
		if (!isBoot)
			Thread.sleep(5 * 1000);

		isBoot = true;
	}

	public void close(XAResource xaResource) {
	}

}
