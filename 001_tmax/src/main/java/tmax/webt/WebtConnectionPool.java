package tmax.webt;

import com.renmeno.hms.WebtSharedQueueConnectionFactory2;
import com.renmeno.hms.WebtSharedTopicConnectionFactory2;
import com.renmeno.hms.WebtSharedXAQueueConnectionFactory2;
import com.renmeno.hms.WebtSharedXATopicConnectionFactory2;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import tmax.webt.io.AbstractSharedConnectionGroup;
import tmax.webt.io.AbstractWebtConnectionGroup;
import tmax.webt.io.ClusteredWebtConnectionGroup;
import tmax.webt.io.SharedConnectionGroup;
import tmax.webt.io.WebtConnectionPoolInfo;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.DefaultExecutor;
import tmax.webt.util.Executor;
import tmax.webt.util.PermitConnection;
import tmax.webt.util.WebtProperties;
import tmax.webt.util.WebtPropertiesInit;
import tmax.webt.util.WebtTimer;

public class WebtConnectionPool {
    
    /**
     * Used by the startMonitor overloads that take no Executor.
     */
    private static final Executor defaultExecutor = new DefaultExecutor();
    /**
     * Live registry of groups keyed by group name. The Hashtable locks each single call, but
     * check-then-act sequences and enumerations over it are not atomic.
     */
    private static final Hashtable groupList = new Hashtable();
    /**
     * Holds only names added through addGroupList2. Nothing in this class reads it except the
     * getter.
     */
    private static final ArrayList groupList2 = new ArrayList();

    static{
        // The instance is discarded, so this line runs only for the WebtProperties constructor's
        // side effects when this class loads.
        new WebtProperties();
    }
    
