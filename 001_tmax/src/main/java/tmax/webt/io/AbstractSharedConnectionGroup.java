package tmax.webt.io;

import java.util.ArrayList;
import java.util.List;

import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionEventListener;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.jeus.WebtXADataSource;
import tmax.webt.util.DefaultExecutor;
import tmax.webt.util.Executor;
import tmax.webt.util.ManagedConnectionPool;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;

/**
 * @see WebtConnectionGroup
 */
public abstract class AbstractSharedConnectionGroup extends CommonSharedConnectionGroup {

	/**
	 * Not assigned in this class; it must be set before initializePool or any other method that
	 * uses the pool.
	 */
	public ManagedConnectionPool pool; 
	protected Executor executor;
	public boolean fair;
	
	private int min,max,rate;  
	private long idletiem;
	ArrayList connList;


	public AbstractSharedConnectionGroup(String groupname, String hostAddr, int hostPort,String backupAddr, int backupPort) {
		super(groupname, hostAddr,hostPort,backupAddr,backupPort);
		executor = new DefaultExecutor();
		connList = new ArrayList();
	}
	
	public AbstractSharedConnectionGroup(String groupname, WebtXADataSource datasource) {
		super(groupname, datasource);
		executor = new DefaultExecutor();
		connList = new ArrayList();
	}

	/**
	 * @param executor the instance of Executor, default is DefaultExecutor
	 */
	public void setExecutor(Executor executor) {
		// Null falls back to a new DefaultExecutor, so this setter never leaves the executor null.
		this.executor = executor == null ? new DefaultExecutor() : executor;
	}
	
	
	/**
	 * initializePool(min, max, rate, idletime, fair, connTimeout) <br>
	 * @param min int minimum number of connections
	 * @param max int maximum number of connections
	 * @param rate int number of increasing connections
	 * @param idletime long idle time
	 * @param fair boolean provision policy
	 * @param connTimeout long connection timeout
	 */
	public void initializePool(final int min, final int max, final int rate, long idletime, boolean fair, long connTimeout){
		this.min = min;
		this.max = max;
		this.rate = rate;
		this.idletiem = idletime;
		this.fair = fair;
		
		// The executor and provision policy are set on the pool before initialze, which receives
		// only the sizing values.
		pool.setExecutor(executor);
		pool.setProvisionPolicy(fair);
		pool.initialze(min,max,rate,idletime,connTimeout);
		
		if(logger.isLoggable(700)) 
			logger.log(MessageUtil.getText(groupName2,2100, groupName));

		// The group reports active only once the pool is initialized; checkConnections does
		// nothing before this point.
		this.active = true;
	}
	
	/**
	 * @return boolean return true if is fair profile,<br> false, otherwise
	 */
	public boolean getProvision(){
		return fair;
	}
	
	/**
	 * Getter for property min.
	 * @return Value of property min.
	 */
	public int getMin() {
		return min;
	}
	
	/**
	 * Getter for property max.
	 * @return Value of property max.
	 */
	public int getMax() {
		return max;
	}
	protected abstract WebtConnection returnConnectionHandle(final WebtManagedConnection incon) throws WebtException;
	
	/**
	 * retun the WebtManagedConnection for the group timeout from the ManagedConnection pool.
	 * @return WebtManagedConnection
	 * @exception WebtException
	 */
	public WebtManagedConnection getManagedConnection() throws WebtException{
		// The group timeout is in seconds, and a value of zero or less falls back to 20; e.g. 5
		// becomes a 5000 ms wait.
		int waiting = (timeout > 0) ? timeout : 20;
		return getManagedConnection(waiting * 1000);
	}
	
	/**
	 * retun the ManagedConnection for given timeout from the ManagedConnection pool.
	 * @return WebtManagedConnection
	 * @param <code>long</code> : timeout
	 * @exception <code>WebtException</code>
	 */
	public WebtManagedConnection getManagedConnection(long timeout) throws WebtException{
		// This overload takes milliseconds, and a value of zero or less becomes 20000, so the pool
		// is never asked for a zero wait.
		timeout = (timeout > 0) ? timeout : 20000;	
		if(logger.isLoggable(500)) 
			logger.debug(MessageUtil.getText(groupName2,2101, String.valueOf(timeout), Thread.currentThread()));
		return pool.getConnection(timeout);
	}

	/**
	 * retun the connection for given timeout if connection for this timeout.
	 */
	public WebtConnection getConnection(long timeout) throws WebtException{
		WebtManagedConnection incon = getManagedConnection(timeout);
		WebtConnection ret = returnConnectionHandle(incon);
		// Records the id of each handle given out. putConnection removes it by the string form of
		// the id.
		connList.add(ret.getConnectionId());
		return ret;
	}
	
	/**
	 * peek the WebtConnection for given timeout.
	 * @param <code>long</code> : timeout
	 * @return tmax.webt.WebtConnection
	 */
	public WebtConnection peekConnection(long timeout) throws WebtException{
		if(logger.isLoggable(500)) 
			logger.debug(MessageUtil.getText(groupName2,2102, String.valueOf(timeout)));

		// Connections obtained by peeking are not added to connList, unlike those from
		// getConnection.
		WebtManagedConnection incon = pool.checkConnection(timeout);
		if(incon != null){
			return returnConnectionHandle(incon);
		}
		return null;
	}
	
