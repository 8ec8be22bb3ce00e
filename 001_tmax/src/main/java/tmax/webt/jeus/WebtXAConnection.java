/*
 * Wraps an inner connection with XA support: it lazily hands out one XAResource bound to itself,
 * reports whether that resource is in a transaction, and keeps the event listener as a failover
 * source only when it can supply one. When the XA protocol fails, xaProtocolFailed asks that
 * listener for a replacement managed connection, and otherwise throws an I/O exception. The
 * methods that touch resource or listener synchronize on the connection, so callers see one
 * consistent pair.
 */
package tmax.webt.jeus;

import javax.transaction.xa.XAResource;

import tmax.webt.WebtConnectionEventListener;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.WebtXAProtocolFailover;
import tmax.webt.io.WebtInnerConnection;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;

public class WebtXAConnection extends WebtInnerConnection {
	private WebtXAProtocolFailover	listener;
	private WebtXAResource			resource;

	public WebtXAConnection(WebtConnectionID connectionID, String hostAddr,
			int hostPort, String backupAddr, int backupPort, int conntimeout) {
		super(connectionID, hostAddr, hostPort, backupAddr, backupPort,
				conntimeout);
	}

	public WebtXAConnection(String hostAddr, int hostPort, String backupAddr,
			int backupPort, int conntimeout) {
		super(hostAddr, hostPort, backupAddr, backupPort, conntimeout);
	}

	public WebtXAConnection(String hostAddr, int hostPort) {
		// No backup server: null address and port 0, with the same -1 connect timeout that the
		// data source uses by default.
		super(hostAddr, hostPort, null, 0, -1);
	}

	public void setLocalBindAddress(String localAddress, int port) {
		this.localBindAddress = localAddress;
		this.localBindPort = port;
	}

	public synchronized boolean isXATransacted() {
		// False until getXAResource has been called at least once, because the resource is only
		// created there.
		return resource != null && resource.isTransacted();
	}

	public synchronized XAResource getXAResource() {
		// Created on the first call and reused afterwards; synchronization keeps two concurrent
		// callers from building two resources.
		if (resource == null) resource = new WebtXAResource(this);
		return resource;
	}

	public synchronized void setEventListener(
			WebtConnectionEventListener listener) {
		super.setEventListener(listener);

		// A listener without failover support clears any earlier failover listener, so
		// xaProtocolFailed then always throws.
		this.listener = (listener instanceof WebtXAProtocolFailover) ? (WebtXAProtocolFailover)listener : null;
	}

	public synchronized WebtManagedConnection xaProtocolFailed()
			throws WebtException {
		if (logger.isLoggable(700))
			logger.log(MessageUtil.getText(connectionID, 8107));

		// let the failover listener supply a replacement connection, if any
		if (listener != null) {
			try {
				// Any Throwable from the listener is discarded, and control falls through to the
				// exception below.
				return listener.xaProtocolFailed();
			} catch (Throwable t) {}
		}

		throw new WebtIOException(24, MessageUtil.getText(connectionID, 8108));
	}
}
