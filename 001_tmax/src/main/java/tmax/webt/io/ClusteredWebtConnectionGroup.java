/*
 * Spreads connection requests over named member groups, picking members round-robin through a
 * shared index, and can switch to a separate backup clustered group when no member holds any
 * connection. getConnection first tries a non-blocking peek over the members, then a timed peek
 * that rotates through them with short waits, and only then decides to switch to backup or throw.
 * Members sit in a Hashtable with a cached array snapshot that adding or removing a member resets.
 * Returned and failed connections go back to the member whose name the managed connection carries.
 */
package tmax.webt.io;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionGroup;
import tmax.webt.WebtException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.WebtServiceException;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtTimer;

/**
 * @see WebtConnectionGroup
 */
public class ClusteredWebtConnectionGroup extends AbstractWebtConnectionGroup {

	/**
	 * Each timed peek on one member waits at most this long before the rotation moves on, so one
	 * member's wait is capped even when the caller's timeout is longer.
	 */
	private final static long MIN_ROLLING_TIMEOUT = 5 * 1000; // 5 sec
	private final Journal logger;
	private Map clustered;
	private WebtClusterLastIndex lastIndex;
	/**
	 * Cached snapshot of the member groups; null means it is rebuilt on next use.
	 */
	private WebtConnectionGroup array[];
	private ClusteredWebtConnectionGroup backup = null;
	/**
	 * True while requests are served from the backup group; getConnection clears it as soon as any
	 * main member holds connections again.
	 */
	private boolean isBackup = false;

	public ClusteredWebtConnectionGroup(String groupName){
		super("clustered",groupName);
		this.clustered = new Hashtable();
		this.lastIndex = new WebtClusterLastIndex();
		this.logger = WebtLogger.getLogger(groupName);
		
		if(logger.isLoggable(700)) 
			logger.log(MessageUtil.getText(groupName2,2200,groupName));

		this.active = true;
	}

	public void addConnectionGroup(String groupName, WebtConnectionGroup group){
		clustered.put(groupName,group);
		array = null;
	}
	
	public void setBackupGroup(ClusteredWebtConnectionGroup backup){
		this.backup = backup;
	}
	
	public void removeConnectionGroup(String groupName){
		clustered.remove(groupName);
		// Removing a member also drops the backup link and leaves backup mode.
		backup = null;
		isBackup = false;
		array = null;
	}

	private WebtConnectionGroup[] getClustersList() {
		if (array == null) {
			array = (WebtConnectionGroup[]) clustered.values().toArray(new WebtConnectionGroup[0]);
		}
		return array;
	}
	
	public int size(){
		int size = 0;
		WebtConnectionGroup groups[] = null;

		// In backup mode the count comes from the backup's members instead of this group's.
		if (isBackup)
			groups = backup.getClustersList();
		else
			groups = getClustersList();

		for (int i=0;i<groups.length;i++) {
			size += groups[i].size();
		}
		return size;
	}

	public int sizeOfhasGroup(){
		int size = 0;
		size += clustered.size();
		return size;
	}

	public boolean existMain() {
		WebtConnectionGroup groups[] = getClustersList();
		for (int i=0;i<groups.length;i++) {
			// A member counts as alive when it holds at least one connection, free or in use.
			if (groups[i].size() > 0)
				return true;
		}
		return false; 
	}
	
	public int available(){
		int available = 0;
		WebtConnectionGroup groups[] = null;
		
		if (isBackup)
			groups = backup.getClustersList();
		else
			groups = getClustersList();
		
		for(int i=0;i<groups.length;i++) {
			available += groups[i].available();
		}
		return available;
	}

	public List getClusterList() {
		return new ArrayList(clustered.keySet());
	}
	
	public WebtConnection getConnection(long timeout) throws WebtException{
		// switching between main and backup groups is serialized only when a backup group is set
		if (backup == null)
			return getConnectionSynchronized(timeout);
		synchronized(this) {
			return getConnectionSynchronized(timeout);
		}
	}
	
	private WebtConnection getConnectionSynchronized(long timeout){
		// Returning to main first means a recovered main member is preferred over the backup.
		if (isBackup && existMain()) { // main shall be alive
			isBackup = false;
		}
		
		timeout = (timeout > 0) ? timeout : 20 * 1000;	
		if(logger.isLoggable(500)) 
			logger.debug(MessageUtil.getText(groupName2,2201, String.valueOf(timeout)));
	
		// Retries the main group while any member still has connections. Once none do it switches
		// to backup, and throws if no backup is set or backup also yields nothing.
		while (true) {
			ClusteredWebtConnectionGroup target = isBackup ? backup : this;
			WebtConnection con = target.peekConnection(); // peek free connection
			
			if (con != null)
				return con;
			
			con = target.peekConnection(timeout); // peek connection URGENTLY
			if (con != null)
				return con;
			
			if (isBackup) { // backup shall be alive
				if(logger.isLoggable(700)) 
					logger.log(MessageUtil.getText(groupName2,9000));
				throw new WebtServiceException(13,
										MessageUtil.getText(groupName2, 9000));
			}
			
			// Main is abandoned only when no member holds any connection; otherwise the loop tries
			// main again.
			if (!existMain()) { // check main now exists?
				if (backup == null) {
					if(logger.isLoggable(700)) 
						logger.log(MessageUtil.getText(groupName2,9000));
					throw new WebtServiceException(13,
										MessageUtil.getText(groupName2, 9000));
				}
				isBackup = true;
			}
		}
	}