	/**
	 * peek the WebtConnection connecion.
	 * @return tmax.webt.WebtConnection
	 */
	public WebtConnection peekConnection() throws WebtException{
		if(logger.isLoggable(500)) 
			logger.debug(MessageUtil.getText(groupName2,2103));

		WebtManagedConnection incon = pool.checkConnection();
		if(incon != null){
			return returnConnectionHandle(incon);
		}
		return null;
	}

	/**
	 * puts the given ManagedConnection back to the pool.
	 * @param ManagedConnection
	 */
	public void putConnection(WebtManagedConnection incon) {
		if(logger.isLoggable(500)) 
			logger.debug(MessageUtil.getText(groupName2,2105, incon));
		
		WebtConnectionID connectionID = incon.getConnectionID();
		// A connection that is not pooled is destroyed rather than returned to the pool.
		if (!connectionID.isPooledConnection()) {
			logger.debug(MessageUtil.getText(groupName2,2106, incon));
			incon.destroy();
			return;
		}
		
		// A connection whose id names another group is destroyed, so this pool only takes back
		// connections of its own group.
		if (!groupName.equals(connectionID.getGroupName())) {
			logger.debug(MessageUtil.getText(groupName2,2107, groupName, incon));
			incon.destroy();
			return;
		}
		
		pool.putConnection(incon);
		connList.remove(incon.getConnectionID().toString());
		if(logger.isLoggable(500)) 
			logger.debug(MessageUtil.getText(groupName2,2108, incon));
		
	}

	/**
	 * removes the ManagedConnection for given ManagedConnection.
	 * @param WebtManagedConnection
	 */
	public void removeConnection(WebtManagedConnection incon) {
		if(logger.isLoggable(500)) 
			logger.debug(MessageUtil.getText(groupName2,2109, incon));
		pool.removeConnection(incon);
	}
	
	/**
	 * Makes the same pool call as removeConnection; only the log message differs.
	 */
	public void unregisterConnection(WebtManagedConnection incon) {
		if(logger.isLoggable(500)) 
			logger.debug(MessageUtil.getText(groupName2,2115, incon));
		pool.removeConnection(incon);
	}
	
	/**
	 * destroies connecion group and connection pool.
	 */
	public void destroy() {
		if(logger.isLoggable(700)) 
			logger.log(MessageUtil.getText(groupName2,2110));
		// Cleared before the pool is destroyed so that checkConnections stops at its active check.
		active = false;
		pool.destroy();
	}

	/**
	 * checks connections in group and moves connections to retry if fail-back is true
	 * @param boolean failback : <code>true</code> : moved to retry list if fail, <br>
	 *                           <code>false</code> : do nothing 
	 */
	public void checkConnections(boolean failback){
		// The single-argument form always sends the keep-alive check.
		checkConnections(true, failback);
	}
	
	/**
	 * checks connections in group and moves connections to retry if fail-back is true
	 * @param boolean checkAlive : <code>true</code> : send KeepAlive message to server to check a.live <br>
	 *                           <code>false</code> : do nothing
	 * @param boolean failback : <code>true</code> : moved to retry list if fail, <br>
	 *                           <code>false</code> : do nothing 
	 */
	public void checkConnections(boolean checkAlive, boolean failback){
		if(logger.isLoggable(500)) 
			logger.debug(MessageUtil.getText(groupName2,2111,
									new Boolean(checkAlive),new Boolean(failback)));
		// Does nothing before initializePool or after destroy.
		if(!active) return;
		pool.checkConnectionsNow(checkAlive,failback,datasource);
	}	
	
	public WebtConnectionPoolInfo getConnectionPoolInfo() {
		WebtConnectionPoolInfo info = pool.getConnectionPoolInfo();
		// The free and current counts taken here overwrite whatever the pool info holds.
		info.setFreeConnectionNum(available());
		info.setCurrentPoolSize(size());
		return info;
	}
	
	public int available() {
		return pool.free();
	}
	
	public int size(){
		return pool.current();
	}
	
	public int waiting(){
		return pool.waiting();	
	}

	public int getRate(){
		return pool.getRate();
	}

	public void setRate(int rate){
		pool.setRate(rate);
	}
	
	public long getIdleTime(){
		return pool.getIdleTime();
	}
	
	public void setIdleTime(long idleTime) {
		pool.setIdleTime(idleTime);	
	}
	
	public List webtConAddressPortInfo(){
		return pool.webtConAddressPortInfo();
	}

	public String toString(){
		return super.toString()+pool.getConfiguration();
	}
	
	/**
	 * @see WebtConnectionEventListener
	 */	
	public class DefaultWebtConnectionEventListener implements WebtConnectionEventListener {
		
		/**
		 * Reads the executor on each call, so a later setExecutor applies to subsequent events.
		 */
		public void execute(Runnable runnable) {
			executor.execute(runnable);
		}
		
		/**
		 * Close connection and back it to the pool. 
		 * 
		 * @param managedConnection A managed connection
		 */
		public void connectionClosed(WebtManagedConnection managedConnection) {
			// A closed connection goes back through putConnection, so the pooled and group-name
			// checks apply.
			AbstractSharedConnectionGroup.this.putConnection(managedConnection);
		}
		
		public void connectionErrorOccurred(WebtManagedConnection managedConnection, WebtIOException ioe) {
			// After an I/O error the connection is removed from the pool instead of being
			// returned.
			AbstractSharedConnectionGroup.this.removeConnection(managedConnection);
		}
		
	}


	public ManagedConnectionPool getManagedConnectionPool(){
		return pool;
	}
}
