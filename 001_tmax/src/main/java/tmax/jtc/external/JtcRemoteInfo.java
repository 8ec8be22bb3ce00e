/*
 * Serializable snapshot of one remote domain, filled by JtcAdmin.getJtcRemoteInfo and handed to
 * management clients. It keeps a primary address plus three indexed backup slots, timeouts, thread
 * limits, counters, status text as given, a service list without repeats, and parallel arrays of
 * called service names and counts. Only resetRunningRequestCount is synchronized, and the setters
 * overwrite fields without checks.
 */
package tmax.jtc.external;

import java.io.Serializable;
import java.util.ArrayList;

public class JtcRemoteInfo implements Serializable {
	/**
	 * The fixed serialVersionUID keeps existing serialized snapshots readable only as long as
	 * field changes stay compatible.
	 */
	private static final long serialVersionUID = 6623387443471072L;
	private String domainName;
	private String ip;
	private int port;
	private long interval;
	private String status;
	private int callCount;
	private int replyCount;
	private int prepareCount;
	private int commitCount;
	private int rollbackCount;
	private int runningRequestCount;
	private int timeout;
	private int txtimeout;
	private int readtimeout;
	private int bufsize;
	private int min;
	private int max;
	private String backup;
	private boolean notx;
	/**
	 * The three backup slots are indexed 0 to 2, and any other index throws
	 * ArrayIndexOutOfBoundsException. Unset slots read as null or 0.
	 */
	private String[] backupAddr = new String[3];
	private int[] backupPort = new int[3];
	private long[] backupInterval = new long[3];
	private ArrayList serviceList;
	/**
	 * Starting with empty arrays means the getters return non-null values until a setter stores
	 * something else.
	 */
	private String[] callSvcList = new String[0];
	private Integer[] callSvcCountList = new Integer[0];

	public JtcRemoteInfo() {
		serviceList = new ArrayList();
	}

	public JtcRemoteInfo(String domainName) {
		this.domainName = domainName;
		serviceList = new ArrayList();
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

	public String getStatus() {
		return status;
	}

	/**
	 * Comma-joins the services in insertion order, and returns "" when there are none.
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

	public void setStatus(String status) {
		this.status = status;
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

	public synchronized void resetRunningRequestCount() {
		this.runningRequestCount = 0;
	}

	public int getBufferSize() {
		return bufsize;
	}

	public void setBufferSize(int bufsize) {
		this.bufsize = bufsize;
	}

	public int getThreadMin() {
		return min;
	}

	public int getThreadMax() {
		return max;
	}

	public void setThreadMin(int min) {
		this.min = min;
	}

	public void setThreadMax(int max) {
		this.max = max;
	}

	public boolean getNotx() {
		return notx;
	}

	public String getBackup() {
		return backup;
	}

	/**
	 * The index must be 0 to 2, where slot 0 holds the second mirror of the domain.
	 */
	public String getBackupAddr(int index) {
		return backupAddr[index];
	}

	public int getBackupPort(int index) {
		return backupPort[index];
	}

	public long getBackupInterval(int index) {
		return backupInterval[index];
	}

	public void setNotx(boolean notx) {
		this.notx = notx;
	}

	public void setBackup(String backup) {
		this.backup = backup;
	}

	public void setBackupAddr(String addr, int index) {
		backupAddr[index] = addr;
	}
	public void setBackupPort(int port, int index) {
		backupPort[index] = port;
	}

	public void setBackupInterval(long interval, int index) {
		backupInterval[index] = interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * The counter setters use short names (request, reply, prepare, commit, rollback) but write
	 * the same fields that the get...Count methods read.
	 */
	public void setRequest(int req) {
		this.callCount = req;
	}

	public void setReply(int rep) {
		this.replyCount = rep;
	}

	public void setPrepare(int pre) {
		this.prepareCount = pre;
	}

	public void setCommit(int com) {
		this.commitCount = com;
	}

	public void setRollback(int rol) {
		this.rollbackCount = rol;
	}

	public long getInterval() {
		return interval;
	}

	/**
	 * The arrays are stored by reference, so the caller and this object share them.
	 */
	public void setCallSvcList(String[] callSvcList) {
		this.callSvcList = callSvcList;
	}
	public void setCallSvcCount(Integer[] callSvcCountList) {
		this.callSvcCountList = callSvcCountList;
	}

	public String[] getCallSvcList() {
		return callSvcList;
	}
	/**
	 * Entry i pairs with entry i of getCallSvcList.
	 */
	public Integer[] getCallSvcCountList() {
		return callSvcCountList;
	}

}