    /**
     * <p>Create Connection Group.</p>
     * <p>
     * This method creates <b>shared connection pool</b>. 
     * Connections in this pool <b>cannot</b> be reused 
     * after application terminates.
     * </p>
     * <b>Application must provide security information(userid and upwd)</b>.
     * 
     * @param groupname Connection Group Name. ex) "default"
     * @param hostAddr WEBT Host Address
     * @param hostPort WEBT Host Port.
     * @param username Userid. if WEBTPATH doesn't support 
     *                 security, set this argument to null.
     * @param userpwd  User password. if WEBTPATH doesn't 
     *                 support security, set this argument 
     *                 to null.
     * @param domainname Domain name. if WEBTPATH doesn't 
     *                    support security, set this argument 
     *                    to null.
     * @param domainpwd  Domain password. if WEBTPATH doesn't 
     *                    support security, set this argument 
     *                    to null.
     * @param init  Initial number of connections created 
     *              in <b>Connection Pool</b>.
     * @param max   Threshold number of connections created 
     *              in <b>Connection Pool</b>.
     * @param inc   Increment number of connections created 
     *              in <b>Connection Pool</b>.
     * @throws WebtIOException Fail to open socket[code:15].
     */
    public static void createGroup(
        String groupname,
        String hostAddr,
        int hostPort,
        String username,
        String userpwd,
        String domainname,
        String domainpwd,
        int init,
        int max,
        int inc)
        throws WebtException {
        // No backup host (null, port 0), and an idle value of 0.
        WebtConnectionPool.createGroup(groupname,hostAddr,hostPort,null,0,
                                       username,userpwd,domainname,domainpwd,init,max,inc,0);
    }//end of createGroup()
    public static void createGroup(
        String groupname,
        String hostAddr,
        int hostPort,
        String username,
        String userpwd,
        String domainname,
        String domainpwd,
        int init,
        int max,
        int inc,
        int idle)
        throws WebtException {
        WebtConnectionPool.createGroup(groupname,hostAddr,hostPort,null,0,
                                       username,userpwd,domainname,domainpwd,init,max,inc,idle);
    }//end of createGroup()    
    public static WebtConnectionGroup createGroup(
        String groupname,
        String hostAddr,
        int hostPort,
        String backupAddr,
        int backupPort,
        String username,
        String userpwd,
        String domainname,
        String domainpwd,
        int init,
        int max,
        int inc,
        int idle)
            throws WebtException {
        // Fills in defaults: no encryption, non-FIFO, timeouts -1 (txBlockTimeout 0), no event
        // handling, no autoclose, and a null hmsname, so a plain SharedConnectionGroup is built.
        return createGroup(groupname,hostAddr,hostPort,backupAddr,backupPort,
                false,username,userpwd,domainname,domainpwd,init,max,inc,idle,
                false,-1,-1,-1,0,-1,null,false,false,0,null,false,null,null,false);
    }
    public static WebtConnectionGroup createGroup(
        String groupname,
        String hostAddr,
        int hostPort,
        String backupAddr,
        int backupPort,
        boolean encryption,
        String username,
        String userpwd,
        String domainname,
        String domainpwd,
        int init,
        int max,
        int inc,
        int idle,
        boolean fifo,
        int connTimeout,
        int tpTimeout,
        int txTimeout,
        int txBlockTimeout,
        int checkAliveTimeout,
        String type,
        boolean check,
        boolean enableEvent,
        int eventFlag,
        String eventObj,
        boolean autoclose,
        String hmsname,
        String hmstype)
            throws WebtException {
        // Defaults singleThread to false.
        return createGroup(groupname,hostAddr,hostPort,backupAddr,backupPort,
                encryption,username,userpwd,domainname,domainpwd,init,max,inc,
                idle,fifo,connTimeout,tpTimeout,txTimeout,txBlockTimeout,checkAliveTimeout,type,
                check,enableEvent,eventFlag,eventObj,autoclose,hmsname,hmstype,false);
    }
    public static WebtConnectionGroup createGroup(
        String groupname,
        String hostAddr,
        int hostPort,
        String backupAddr,
        int backupPort,
        boolean encryption,
        String username,
        String userpwd,
        String domainname,
        String domainpwd,
        int init,
        int max,
        int inc,
        int idle,
        boolean fifo,
        int connTimeout,
        int tpTimeout,
        int txTimeout,
        int txBlockTimeout,
        int checkAliveTimeout,
        String type,
        boolean check,
        boolean enableEvent,
        int eventFlag,
        String eventObj,
        boolean autoclose,
        String hmsname,
        String hmstype,
        boolean singleThread)
            throws WebtException {
        
        AbstractSharedConnectionGroup conngroup;
        // A null hmsname builds a plain shared group. Otherwise hmstype must be one of "queue",
        // "topic", "xaqueue" or "xatopic" (case ignored); any other non-null value throws code 32.
        if (hmsname == null) {
        	conngroup = new SharedConnectionGroup(
                    groupname,
                    hostAddr,
                    hostPort,
                    backupAddr,
                    backupPort,
                    autoclose);
            
            conngroup.setSecurityInformation(
                    encryption,
                    username,
                    userpwd,
                    domainname,
                    domainpwd);
            // All configuration is applied before initializePool, which creates the initial
            // connections.
            conngroup.setTimeoutInformation(connTimeout,tpTimeout,txTimeout,txBlockTimeout,checkAliveTimeout);
            conngroup.setEventInformation(enableEvent,eventFlag,eventObj);
            conngroup.setSingleThread(singleThread);
            conngroup.setCheckConnection(check);
            conngroup.setHeaderType(type);
        	
        	//[5] Initialize Connections
        	conngroup.initializePool(init, max, inc,idle*1000,fifo,connTimeout*1000);
        	
        	// Replaces any group of the same name; the previous group is destroyed.
        	putConnectionGroup(groupname, conngroup);
        } else {
        	if(hmstype == null)
        		throw new WebtException(32, " hms type is not set ");
        	else if(hmstype.equalsIgnoreCase("queue"))
        		conngroup = new WebtSharedQueueConnectionFactory2(groupname, hostAddr, hostPort, backupAddr, backupPort, autoclose, hmsname);
        	else if (hmstype.equalsIgnoreCase("topic"))
        		conngroup = new WebtSharedTopicConnectionFactory2(groupname, hostAddr, hostPort, backupAddr, backupPort, autoclose, hmsname);
        	else if (hmstype.equalsIgnoreCase("xaqueue"))
        		conngroup = new WebtSharedXAQueueConnectionFactory2(groupname, hostAddr, hostPort, backupAddr, backupPort, autoclose, hmsname);
        	else if (hmstype.equalsIgnoreCase("xatopic"))
        		conngroup = new WebtSharedXATopicConnectionFactory2(groupname, hostAddr, hostPort, backupAddr, backupPort, autoclose, hmsname);
        	else		
                throw new WebtException(32,
                		" hms type is not set ");
        	
            conngroup.setSecurityInformation(
                    encryption,
                    username,
                    userpwd,
                    domainname,
                    domainpwd);
            conngroup.setTimeoutInformation(connTimeout,tpTimeout,txTimeout,txBlockTimeout,checkAliveTimeout);
            conngroup.setEventInformation(enableEvent,eventFlag,eventObj);
            conngroup.setSingleThread(singleThread);
            conngroup.setCheckConnection(check);
            conngroup.setHeaderType(type);
        	
        	//[5] Initialize Connections
            conngroup.initializePool(init, max, inc,idle*1000,fifo,connTimeout*1000);
        	
        	putConnectionGroup(groupname, conngroup);        	
        }
        return conngroup;
    }
    /**
     * <p>Create Connection Group.</p>
     * <p>
     * This method creates <b>shared connection pool</b>. 
     * Connections in this pool <b>cannot</b> be reused 
     * after application terminates.
     * </p>
     * 
     * @param groupname Connection Group Name. ex) "default"
     * @param hostAddr WEBT Host Address
     * @param hostPort WEBT Host Port.
     * @param init  Initial number of connections created 
     *              in <b>Connection Pool</b>.
     * @param max   Threshold number of connections created 
     *              in <b>Connection Pool</b>.
     * @param inc   Increment number of connections created 
     *              in <b>Connection Pool</b>.
     * @throws WebtIOException Fail to open socket[code:15].
     */
    public static void createGroup(
        String groupname,
        String hostAddr,
        int hostPort,
        int init,
        int max,
        int inc)
        throws WebtException {
        // An idle value of 0.
        createGroup(groupname,hostAddr,hostPort,init,max,inc,0);
    } //end of createGroup()
    public static void createGroup(
        String groupname,
        String hostAddr,
        int hostPort,
        int init,
        int max,
        int inc,
        int idle)
        throws WebtException {
        AbstractSharedConnectionGroup conngroup;

        // A null name is rejected with code 4 before anything is created.
        if (groupname == null) {
            throw new WebtException(4,
                "invalid groupname " + groupname);
        }

        // Unlike the other overloads, an existing name is kept as it is and these arguments are
        // ignored; nothing is replaced or destroyed.
        if (groupList.containsKey(groupname)) {
            return;
        }

        //[1] make new webt connection group
        conngroup =
            new SharedConnectionGroup(
                groupname,
                hostAddr,
                hostPort,
                null,
                -1,
                false);
        
        //[2] Initalize Connections
        conngroup.initializePool(init, max, inc,idle*1000,false,0);

        //[3] add in group list
        putConnectionGroup(groupname, conngroup);


    } //end of createGroup()
    public static void createGroup(
        String groupname,
        String hostAddr,
        int hostPort,
        String backupAddr,
        int backupPort,
        int init,
        int max,
        int inc)
        throws WebtException {
        createGroup(groupname, hostAddr, hostPort,backupAddr, backupPort, init,max, inc,0);
    } //end of createGroup()
    public static void createGroup(
        String groupname,
        String hostAddr,
        int hostPort,
        String backupAddr,
        int backupPort,
        int init,
        int max,
        int inc,
        int idle)
        throws WebtException {


        // No duplicate check here, so an existing group of this name is replaced and destroyed by
        // putConnectionGroup.
        if (groupname == null) {
            throw new WebtException(4,
                "invalid groupname " + groupname);
        }

        //[1] make new webt connection group
        AbstractSharedConnectionGroup conngroup =
            new SharedConnectionGroup(
                groupname,
                hostAddr,
                hostPort,
                backupAddr,
                backupPort,
                false);

        //[2] Initalize Connections
        conngroup.initializePool(init, max, inc,idle*1000,false,0);

        //[3] add in group list
        putConnectionGroup(groupname, conngroup);


    } //end of createGroup()
    /**
     * Returns WebtConnectionGroup.
     * 
     * @param groupname WebtConnectionGroup name.
     * @return WebtConnectionGroup.
     */
    public static WebtConnectionGroup getGroup(String groupname) {
        // Returns null for an unknown name.
        return (WebtConnectionGroup) groupList.get(groupname);
    } //end of getGroup()
    /**
     * Returns hashtable of Connection group list.
     * 
     * @return hashtable of Connection group list.
     */
    public static Hashtable getGroupList() {
        // Returns the live table, not a snapshot, so changes made by callers change the pool
        // itself.
        return groupList;
    } //end of getGroupList()
    