	public WebtConnection peekConnection(long timeout) throws WebtException{
		if(logger.isLoggable(500)) 
			logger.debug(MessageUtil.getText(groupName2,2202, String.valueOf(timeout)));

		// Advancing the shared index before reading it starts each call one member further on;
		// with 3 members and an index of 4, 4 % 3 starts the scan at member 1.
		lastIndex.increaseIndex();
		int targetIndex = lastIndex.getLastIndex();
		WebtConnectionGroup groups[] = getClustersList();

		// Marks members already passed over because they held no connections.
		boolean[] isSkip = new boolean[groups.length];
		for (int i=0;i<isSkip.length;i++) {
			isSkip[i] = false;
		}
		WebtTimer wt = new WebtTimer(timeout);

		while (active) {
			if(wt.remaining() > 0) {
				targetIndex = targetIndex % groups.length;
				
				// An empty member is skipped only while some member is still unmarked; once every
				// entry is marked, empty members are peeked anyway.
				if (groups[targetIndex].size() == 0 && isSkip(isSkip)) {
					isSkip[targetIndex] = true;
					targetIndex ++;
				} else {
					WebtConnection con = groups[targetIndex].peekConnection(MIN_ROLLING_TIMEOUT);

					if (con != null) {
						return con;
					}
					
					targetIndex ++;
					lastIndex.increaseIndex();
				}
				// Once remaining() is no longer positive, the next pass returns null.
				wt.elapsed();
			} else {
				return null;
			}
		}

		return null;
	}

	/**
	 * Returns true while at least one entry is still false, meaning not every member has been
	 * skipped.
	 */
	private boolean isSkip(boolean[] isSkip) {
		boolean allskip = true;
		for (int i=0; i<isSkip.length; i++) {
			if (!isSkip[i]) {
				allskip = false;
			}
		}
		return !allskip;		
	}
	
	//timeout을 설정하지 않는 경우는 연속적으로 모든 그룹에서 하나씩 peek를 시도한다.
	public WebtConnection peekConnection() throws WebtException{
		if(logger.isLoggable(500)) 
			logger.debug(MessageUtil.getText(groupName2,2203));

 		lastIndex.increaseIndex();
 		int targetIndex = lastIndex.getLastIndex();
		WebtConnectionGroup groups[] = getClustersList();
		boolean[] isSkip = new boolean[groups.length];
		for (int i=0;i<isSkip.length;i++) {
			isSkip[i] = false;
		}
		int length = groups.length;
		// Runs exactly groups.length steps, each either skipping an empty member or trying one
		// non-blocking peek.
		while(length > 0) {
			targetIndex = targetIndex % groups.length;

			if (groups[targetIndex].size() == 0 && isSkip(isSkip)) {
				logger.dev(Thread.currentThread() + "skip peek connection > " + targetIndex);
				isSkip[targetIndex] = true;
				targetIndex ++;
				lastIndex.increaseIndex();
			} else {
				logger.dev(Thread.currentThread() + "wait peeckConnection(MIN_ROLLING_TIMEOUT) > " + targetIndex);
				WebtConnection con = groups[targetIndex].peekConnection();
				
				if (con != null) {
					return con;
				}
				
				// A member holding no connections gets checkConnections(true, false), with
				// checkAlive on and failback off.
				if (groups[targetIndex].size() == 0) {
					groups[targetIndex].checkConnections(true,false);
				}
				targetIndex ++;
				lastIndex.increaseIndex();
			}
			--length;
		}
		return null;
	}

	public void putConnection(WebtManagedConnection pcon){
		String groupName = pcon.getGroupName();
		// The connection's group name selects the member; a connection whose group is not
		// registered here is left alone.
		WebtConnectionGroup group = (WebtConnectionGroup)clustered.get(groupName);
		if (group != null){
			group.putConnection(pcon);
		}
	}

	public void removeConnection(WebtManagedConnection pcon){
		String groupName = pcon.getGroupName();
		WebtConnectionGroup group = (WebtConnectionGroup)clustered.get(groupName);
		if (group != null) {
			group.removeConnection(pcon);
		}
	}

	public void unregisterConnection(WebtManagedConnection pcon){
		String groupName = pcon.getGroupName();
		WebtConnectionGroup group = (WebtConnectionGroup)clustered.get(groupName);
		if(group != null) { 
			group.unregisterConnection(pcon);
		}
	}
	
	public void destroy(){
		// Clearing active ends a timed peek loop on its next pass; member groups are not destroyed
		// here.
		this.active = false;
	}

	public void checkConnections(boolean failback){

	}

	public void checkConnections(boolean checkAlive, boolean failback){

	}


	/**
	 * retun the ConnectionPoolInfo for this group name
	 * @return tmax.webt.io.WebtConnectionPoolInfo
	 */
	public WebtConnectionPoolInfo getConnectionPoolInfo(){
		return new WebtConnectionPoolInfo(groupName);
	}
	
	
	public String toString() {
		StringBuffer buf = new StringBuffer(128);
		buf.append("\n --- connection group name [").append(groupName).append("] --- ");
		buf.append("\n\tconnection group type      : ").append(groupType);
		buf.append("\n\tcluster groups             : ").append(clustered.keySet()).append('\n');
		return buf.toString();
	}

}
