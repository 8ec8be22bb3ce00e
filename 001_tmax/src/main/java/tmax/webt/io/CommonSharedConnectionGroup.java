/*
 * Base for shared connection groups that own one WebtXADataSource: setters forward security,
 * timeout, event, threading, XA, checking and header settings to it, and the create methods build
 * plain, timed, main-or-backup or XA connections through it. Every connection gets a
 * WebtConnectionID made of the group name and the next value of a per-group counter seeded from
 * WebtIdGenerator.createGroupID(), so connections of one group are numbered in sequence.
 */
package tmax.webt.io;

import javax.naming.Reference;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtIOException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.WebtServiceException;
import tmax.webt.jeus.WebtXAConnection;
import tmax.webt.jeus.WebtXADataSource;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.SynchronizedInt;
import tmax.webt.util.WebtConnectionID;

public abstract class CommonSharedConnectionGroup extends AbstractWebtConnectionGroup {

	/**
	 * Numbering source for connection IDs, shared by every create method below.
	 */
	protected final SynchronizedInt currentID;
	/**
	 * Public and final, so the group keeps this one data source for its life and outside code can
	 * configure it directly.
	 */
	public final WebtXADataSource datasource;
	protected final Journal logger;

	public CommonSharedConnectionGroup(String groupname, String hostAddr, int hostPort,String backupAddr, int backupPort) {
		super("shared",groupname);
		// This group builds its own data source from the main and backup addresses, and its
		// timeout stays at the default until set.
		this.datasource = new WebtXADataSource(groupname, hostAddr,hostPort,backupAddr,backupPort);
		this.currentID = new SynchronizedInt(WebtIdGenerator.createGroupID());    
		this.logger = WebtLogger.getLogger(groupname);
	}

	public CommonSharedConnectionGroup(String groupname, WebtXADataSource datasource) {
		super("shared",groupname);
		this.datasource = datasource;
		this.currentID = new SynchronizedInt(WebtIdGenerator.createGroupID());    
		this.logger = WebtLogger.getLogger(groupname);
		// The supplied data source already carries a connect timeout, which also becomes the
		// group's wait for connections.
		setTimeout(this.datasource.getConnectTimeout());
	}
	
	public WebtXADataSource getDataSource() {
		return datasource;
	}

	/**
	 * @param String userName security information, user name
	 * @param String userPasswd security information, user password
	 * @param String domainName security information, domain name
	 * @param String domainPasswd security information, domain password
	 */
	public void setSecurityInformation(String userName, String userPasswd, String domainName, String domainPasswd){
		// Same as the five-argument form with encryption turned off.
		setSecurityInformation(false, userName, userPasswd, domainName, domainPasswd);
	}
	
	/**
	 * @param boolean encryption
	 * @param String userName security information, user name
	 * @param String userPasswd security information, user password
	 * @param String domainName security information, domain name
	 * @param String domainPasswd security information, domain password
	 */
	public void setSecurityInformation(boolean encryption, String userName, String userPasswd, String domainName, String domainPasswd){
		datasource.setSecurityInformation(encryption,userName,userPasswd, domainName,domainPasswd);
	}
	
	/**
	 * 
	 * @param connTimeout connection timeout
	 * @param tpTimeout   service invocation timeout, 
	 * @param txTimeout   transaction timeout 
	 * @param txBlockTimeout transaction block timeout
	 * @param checkAliveTimeout connection checking timeout
	 */
	public void setTimeoutInformation(int connTimeout, int tpTimeout, int txTimeout, int txBlockTimeout, int checkAliveTimeout){
		datasource.setTimeoutInformation(connTimeout, tpTimeout, txTimeout, txBlockTimeout, checkAliveTimeout);
		// connTimeout also becomes the group's own wait, which getConnection() reads as seconds
		// with a 20 second fallback.
		super.setTimeout(connTimeout); 
	}	

	
	/**
	 * @param enableEvent
	 * @param int flag
	 * @param String handlerName
	 */
	public void setEventInformation(boolean enableEvent, int flag, String handlerName){
		datasource.setEventInformation(enableEvent,flag,handlerName);
	}
	
	/**
	 * @param boolean single thread
	 */
	public void setSingleThread(boolean singleThread){
		datasource.setSingleThread(singleThread);
	}	

	/**
	 * @param boolean supportXA
	 */
	public void setSupportXA(boolean supportXA){
		datasource.setSupportXA(supportXA);
	}

	/**
	 * @param boolean check
	 */
	public void setCheckConnection(boolean check){
		datasource.setCheckConnection(check);
	}
	
	public void setHeaderType(String type){
		datasource.setHeaderType(type);
	}
	
	protected final WebtManagedConnection createManagedConnection() throws WebtIOException,WebtServiceException{
		if(logger.isLoggable(500)) 
			logger.debug(MessageUtil.getText(groupName2, datasource.isSupportXA() ? 2000 : 2002));

		WebtConnectionID connectionID = createConnectionID();
		return datasource.createManagedConnection(connectionID);
	}
	
	protected final WebtManagedConnection createManagedConnection(long timeout) throws WebtIOException,WebtServiceException{
		if(logger.isLoggable(500)) 
			logger.debug(MessageUtil.getText(groupName2, datasource.isSupportXA() ? 2001 : 2003, String.valueOf(timeout)));
		
		WebtConnectionID connectionID = createConnectionID();
		return datasource.createManagedConnection(connectionID,timeout);
	}
	
	/**
	 * isMain is passed unchanged to the data source.
	 */
	protected final WebtManagedConnection createManagedConnectionToMainBackup(boolean isMain) throws WebtIOException,WebtServiceException{
		if(logger.isLoggable(500)) 
			logger.debug(MessageUtil.getText(groupName2, datasource.isSupportXA() ? 2000 : 2002));

		WebtConnectionID connectionID = createConnectionID();
		return datasource.createManagedConnectionToMainBackup(connectionID, isMain);
	}
	
	protected final WebtXAConnection createManagedXAConnection() throws WebtIOException, WebtServiceException{
		if(logger.isLoggable(500)) 
			logger.debug(MessageUtil.getText(groupName2, 2002));

		WebtConnectionID connectionID = createConnectionID();
		return datasource.createXAConnection(connectionID);
	}
	
	protected final WebtXAConnection createManagedXAConnection(long timeout) throws WebtIOException,WebtServiceException{
		if(logger.isLoggable(500)) 
			logger.debug(MessageUtil.getText(groupName2, 2003, String.valueOf(timeout)));
		
		WebtConnectionID connectionID = createConnectionID();
		return datasource.createXAConnection(connectionID,timeout);
	}

	private WebtConnectionID createConnectionID(){
		// The counter advances before the data source is called, so a failed create still uses up
		// a number.
		return new WebtConnectionID(groupName,currentID.increment());
	}
	
	public Reference getDataSourceReference(){
		return datasource.getReference();
	}
	
	public String toString() {
		// Shows the data source's description, not the group's own fields.
		return datasource.toString();
	}

}
