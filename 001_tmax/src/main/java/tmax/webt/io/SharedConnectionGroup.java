/*
 * Pools managed Webt connections for one named host group, with an optional backup address, and
 * hands callers connection handles built from pooled connections. The inner pool subclass supplies
 * the create, lend, return and destroy callbacks and counts creations and destructions. When
 * autoclose is set, it registers each lent connection with the server's resource registry, so that
 * closing the resource puts the connection back in the pool. getConnectionPoolInfo adds those
 * counters and the connected addresses to the base class's info.
 */
package tmax.webt.io;

import java.util.Enumeration;
import java.util.Hashtable;

import jeus.server.ResourceRegistry;
import jeus.util.trace.ManagedResource;

import tmax.webt.WebtConnection;
import tmax.webt.WebtException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.util.ManagedConnectionPool;
import tmax.webt.util.MessageUtil;

public class SharedConnectionGroup extends AbstractSharedConnectionGroup{        
    /**
     * Running totals reported by getConnectionPoolInfo: create grows in every createConnection
     * variant and destroy grows in destroyConnection; neither is reset here.
     */
    private int create, destroy;
    /**
     * When true, lent connections are registered in the resource registry and deregistered when
     * pooled again or destroyed.
     */
    public boolean autoclose;
        
    public SharedConnectionGroup(String groupname,
                                 String hostAddr,
                                 int hostPort,
                                 String backupAddr,
                                 int backupPort,
                                 boolean ac) {
        super(groupname, hostAddr, hostPort, backupAddr, backupPort);
        pool = new ConnectionPool();
        autoclose = ac;
    }
        
    /**
     * Clears leftover read data and attaches a fresh event listener before the datasource wraps
     * the managed connection in the handle given to the caller.
     */
    protected WebtConnection returnConnectionHandle(WebtManagedConnection incon) throws WebtException {
        if (logger.isLoggable(500))
            logger.debug(MessageUtil.getText(groupName2, 2104, incon, Thread.currentThread()));
                
        incon.clearReadBuffer();
        incon.setEventListener(new DefaultWebtConnectionEventListener());
        return datasource.getConnection(incon);
    }
        

    /**
     * The address array is sized from the table before enumeration, one slot per pooled
     * connection, and each element is cast to WebtInnerConnection to read its address.
     */
    public WebtConnectionPoolInfo getConnectionPoolInfo() {
        Hashtable connections = pool.getConnections();
        Enumeration en = connections.elements();
        String [] address = new String[connections.size()];
        int index = 0;
                
        while (en.hasMoreElements()) {
            WebtInnerConnection conn = (WebtInnerConnection)en.nextElement();
            address[index] = conn.getConnectedAddress();
            index++;
        }

        // Fills the base info with the addresses, the number of waiting callers and both counters.
        WebtConnectionPoolInfo info = super.getConnectionPoolInfo();
        info.setAddressInfo(address);
        info.setWaitingCount(pool.waiting());
        info.setCreateCount(create);
        info.setCloseCount(destroy);
                
        return info;
    }
        
    /**
     * Pool callbacks that tie ManagedConnectionPool to this group: creation delegates to the
     * group's connection factories, and lending or returning resets the connection with cleanup.
     */
    private class ConnectionPool extends ManagedConnectionPool {
        public ConnectionPool() {
            super(groupName);
        }
                        
        protected WebtManagedConnection createConnection() throws WebtException {
            WebtManagedConnection incon = createManagedConnection();
            if (logger.isLoggable(500))
                logger.debug(MessageUtil.getText(groupName2, 2112, incon));
                        
            create++;
            return incon;
        }

                protected WebtManagedConnection createConnection(long timeout) throws WebtException {
                    WebtManagedConnection incon = createManagedConnection(timeout);
                    if (logger.isLoggable(500))
                        logger.debug(MessageUtil.getText(groupName2, 2112, incon));
                    
                    create++;
                    return incon;
                }
                