    /**
     * Always returns null.
     * 
     * @return null.
     */
    public static Hashtable getOwnedGroupList() {
        return null;
    } //end of getOwnedGroupList()
    /**
     * <p>Retrieve connection from the pool.</p>
     * 
     * @param groupname Connection Group Name.
     * @return WebtConnection : If there is no available connection in 
     *                          the connection pool, and number of 
     *                          connections has reached to threshold 
     *                          of connection pool, then this method 
     *                          will be blocked until application 
     *                          closes a connection.
     * @throws WebtServiceException Service Exception 
     *                              groupname is null.
     * @throws WebtIOException 
     */
    public static WebtConnection getConnection(String groupname)
        throws WebtIOException, WebtServiceException {

        WebtConnection conn = null;

        //[1] check parameter
        if (groupname == null || groupList.containsKey(groupname) == false) {
            throw new WebtServiceException(4,
                "invalid groupname " + groupname);
        } //end if

        //[2] retrieve group
        WebtConnectionGroup wcgroup =
            (WebtConnectionGroup) groupList.get(groupname);

        //[3] retrieve connection
        conn = wcgroup.getConnection();

        return conn;
    } //end of getConnection()
    /**
     * Same as getConnection(String), but the wait for a free connection is bounded by
     * timeout_mili.
     */
    public static WebtConnection getConnection(String groupname,long timeout_mili)
    throws WebtIOException, WebtServiceException {

        WebtConnection conn = null;

        //[1] check parameter
        if (groupname == null || groupList.containsKey(groupname) == false) {
            throw new WebtServiceException(4,
                "invalid groupname " + groupname);
        } //end if

        //[2] retrieve group
        WebtConnectionGroup wcgroup =
            (WebtConnectionGroup) groupList.get(groupname);

        //[3] retrieve connection
        conn = wcgroup.getConnection(timeout_mili);

        return conn;
    } //end of getConnection()
    /**
     * <p>Release connection to the pool.</p>
     * @param con WebtConnection to close.
     */
    public static void putConnection(WebtConnection con) {
        //close connection
        if (con != null && con.isValidHandle()) {
        	con.close();
        }
    } //end of putConnection()
    /**
     * Destroy Connection Group.
     * 
     * @param name Connection Group Name.
     */
    public static void destroyGroup(String name){
        
        //[1] destroy group
        WebtConnectionGroup group;
        // The group is removed before it is destroyed, so later lookups no longer return it. An
        // unknown name does nothing.
        group = (WebtConnectionGroup)WebtConnectionPool.groupList.remove(name);
        if(group != null) group.destroy();
        
    }//end of destroyGroup()
    /**
     * Destroy all Connection groups.
     */
    public static void destroy(){
        
		//[1] destroy all groups
        WebtConnectionGroup group;
		// Hashtable enumerations are not fail-fast, so groups added or removed during this loop
		// cause no exception but may be skipped.
		for (Enumeration groups = WebtConnectionPool.groupList.elements();
			groups.hasMoreElements(); ) {
            group = (WebtConnectionGroup) groups.nextElement();
            group.destroy();
        }
        groupList.clear();
        // Resets the properties initialization flag after every group is gone.
        WebtPropertiesInit.setInit(false);
    }//end of destroy()
    /**
     * Checks connections in this connection pool.
     * 
     * @param checkAlive set true to check alive connection.
     * @param failback set true to failback connection.
     */
    public static void checkConnections(boolean checkAlive, boolean failback){
        WebtConnectionGroup group;
        // Runs on the monitor thread as well as on callers. This enumeration is not fail-fast, so
        // concurrent group changes are tolerated.
        for (Enumeration groups = WebtConnectionPool.groupList.elements();
             groups.hasMoreElements(); ) {
            group = (WebtConnectionGroup) groups.nextElement();
            group.checkConnections(checkAlive,failback);
            
        }//end for
    }//end of checkConnections()
    /**
     * Returns count of connection group.
     * @return count of connection group.
     */
    public static int count(){
        return groupList.size();
    }//end of count();
    /**
     * Starts Connection Pool Monitor thread checking connection status for every interval.
     * 
     * @param interval interval in second between checks in seconds.
     * @param checkAlive set true to check alive connection.
     * @param failback set true to failback connection.
     */
    public static void startMonitor(int interval, boolean checkAlive, boolean failback){
        // Seconds are converted to milliseconds in long arithmetic, so large values do not
        // overflow int. For example, 10 becomes 10000.
        startMonitor(interval*1000L,checkAlive, failback);
    }//end of startMonitor();
    // interval is in milliseconds
    public synchronized static void startMonitor(long interval, boolean checkAlive, boolean failback){
        // With nothing to check, no monitor starts and the running flag is left untouched.
        if(checkAlive == false && failback == false){
            return;
        }//ende if
        // At most one monitor runs at a time. While one is running, this call does nothing.
        if(WebtConnectionPoolMonitor.checkExecutor()){
            Runnable monitor = new WebtConnectionPoolMonitor(interval, checkAlive, failback);
            defaultExecutor.execute(monitor);
        }//end if
    }//end of startMonitor();
    /**
     * Starts Connection Pool Monitor thread checking connection status for every interval.
     * 
     * @param executor executor for running Connection Pool Moinitor.
     * @param interval interval in second between checks.
     * @param checkAlive set true to check alive connection.
     * @param failback set true to failback connection.
     */
    public static void startMonitor(Executor executor, int interval, boolean checkAlive, boolean failback){
        // interval is in seconds here and is converted to milliseconds as a long.
        startMonitor(executor,interval*1000L,checkAlive, failback);
    }//end of startMonitor();
    // interval is in milliseconds
    public synchronized static void startMonitor(Executor executor, long interval, boolean checkAlive, boolean failback){
        // This overload has no early return when both flags are false, so it can start a monitor
        // whose checks are both disabled.
        if(WebtConnectionPoolMonitor.checkExecutor()){
            Runnable monitor = new WebtConnectionPoolMonitor(interval, checkAlive, failback);
            executor.execute(monitor);
        }//end if
    }//end of startMonitor();
    /**
     * Starts Connection Pool Monitor thread checking connection status for every interval.
     * 
     * @param executor executor for running Connection Pool Moinitor.
     * @param interval interval in second between checks.
     * @param checkAlive set true to check alive connection.
     */
    public static void startMonitor(Executor executor, int interval, boolean checkAlive){
        // Calls the int (seconds) overload with failback false.
        startMonitor(executor,interval,checkAlive,false);
    }//end of startMonitor();
    /**
     * stops Connection Pool Monitor thread.
     */
    public synchronized static void stopMonitor(){
        // Clears the running flag and interrupts the monitor thread, which wakes it from its
        // sleep.
        WebtConnectionPoolMonitor.stop();
    }//end of stopMonitor();
    
