/*
 * Provides a JNDI-bindable handle that stores a remote domain name and a settings file path.
 * getReference writes these as string addresses at positions 0 and 1, which TuxXADataSourceFactory
 * reads back by position. getConnection boots the runtime and then returns a TuxXAConnection for
 * the domain.
 */
package tmax.jtc.external;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

public class TuxXADataSource implements Referenceable {
	private String domainName;
	private String propertyPath;

	public TuxXADataSource(String domainName, String propertyPath) {
		this.domainName = domainName;
		this.propertyPath = propertyPath;
	}

	public Reference getReference() throws NamingException {
		Reference ref = new Reference(TuxXADataSource.class.getName(),
				TuxXADataSourceFactory.class.getName(), null);
		ref.add(0, new StringRefAddr("remoteDomainName", domainName));
		ref.add(1, new StringRefAddr("propertyPath", propertyPath));
		return ref;
	}

	/**
	 * Every call runs TuxBootstrapper again, using the stored path when there is one and otherwise
	 * the no-argument init, before it creates a new connection.
	 */
	public TuxXAConnection getConnection() {
		TuxBootstrapper boot = new TuxBootstrapper();
		if (propertyPath != null)
			boot.init(propertyPath);
		else
			boot.init();
		TuxXAConnection conn = new TuxXAConnection(domainName);
		return conn;
	}

}
