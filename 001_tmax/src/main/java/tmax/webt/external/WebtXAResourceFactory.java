/*
 * Looks up a WebtXADataSource from the JNDI Reference through NamingManager only when first
 * needed, opens one XA connection on it and returns that connection's XAResource until close
 * destroys the connection and clears the cached resource, so a later getXAResource opens a new
 * one.
 */
package tmax.webt.external;

import javax.naming.Reference;
import javax.naming.spi.NamingManager;
import javax.transaction.xa.XAResource;

import jeus.transaction.XAResourceFactory;

import tmax.webt.jeus.WebtXAConnection;
import tmax.webt.jeus.WebtXADataSource;
import tmax.webt.util.WebtConnectionID;

public class WebtXAResourceFactory implements XAResourceFactory {

	private static final long serialVersionUID = 6763313614888051861L;
	
	protected final Reference ref;
	
	protected transient XAResource xaRsc;
	protected transient Object xacon;  // type WebtXAConnection 
	
	public WebtXAResourceFactory(Reference ref) {
		this.ref = ref;
	}
	
	
	/**
	 * Method getXAResource.
	 * @return XAResource
	 */
	public XAResource getXAResource(){
		try {
			openConnection();
		} catch (Exception e){
			e.printStackTrace();
		}
	    return xaRsc;
	}

	/**
	 * Method openConnection.
	 * @throws Exception
	 */
	public synchronized void openConnection() throws Exception{
		// The cached resource ends repeat calls early, and synchronized keeps two callers from
		// opening two connections.
		if(xaRsc != null) return;
		
		WebtXADataSource source = (WebtXADataSource)NamingManager.getObjectInstance(ref,null,null,null);

		WebtXAConnection connection = source.createXAConnection(new WebtConnectionID("WEBT_RECOVRY", 0));
		xacon = connection;
		xaRsc = connection.getXAResource();
	}

	/**
	 * Method closeConnection.
	 */
	public void closeConnection() {
	
	}

	@Override
	public void close(XAResource xaResource) {
		if(xacon != null){
			((WebtXAConnection)xacon).destroy();
		}
		xaRsc = null;
	}
	 
}