    /**
     * <p>put WebtConnectionGroup in list.</p>
     * 
     * @param groupName WebtConnectionGroup's name
     * @param group WebtConnectionGroup object;
     */
    public static void putConnectionGroup(String groupName, WebtConnectionGroup group){
    	// The new group is stored before the old one is destroyed, so a lookup by this name always
    	// finds a group.
    	WebtConnectionGroup preGroup = getGroup(groupName);
        
        groupList.put(groupName, group);
        
        if (preGroup != null) {
        	preGroup.destroy();
        	preGroup = null;
        }
    }    
    
    /**
     * <p>이름으로 Connection 풀을 찾아내어 이를 음용한다.</p>
     * 
     * @param cpname Connection pool name.
     * @return WebtConnectionPoolInfo : Connection pool 이름으로 찾아낸 info 객체
     */
    public static WebtConnectionPoolInfo getWebtConnectionPooInfo(String cpname) {
    	// Returns null when no group has this name.
    	WebtConnectionGroup group = getGroup(cpname);
    	if (group == null) {
    		return null;
    	}
    	
    	return group.getConnectionPoolInfo();
    }
    /**
     * Connection Pool Monitor.
     * Connection Pool Monitor run as a thread to check connection status periodically.
     * 
     * @see WebtConnectionPool#startMonitor(int, boolean, boolean)
     * @see WebtConnectionPool#startMonitor(Executor, int, boolean)
     * @see WebtConnectionPool#stopMonitor()
     */
    private static class WebtConnectionPoolMonitor implements Runnable{
        /**
         * Lower bound for the check interval in milliseconds. A requested 1000 runs as 5000.
         */
        private static final int MIN_INTERVAL = 5000;
        /**
         * Static, so the single-monitor rule holds across all monitor instances.
         */
        private static boolean executing = false;
        private static Thread executor = null;
        
