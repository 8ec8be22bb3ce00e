/*
 * Holds mutable per-domain management data: address, timeouts, status, served services and
 * counters. Status is stored as an int code, which setStatus maps from text and getStatus maps
 * back. The counter increment and reset methods are synchronized on the instance, but the getters
 * are not. Each call increment raises the running-request count and each reply increment lowers
 * it, so that count tracks outstanding requests.
 */
package tmax.jtc.external;

import java.util.ArrayList;

public class JtcAdminRemoteDomain implements JtcAdminRemoteDomainMBean {

	private String domainName;
	private String ip;
	private int port;
	/**
	 * Codes 0 to 3 are the named states, and setStatus stores 99 for any other text.
	 */
	private int status;
	private int callCount;
	private int replyCount;
	private int prepareCount;
	private int commitCount;
	private int rollbackCount;
	/**
	 * Stays correct only when every reply follows a counted call; a reply counted after
	 * resetRunningRequestCount drives it below zero.
	 */
	private int runningRequestCount;
	private int timeout;
	private int txtimeout;
	private int readtimeout;
	private ArrayList serviceList;

	public JtcAdminRemoteDomain() {
		serviceList = new ArrayList();
		status = 0;
	}

	public JtcAdminRemoteDomain(String domainName) {
		this.domainName = domainName;
		serviceList = new ArrayList();
		status = 0;
	}

	public int getCallCount() {
		return callCount;
	}

	public int getCommitCount() {
		return commitCount;
	}

	public int getRollbackCount() {
		return rollbackCount;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getIP() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public int getPrepareCount() {
		return prepareCount;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public int getRunningRequestCount() {
		return runningRequestCount;
	}

	/**
	 * For example, setStatus("connected") stores 3 and this returns "CONNECTED", while
	 * setStatus("down") stores 99 and this returns "SHUTDOWN".
	 */
	public String getStatus() {
		switch (status) {
		case 0:
			return "CLOSED";
		case 1:
			return "CONNECTING";
		case 2:
			return "ESTABLISHING";
		case 3:
			return "CONNECTED";
		default:
			return "SHUTDOWN";
		}
	}

	/**
	 * Comma-joins the services in the order they were added, and returns "" when there are none.
	 */
	public String getServiceList() {
		if (serviceList.size() == 0)
			return "";
		String ret = (String) serviceList.get(0);
		for (int i = 1; i < serviceList.size(); i++) {
			ret = ret + "," + (String) serviceList.get(i);
		}
		return ret;
	}

	/**
	 * Both fields change under one lock, so another synchronized counter method never sees the
	 * call counted without the running count.
	 */
	public synchronized void incrementCallCount() {
		callCount++;
		runningRequestCount++;
	}

	public synchronized void incrementCommitCount() {
		commitCount++;
	}

	public synchronized void incrementRollbackCount() {
		rollbackCount++;
	}

	public synchronized void incrementPrepareCount() {
		prepareCount++;
	}

	public synchronized void incrementReplyCount() {
		replyCount++;
		runningRequestCount--;
	}

	public void addService(String service) {
		if (!serviceList.contains(service)) {
			serviceList.add(service);
		}

	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public void setIP(String IP) {
		this.ip = IP;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Matching ignores case. A null argument throws NullPointerException, because the method is
	 * called on the argument itself.
	 */
	public void setStatus(String status) {
		if (status.equalsIgnoreCase("CLOSED")) {
			this.status = 0;
		} else if (status.equalsIgnoreCase("CONNECTING")) {
			this.status = 1;
		} else if (status.equalsIgnoreCase("ESTABLISHING")) {
			this.status = 2;
		} else if (status.equalsIgnoreCase("CONNECTED")) {
			this.status = 3;
		} else {
			this.status = 99;
		}
	}

	public int getReadtimeout() {
		return readtimeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getTxtimeout() {
		return txtimeout;
	}

	public void setReadtimeout(int timeout) {
		this.readtimeout = timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setTxtimeout(int timeout) {
		this.txtimeout = timeout;
	}

	public synchronized void resetCallCount() {
		this.callCount = 0;
	}

	public synchronized void resetCommitCount() {
		this.commitCount = 0;
	}

	public synchronized void resetRollbackCount() {
		this.rollbackCount = 0;
	}

	public synchronized void resetPrepareCount() {
		this.prepareCount = 0;
	}

	public synchronized void resetReplyCount() {
		this.replyCount = 0;
	}

	public synchronized void resetRunningRequestCount() {
		this.runningRequestCount = 0;
	}

	/**
	 * The nested reset calls re-enter the same monitor, so all six counters reach zero as one step
	 * relative to the other synchronized methods.
	 */
	public synchronized void resetAllCount() {
		resetCallCount();
		resetCommitCount();
		resetRollbackCount();
		resetPrepareCount();
		resetReplyCount();
		resetRunningRequestCount();
	}

}
