/*
 * Serializable snapshot of a listener's thread and transaction counters, filled by
 * JTmaxAdmin.getJTmaxInfo and handed back to management clients.
 */
package tmax.jtmax.external;

import java.io.Serializable;
import java.util.HashMap;

public class JTmaxInfo implements Serializable{
	private int threadnum;
	private int running;

	private int request;
	private int reply;
	private int prepare;
	private int commit;
	private int rollback;
	
	/**
	 * Maps a service name to an Integer count, which getCallCount reads.
	 */
	private HashMap callcount = new HashMap();
	
	public int getThreadNumber(){
		return threadnum;
	}
	
	public int getRunningNumber(){
		return running;
	}
	
	public int getRequest(){
		return request;
	}
	
	public int getReply(){
		return reply;
	}
	
	public int getPrepare(){
		return prepare;
	}
	
	public int getCommit(){
		return commit;
	}
	
	public int getRollback(){
		return rollback;
	}
	
	/**
	 * A name with no entry yields 0 rather than an exception; for example, getCallCount("svcX")
	 * returns 0 when the map has no key "svcX".
	 */
	public int getCallCount(String svcname){
		if(callcount.containsKey(svcname))
			return ((Integer) callcount.get(svcname)).intValue();
		else
			return 0;
	}
	
	public void setRunning(int run){
		running = run;
	}
	
	public void setThreadNumber(int thr){
		threadnum = thr;
	}
	
	public void setRequest(int req){
		request = req;
	}
	
	public void setReply(int rep){
		reply = rep;
	}
	
	public void setPrepare(int pre){
		prepare = pre;
	}
	
	public void setCommit(int com){
		commit = com;
	}
	
	public void setRollback(int rol){
		rollback = rol;
	}
}