        private boolean failback = false;
        private boolean checkAlive = false;
        private long interval;
        
        /**
         * Atomic test-and-set of the running flag, synchronized on the monitor class.
         */
        private synchronized static boolean checkExecutor(){
            if(executing){
                return false;
            }
            executing = true;
            return true;
        }//end of checkExecutor()
        
        /**
         * If run has not recorded its thread yet, executor is null. The loop then ends only when
         * it next tests the flag after its sleep.
         */
        private synchronized static void stop(){
            executing = false;
            if(executor!=null){
                executor.interrupt();
            }
            executor = null;
        }//end of stop();
        
        private WebtConnectionPoolMonitor(long interval, boolean checkAlive, boolean failback){
            this.interval = Math.max(MIN_INTERVAL ,interval);
            this.checkAlive = checkAlive;
            this.failback = failback;
        }//end of WebtConnectionPoolMonitor();
        /**
         * <p>WebtConnectionPoolMotinor thread's run method.</p>
         * this thread checking all connection in this connection pool 
         * every input check inter & calling "WebtConnectionPool.checkConnections".</p>
         */
        public void run(){
            // Recorded so that stop() can interrupt this thread.
            Thread current = Thread.currentThread();
            executor = current;
            try{
                // Sleeps before each check, so the first check happens one full interval after
                // start.
                while(executing && executor == current && !current.isInterrupted()){
                    Thread.sleep(interval);
                    WebtConnectionPool.checkConnections(checkAlive,failback);
                }//end while
            }catch (InterruptedException ie){
            }finally{
                // Clears the flags however the loop ends, unless a newer monitor has taken over,
                // so a new monitor can be started afterwards.
                synchronized(WebtConnectionPoolMonitor.class){
                    if(executor == current){
                        executor = null;
                        executing = false;
                    }
                }
            }//end finally
        }// end run()
    }//end of inner class WebtConnectionPoolMonitor
    /**
     * 
     * @param group
     */
    public static void addGroup ( AbstractWebtConnectionGroup[] group ) {
    	// Stores groups directly. Unlike putConnectionGroup, a group already stored under the same
    	// name is overwritten without being destroyed.
    	for ( int i = 0; i < group.length; i++ ) {
    		groupList.put ( group[i].getName(), group[i] );
    	}
    }    
    /**
     * 
     * @param groupName
     */
    public static void removeGroup ( String[] groupName ) {        
        // A null array removes every group.
        if ( groupName == null ) {
            removeAllGroup();
        } else {
            removeGroupList( groupName );
        }
    }   
    private static void removeGroupList(String[] groupName) {
        // First pass: the named members are taken out of every clustered group, and a cluster left
        // with no members is destroyed. destroyGroup removes entries during this non-fail-fast
        // enumeration.
        Enumeration keys = groupList.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            WebtConnectionGroup group = (WebtConnectionGroup)groupList.get(key);
            if (group instanceof ClusteredWebtConnectionGroup ) {                                            
                for ( int i = 0; i < groupName.length ; i++ ) {
                    ((ClusteredWebtConnectionGroup)group).removeConnectionGroup( groupName[i] );
                }    
                if (((ClusteredWebtConnectionGroup)group).sizeOfhasGroup() ==0 ) {
                	destroyGroup(group.getName());
                }
            }
        }
        // Second pass: the named groups themselves are removed and destroyed. Names that are not
        // registered are ignored.
        for (int i = 0; i < groupName.length; i++) {
            WebtConnectionGroup group = (WebtConnectionGroup)groupList.remove(groupName[i]);
            if (group != null) group.destroy();
        }
    }
    private static void removeAllGroup () {
        WebtConnectionGroup group;            
        Enumeration E = groupList.elements();
        while( E.hasMoreElements() ) {
            group = (WebtConnectionGroup)E.nextElement();
            // Clustered groups are removed and destroyed through destroyGroup.
            if ( group instanceof ClusteredWebtConnectionGroup ) {
				destroyGroup(group.getName());
                continue;
            }
            group = (AbstractWebtConnectionGroup)groupList.remove(group.getName());
            // The entry may already be gone, for example when another thread removed it during the
            // enumeration.
            if (group == null) {
                continue;
            }
            group.destroy();
        }        
    }
    
    /**
     * timeout 시간 내에 연결 획득을 막고 모든 그룹이 준비될 때까지 기다린다.
     * @param timeout
     * @return 성공여부
     */    
    public static boolean startWait ( long timeout ) {
		// The timer starts from the timeout as given, before the 0-to-1 adjustment below.
		WebtTimer timer = new WebtTimer ( timeout );
		
		if ( timeout == 0 ) {
			// A timeout of 0 is passed to the lock as 1.
			timeout = 1;
		}
		lockGetConnection( timeout );
		timer.elapsed();
		if ( timeout == 0 ) {
			return true;
		}	
		if ( timer.remaining() <= 0 ) {
			// WebtConfigException is not declared here, so it must be unchecked. It is thrown when
			// taking the lock used up the whole timeout.
			throw new WebtConfigException("fail control. please increase timeout.");
		}
		// Readiness polling gets only the time left after taking the lock.
		return checkAllConnection( timer );
    }
    private static void lockGetConnection( long timeout  ) {
    	WebtLogger.getDefaultLogger().dev ( "lockGetConnection timeout in" );
		PermitConnection.getInstance().lock( timeout );
		WebtLogger.getDefaultLogger().dev ( "lockGetConnection timeout out" );
    }
    private static boolean checkAllConnection ( WebtTimer timer ) {
    	// Readiness is polled every 500 ms until the timer runs out.
    	int MIN_CHECK_INTERVAL = 500;
    	
    	WebtLogger.getDefaultLogger().dev ( "checkAllConnection in" );
    	while ( timer.remaining() > 0 ) {
    		if ( isAllReady() ) {
    			return true;
    		}
    		WebtLogger.getDefaultLogger().dev ( "isAllready false" );
    		timer.elapsWhile( MIN_CHECK_INTERVAL );
    	}    	
    	return false;
    }
    private static boolean isAllReady () {
    	boolean isReady = true;
    	Enumeration E = groupList.elements ();
    	WebtConnectionGroup group;
    	while( E.hasMoreElements() ) {
    		group = (WebtConnectionGroup)E.nextElement();        		
    		// Clustered groups are skipped. Every other group in the table must be a
    		// SharedConnectionGroup, or the cast below throws ClassCastException.
    		if ( "clustered".equals(group.getType()) ) {
    			continue;
    		}  
    		group = (WebtConnectionGroup) groupList.get(group.getName());
    		if ( !((SharedConnectionGroup)group).isAllReady() ) {
    			// There is no early exit, so every non-clustered group's isAllReady is called on
    			// each poll.
    			isReady = false;
    		}
    	} 
    	return isReady;
    }
    /**
     * Releases the lock on getting connections that startWait took.
     */
    public static void endWait () {
    	unlockGetConnection();
    }
    private static void lockGetConnection () {
    	PermitConnection.getInstance().lock();
    }
    private static void unlockGetConnection () {
    	PermitConnection.getInstance().unlock();
    }
    
    /**
     * Names are appended without a duplicate check.
     */
    public static void addGroupList2 ( String name ) {
    	groupList2.add(name);
    }
    public static ArrayList getGroupList2 () {
    	return groupList2;
    }
    
}//end of WebtConnectionPool
