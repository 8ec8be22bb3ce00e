package tmax.webt;

import tmax.webt.io.WebtConnectionPoolInfo;
import tmax.webt.jeus.WebtDataSource;

/**
 * This is the interface for connection pool used for connecting to the server.
 */
public interface WebtConnectionGroup extends WebtDataSource {

    /**
     * Each type name is paired with a numeric code: "shared" with 11 and "clustered" with 14. Any
     * change to a name or code should keep its pair in step.
     */
    public static final String SHARED_TYPE = "shared";
    public static final String CLUSTERED_TYPE = "clustered";
    public static final int SHARED_TYPE_VALUE = 11;
    public static final int CLUSTERED_TYPE_VALUE = 14;
    /**
     * Returns the total number of connections in this connection pool.
     * 
     * @return the number of connections in the pool.
     */
    int size();

    /**
     * Returns the number of available connections in this connection pool.
     * 
     * @return the number of available connections in the pool.
     */
    int available();

    /**
     * Returns the name of GroupConnection.
     * 
     * @return the name of group connection.
     */
    String getName();
    
    /**
     * Returns the type of this connection group.
     */
    String getType();
    
    /**
     * Returns whether this GroupConnection is available.
     * 
     * @return whether this connectionGroup is available.
     */
    boolean isActive();

    /**
     * Returns a connection from this connection pool.
     *
     * @return a connection from this connection pool.
     * @throws WebtException if no connection was obtained.
     */
    @Override
    WebtConnection getConnection() throws WebtException;

    /**
     * Returns a connection from this connection pool. The <i>timeout</i> specifies a timeout.
     *
     * @param timeout the tiemout value.
     * @return a connection from this connection pool.
     * @throws WebtException if no connection was obtained.
     */
    @Override
    WebtConnection getConnection(long timeout) throws WebtException;

    /**
     * Returns a connection from this connection pool without reserving it.
     *
     * @param timeout the tiemout value.
     * @return a connection from this connection pool.
     * @throws WebtException if no connection was obtained.
     */
    WebtConnection peekConnection(long timeout) throws WebtException;
    
    /**
     * Returns a connection from this connection pool without reserving it.
     *
     * @return a connection from this connection pool.
     * @throws WebtException if no connection was obtained.
     */
    WebtConnection peekConnection() throws WebtException;
    /**
     * Returns the <code>connection</code> into this connection pool.
     *
     * @param conn the connection returned to this connection pool.
     */
    void putConnection(WebtManagedConnection conn);

    /**
     * Removes the <code>connection</code> from this connection pool.
     * @param conn the connection removed from this connection pool.
     */
    void removeConnection(WebtManagedConnection conn);
    
    /**
     * Unregisters <code>connection</code> from this connection pool.
     *  
     * @param conn
     */
    void unregisterConnection(WebtManagedConnection conn);

    /**
     * 연결 리스너 풀 내부에 박혀 있는 커넥션의 유효성을 검사한다. 
     */
    void checkConnections(boolean verbose, boolean forceDestroy);
    /**
     * Short form of checkConnections that takes no forceDestroy argument. The two-argument form
     * above lets the caller choose it.
     */
    void checkConnections(boolean verbose);

    /**
     * This is used to retrieve connection pool information.
     * 
     * @return current connection pool information 
     */
    WebtConnectionPoolInfo getConnectionPoolInfo();

    /**
     * Declares no checked exception, unlike getConnection and peekConnection. A failure while an
     * implementation tears down the pool cannot be reported to the caller as a WebtException.
     */
    void destroy();
}
