/*
 * Management view of one remote domain, implemented by JtcAdminRemoteDomain. It offers address,
 * status, timeouts, counters and the service list, along with setters, counter increments and
 * resets. The implementation also keeps a running-request count, which this interface neither
 * reads nor resets.
 */
package tmax.jtc.external;

public interface JtcAdminRemoteDomainMBean {
	public String getDomainName();

	public String getIP();

	public int getPort();

	public String getStatus();

	public int getCallCount();

	public int getReplyCount();

	public int getPrepareCount();

	public int getCommitCount();

	public int getRollbackCount();

	public int getTimeout();

	public int getTxtimeout();

	public int getReadtimeout();

	public String getServiceList();

	public void setDomainName(String domainName);

	public void setIP(String ip);

	public void setPort(int port);

	/**
	 * Matches the text ignoring case, and any unrecognised value reads back from getStatus as
	 * "SHUTDOWN".
	 */
	public void setStatus(String status);

	/**
	 * Call and reply increments are meant to come in pairs, because the implementation's
	 * running-request count goes up on the first and down on the second.
	 */
	public void incrementCallCount();

	public void incrementReplyCount();

	public void incrementPrepareCount();

	public void incrementCommitCount();

	public void incrementRollbackCount();

	public void setTimeout(int timeout);

	public void setTxtimeout(int txtimeout);

	public void setReadtimeout(int readtimeout);

	public void addService(String service);

	public void resetCallCount();

	public void resetReplyCount();

	public void resetPrepareCount();

	public void resetCommitCount();

	public void resetRollbackCount();

	public void resetAllCount();
}
