/*
 * Value object for one remote domain endpoint: host address, port, an interval, and whether it is
 * the main address. Its fields are set only by the constructors.
 */
package tmax.jtc;

public class DomainAddress {
	private boolean mainAddress;
	private String address;
	private int port;
	private long interval;

	/**
	 * Leaves mainAddress false. The int interval is widened to long.
	 */
	public DomainAddress(String address, int port, int interval) {
		this.interval = interval;
		this.address = address;
		this.port = port;
	}

	public DomainAddress(String address, int port, int interval, boolean mainAddress) {
		this.mainAddress = mainAddress;
		this.interval = interval;
		this.address = address;
		this.port = port;
	}

	public boolean isMainAddress() {
		return this.mainAddress;
	}

	public String getAddress() {
		return this.address;
	}

	public int getPort() {
		return this.port;
	}

	public long getInterval() {
		return this.interval;
	}

	public String toString() {
		return this.address + ":" + this.port;
	}
}
