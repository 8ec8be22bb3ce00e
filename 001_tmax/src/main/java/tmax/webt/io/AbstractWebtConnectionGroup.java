/*
 * Holds the name, type, active flag and timeout shared by connection groups, and turns the
 * timeout, kept in seconds, into the millisecond wait that getConnection(long) receives.
 */
package tmax.webt.io;

import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionGroup;
import tmax.webt.WebtException;

/**
 * @see WebtConnectionGroup
 */
public abstract class AbstractWebtConnectionGroup implements WebtConnectionGroup {

	protected boolean active;

	protected int timeout;
	protected final String groupType;
	public final String groupName;
	protected final String groupName2;
	
	public AbstractWebtConnectionGroup(String type, String groupname){
		this.groupType = type;
		this.groupName = groupname;
		this.groupName2 = "[" + groupname + "]";
	}
	
	public String getName(){
		return groupName;
	}

	public String getType(){
		return groupType;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public WebtConnection getConnection() throws WebtException{
		// A timeout of zero or less falls back to 20 seconds, so 0 becomes a 20000 ms wait.
		int waiting = (timeout > 0) ? timeout : 20;
		return getConnection(waiting * 1000);
	}	
}
