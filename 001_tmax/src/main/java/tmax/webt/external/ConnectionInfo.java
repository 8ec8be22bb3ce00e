package tmax.webt.external;

import java.io.Serializable;

public class ConnectionInfo implements Serializable {
	private static final long serialVersionUID = 2776273554805141764L;
	private String name;	
	private String addr;	
	private int port;	

	private int request;	
	private int reply;		
	private int prepare;	
	private int commit;		
	private int rollback;	

	private boolean inPool;

	private LogInfo log;	
	
	private long mtime;	
	private String tid;	
	private String svcname;
	private int msgtypeNo = 0;
	
	private final String [] msgtype = new String[]{"no type", 
		"TPSTART", "TPEND",	"TPCALL", "TPACALL", "TPCONNECT"
		};
	
	//setter
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @param currentAddress The address to set.
	 */
	public void setAddress(String currentAddress) {
		this.addr = currentAddress;
	}
	/**
	 * @param currentPort The port to set.
	 */
	public void setPort(int currentPort) {
		this.port = currentPort;
	}
	/**
	 * @param request The request to set.
	 */
	public void setRequest(int request) {
		this.request = request;
	}	
	/**
	 * @param reply The reply to set.
	 */
	public void setReply(int reply) {
		this.reply = reply;
	}
	/**
	 * @param prepare The prepare to set.
	 */
	public void setPrepare(int prepare) {
		this.prepare = prepare;
	}
	/**
	 * @param commit The commit to set.
	 */
	public void setCommit(int commit) {
		this.commit = commit;
	}
	/**
	 * @param rollback The rollback to set.
	 */
	public void setRollback(int rollback) {
		this.rollback = rollback;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return this.name;
	}
	/**
	 * @return Returns the addr.
	 */
	public String getAddress() {
		return this.addr;
	}
	/**
	 * @return Returns the port.
	 */
	public int getPort() {
		return this.port;
	}
	/**
	 * @return Returns the request.
	 */
	public int getRequest() {
		return this.request;
	}		
	/**
	 * @return Returns the reply.
	 */
	public int getReply() {
		return this.reply;
	}
	/**
	 * @return Returns the prepare.
	 */
	public int getPrepare() {
		return this.prepare;
	}
	/**
	 * @return Returns the commit.
	 */
	public int getCommit() {
		return this.commit;
	}	
	/**
	 * @return Returns the rollback.
	 */
	public int getRollback() {
		return this.rollback;
	}
	/**
	 * @return Returns the log.
	 */
	public LogInfo getLogInfo() {
		return this.log;
	}
	public void setLogInfo(LogInfo log)
	{
		this.log = log;
	}
	
	/**
	 * @return Returns whether the connection is in the pool.
	 */
	public boolean getInPool() {
		return this.inPool;
	}
	
	public void setInPool(boolean inPool) {
		this.inPool = inPool;
	}
	
	public long getMtime()
	{
		return this.mtime;
	}
	
	public void setMtime(long mtime)
	{
		this.mtime = mtime;
	}
	
	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}
	
	public String getSvcname() {
		if (svcname == null || svcname.equals("")) {
			return "no svc";
		}
		return svcname;
	}

	public void setSvcname(String svcname) {
		this.svcname = svcname;
	}

	public String getMsgtype() {
		if (msgtypeNo >= msgtype.length) {
			return "" + msgtypeNo;
		}
		return msgtype[msgtypeNo];
	}

	public void setMsgtype(int msgtypeNo) {
		this.msgtypeNo = msgtypeNo;
	}
	
}
