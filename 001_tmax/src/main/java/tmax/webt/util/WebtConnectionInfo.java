/*
 * Holds one pooled connection's ID, address and port, fixed at construction, plus two times set
 * afterwards.
 */
package tmax.webt.util;

import java.io.Serializable;

/**
 * Address and times of one pooled connection, as listed to the admin side.
 */
public class WebtConnectionInfo implements Serializable {

	private final String connectionID;
	private final String address;
	private final int port;
	/**
	 * Both times stay 0 until their setters are called.
	 */
	private long lastAccessTime;
	private long useStartTime;

	public WebtConnectionInfo(WebtConnectionID connectionID, String address, int port) {
		// The ID is stored as its string form ("null" for a null ID), so serialization carries
		// only the string.
		this.connectionID = String.valueOf(connectionID);
		this.address = address;
		this.port = port;
	}

	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	public void setUseStartTime(long useStartTime) {
		this.useStartTime = useStartTime;
	}

	public String getConnectionID() {
		return connectionID;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}
}