        /**
         * Runs as a connection leaves the pool: it records the start time and calls cleanup, so
         * the caller gets it in a reset state.
         */
        protected WebtManagedConnection prepareConnection(WebtManagedConnection incon) {
            if (autoclose) addResourceForAutoClose(incon);
                        
            if (logger.isLoggable(500))
                logger.debug(MessageUtil.getText(groupName2, 2113, incon));

            incon.setStartTime(System.currentTimeMillis());

            incon.cleanup();
            return incon;
        }
                
        /**
         * Runs as a connection returns to the pool; the autoclose entry is removed first, so the
         * registry no longer closes a connection that is idle.
         */
        protected WebtManagedConnection preparePooling(WebtManagedConnection incon) {
            if (autoclose) removeResourceForAutoClose(incon);
                        
            if (logger.isLoggable(500))
                logger.debug(MessageUtil.getText(groupName2, 2114, incon));

            incon.cleanup();
            return incon;
        }

                /**
                 * Deregisters before destroying, so the registry does not keep a destroyed
                 * connection.
                 */
                protected WebtManagedConnection destroyConnection(WebtManagedConnection incon) {
                    if (autoclose) removeResourceForAutoClose(incon);

                    if (logger.isLoggable(-2147483647))
                        logger.dev(MessageUtil.getText(groupName2, 2506, incon));
                              
                    destroy++;

                    incon.destroy();
                    return incon;
                }                
                
                /**
                 * Creates a connection to the main or the backup address depending on isMain, and
                 * counts it like the other creation paths.
                 */
                protected WebtManagedConnection createConnectionToMainBackup(boolean isMain) throws WebtException {
                    WebtManagedConnection incon = createManagedConnectionToMainBackup(isMain);
                    if (logger.isLoggable(500))
                        logger.debug(MessageUtil.getText(groupName2, 2112, incon));
                    
                    create++;
                    return incon;
                }
    }
        
    /**
     * The resource registry is optional at run time: if its class cannot be loaded, the
     * NoClassDefFoundError is logged and the connection is still lent, just without autoclose.
     */
    private void addResourceForAutoClose(WebtManagedConnection xacon) {
        try {
            ResourceRegistry.addResource(new WebtManagedResource(xacon));
        } catch (NoClassDefFoundError e) {
            if (logger.isLoggable(700)) logger.log(MessageUtil.getText(groupName2, 8110), e);
        }
    }
        
    private void removeResourceForAutoClose(WebtManagedConnection xacon) {
        try {
            ResourceRegistry.removeResource(new WebtManagedResource(xacon));
        } catch (NoClassDefFoundError e) {
            if (logger.isLoggable(700)) logger.log(MessageUtil.getText(groupName2, 8110), e);
        }
    }
        
    /**
     * Wraps a connection for the registry; closing it returns the connection to the pool. equals
     * and hashCode use the connection's identity, so the new wrapper built in
     * removeResourceForAutoClose matches the one added earlier.
     */
    private class WebtManagedResource implements ManagedResource {
        private WebtManagedResource(WebtManagedConnection connection) {
            this.connection = connection;
        }
                
        private WebtManagedConnection connection;
                
        public Object getResource() {
            return connection;
        }
                
        public void close() throws Exception {
            pool.putConnection(connection);
        }
                
        public boolean equals(Object b) {
            if (b == null) return false;
            if (!(b instanceof WebtManagedResource)) return false;
            if (((WebtManagedResource)b).connection == this.connection) return true;
            return false;
        }
                
        public int hashCode() {
            if (connection == null) return -1;
            return connection.hashCode();
        }
    }
    
    /**
     * Delegates readiness to the pool after logging a trace line.
     */
    public boolean isAllReady(){
    	logger.dev("S isAllReadey in !!");
    	if (pool == null) logger.dev("pool is null !!");
    	return pool.isAllReady();
    }
    
    public boolean getAutoClose(){
    	return autoclose;
    }
}
