package tmax.webt;

import com.renmeno.hms.HMSMessageLister;

import javax.jms.JMSException;

import tmax.webt.io.WebtBufferImpl;
import tmax.webt.io.WebtInnerConnection;
import tmax.webt.io.queue.DialogueQueue;
import tmax.webt.te.TEDialogue;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtProperties;

/**
 * Application uses object of this class to establish network connection to the server and to
 * send(receive) data to(from) the server.<br>
 * This class provides different constructors to create an instance of itself.
 * Each instance holds its own inner connection.
 *
 * A WebtConnection object may be associated with a {@link WebtTransaction} object for transaction support.
 *
 * The inner connection is released by WebtConnection.close() method.
 */
public class WebtConnection implements TmaxService {

    /**
     * caculateTimeout returns the same two values, 0 and -1, for its special cases.
     */
    public static final int BLOCK_TIMEOUT = 0;
    public static final int NOBLOCK_TIMEOUT = -1;

    /**
     * a structure to hold network connection reference between server and client
     */
    protected WebtInnerConnection connection;

    /**
     * a structure to hold transactions associated with this connection handle.
     */
    protected WebtTransaction transaction;

    /**
     * a buffer to hold timeout value related only to the transaction.
     */
    protected int userTXtimeout = -1;
    /**
     * a buffer to hold block timeout value related only to the transaction.
     */
    protected int userTxBlockTimeout = -1;

    static {
        // Runs once when the class is loaded, before any constructor. The instance is dropped at
        // once, so only what its constructor does matters. The tpacall defaults read later are
        // static fields of WebtProperties.
        new WebtProperties();
    }

    /**
     * Creates a connection object using a given connection.
     *
     * @param connection connection including already connected connection to a server.
     */
    public WebtConnection(WebtInnerConnection connection) {
        // Wraps the inner connection as given, without connecting it or setting timeouts. close()
        // later passes it to connectionClosed and drops the reference.
        this.connection = connection;
    }

    /**
     * Creates a connection object using a given server address and a port.
     * The constructor initializes connection related information and immediately connect to the server.
     *
     * @param hostAddr the server IP address
     * @param hostPort the server port number
     * @throws WebtIOException when IO error occurs.
     * See {@link WebtIOException} for detail error code.
     * @throws WebtServiceException when an error occurs in Listener or client configuration information.
     * See {@link WebtServiceException} for detail error code.
     */
    public WebtConnection(String hostAddr, int hostPort)
            throws WebtIOException, WebtServiceException {
        // Uses connection timeout 0 and no backup host, and connects before the constructor
        // returns, so a connect failure surfaces as an exception from new.
        init(hostAddr, hostPort, null, 0, 0, true, false);
    }

    /**
     * Creates a connection object using a given server address and a port
     * and immediately connects to the server with the given connection timeout.
     *
     * @param hostAddr the server IP address
     * @param hostPort port number of the listener
     * @param conntimeout connection timeout
     * @throws WebtIOException when IO error occurs.
     * See {@link WebtIOException} for detail error code.
     * @throws WebtServiceException when an error occurs in Listener or client configuration information.
     * See {@link WebtServiceException} for detail error code.
     */
    public WebtConnection(String hostAddr, int hostPort, int conntimeout) throws WebtIOException, WebtServiceException {
        init(hostAddr, hostPort, null, 0, conntimeout, true, false);
    }

    /** If isMsec is true, the time base is millisecond.
    */
    public WebtConnection(String hostAddr, int hostPort, int conntimeout, boolean isMsec) 
            throws WebtIOException, WebtServiceException {
        // Only the constructors that take isMsec pass true. Every other path passes false, so
        // their connection timeout is not taken as milliseconds.
        init(hostAddr, hostPort, null, 0, conntimeout, true, isMsec);
    }

    /**
     * Constructor with user specified parameter for immediate connection establish.
     *
     * @param hostAddr
     * @param hostPort
     * @param doConnect whether to establish connection at the constructor or not
     * @throws WebtIOException when IO error occurs.
     * See {@link WebtIOException} for detail error code.
     * @throws WebtServiceException when an error occurs in Listener or client configuration information.
     * See {@link WebtServiceException} for detail error code.
     */
    public WebtConnection(String hostAddr, int hostPort, boolean doConnect)
            throws WebtIOException, WebtServiceException {
        // With doConnect false, the inner connection is built but connect() is not called here.
        init(hostAddr, hostPort, null, 0, 0, doConnect, false);
    }

    /**
     *
     * @param hostAddr
     * @param hostPort
     * @param doConnect
     * @param conntimeout connection timeout used when doConnect is true
     * @throws WebtIOException when IO error occurs.
     * See {@link WebtIOException} for detail error code.
     * @throws WebtServiceException when an error occurs in Listener or client configuration information.
     * See {@link WebtServiceException} for detail error code.
     */
    public WebtConnection(String hostAddr, int hostPort, boolean doConnect, int conntimeout)
            throws WebtIOException, WebtServiceException {
        init(hostAddr, hostPort, null, 0, conntimeout, doConnect, false);
    }

    /**
     *
     * @param hostAddr
     * @param hostPort
     * @param doConnect
     * @param conntimeout
     * @param blocktimeout
     * @throws WebtIOException when IO error occurs.
     * See {@link WebtIOException} for detail error code.
     * @throws WebtServiceException when an error occurs in Listener or client configuration information.
     * See {@link WebtServiceException} for detail error code.
     */
    public WebtConnection(String hostAddr, int hostPort, boolean doConnect, int conntimeout, int blocktimeout)
            throws WebtIOException, WebtServiceException {
        init(hostAddr, hostPort, null, 0, conntimeout, doConnect, false, blocktimeout);
    }

    /**
     * Constructor with Back-Up service address and port.
     *
     * @param hostAddr
     * @param hostPort
     * @param backupAddr
     * @param backupPort
     * @throws WebtIOException when IO error occurs.
     * See {@link WebtIOException} for detail error code.
     * @throws WebtServiceException when an error occurs in Listener or client configuration information.
     * See {@link WebtServiceException} for detail error code.
     */
    public WebtConnection(String hostAddr, int hostPort, String backupAddr, int backupPort)
            throws WebtIOException, WebtServiceException {
        init(hostAddr, hostPort, backupAddr, backupPort, 0, true, false);
    }

    /**
     *
     * @param hostAddr
     * @param hostPort
     * @param backupAddr
     * @param backupPort
     * @param doConnect whether to establish connection at the constructor or not
     * @param conntimeout connection timeout used when doConnect is true
     * @throws WebtIOException when IO error occurs.
     * See {@link WebtIOException} for detail error code.
     * @throws WebtServiceException when an error occurs in Listener or client configuration information.
     * See {@link WebtServiceException} for detail error code.
     */
    public WebtConnection(String hostAddr, int hostPort, String backupAddr, int backupPort,
            boolean doConnect, int conntimeout) throws WebtIOException, WebtServiceException {
        init(hostAddr, hostPort, backupAddr, backupPort, conntimeout, doConnect, false);
    }

    /** 
    * @param hostAddr
    * @param hostPort
    * @param backupAddr
    * @param backupPort
    * @param doConnect
    * @param conntimeout
    * @param isMsec if it's true, connection timeout value in millisecond.
    */
    public WebtConnection(String hostAddr, int hostPort, String backupAddr, int backupPort,
            boolean doConnect, int conntimeout, boolean isMsec) throws WebtIOException, WebtServiceException {
        init(hostAddr, hostPort, backupAddr, backupPort, conntimeout, doConnect, isMsec);
    }

    /**
     * Constructor with username and user domain name, password.
     *
     * @param hostAddr
     * @param hostPort
     * @param username
     * @param userpwd
     * @param domainname
     * @param domainpwd
     * @throws WebtIOException when IO error occurs.
     * See {@link WebtIOException} for detail error code.
     * @throws WebtServiceException when an error occurs in Listener or client configuration information.
     * See {@link WebtServiceException} for detail error code.
     */
    public WebtConnection(String hostAddr, int hostPort,
            String username, String userpwd, String domainname, String domainpwd)
            throws WebtIOException, WebtServiceException {
        init(hostAddr, hostPort, null, 0, 0, true, username, userpwd, domainname, domainpwd);
    }

    /**
     * Every constructor except the wrapping one goes through an init overload. The inner
     * connection is always created, and connected only when doConnect is true.
     */
    private void init(String hostAddr, int hostPort, String backupAddr, int backupPort,
            int connection_timeout, boolean doConnect, boolean isMsec) throws WebtIOException, WebtServiceException {
        connection = new WebtInnerConnection(hostAddr, hostPort,
                backupAddr, backupPort, connection_timeout, isMsec);

        if (doConnect) {
            connection.connect();
        }
    }

    private void init(String hostAddr, int hostPort, String backupAddr, int backupPort,
            int connection_timeout, boolean doConnect, boolean isMsec, int block_timeout) throws WebtIOException, WebtServiceException {
        connection = new WebtInnerConnection(hostAddr, hostPort,
                backupAddr, backupPort, connection_timeout, isMsec);

        // The block timeout is set before connect(), so it is already in place when connect()
        // runs.
        connection.setBlockTimeout(block_timeout);

        if (doConnect) {
            connection.connect();
        }
    }

    private void init(String hostAddr, int hostPort, String backupAddr, int backupPort,
            int connection_timeout, boolean doConnect,
            String username, String userpwd,
            String domainname, String domainpwd) throws WebtIOException, WebtServiceException {
        // This overload passes no isMsec flag, so its connection timeout (always 0 from its only
        // caller) uses the five-argument constructor's unit.
        connection = new WebtInnerConnection(hostAddr, hostPort, backupAddr, backupPort, connection_timeout);
        // Credentials are attached before connect(), so they are present when the connection is
        // opened.
        connection.setSecurityInformation(username, userpwd, domainname, domainpwd);
        if (doConnect) {
            connection.connect();
        }
    }

    public String getGroupName() {
        // Like the other getters, this fails with IllegalStateException once close() has run.
        return getConnection().getGroupName();
    }
    
    public String getConnectionId() {
        return getConnection().getConnectionID().value();
    }
    /**
    * Connect to the server using the connection timeout previously set.
    *
    * @throws WebtIOException when IO error occurs.
    * See {@link WebtIOException} for detail error code.
    * @throws WebtServiceException when an error occurs in Listener or client configuration information.
    * See {@link WebtServiceException} for detail error code.
    */
    public void connect() throws WebtIOException, WebtServiceException {
        getConnection().connect();
    }

    /**
     * Sets the timeout value for receiving the Webt request or service.
     *
     * @param sec time value in second unit.
     */
    public void setTPtimeout(int sec) {
        // Same effect as setBlockTimeout.
        setBlockTimeout(sec);
    }

    /**
     * Sets the timeout value for receiving the Webt request or service.
     *
     * @param sec time value in second unit.
     */
    public void setBlockTimeout(int sec) {
        connection.setBlockTimeout(sec);
    }

    

    /**
     * Returns the connection's default timeout for receiving the Webt requests or services.
     *
     * @return the timeout value for receiving the Webt requests or services
     */
    public int getTPtimeout() {
        WebtInnerConnection con = getConnection();
        // The value is in seconds. caculateTimeout and tpqstat multiply it by 1000 for
        // milliseconds, so 30 becomes 30000.
        return con.getDefaultTimeout();
    }

    /**
     * Sets the transaction timeout.
     *
     * @param txTimeout time value in second unit. A negative value uses the connection's default.
     */
    public void setTxtimeout(int txTimeout) {
        // Stored on this handle only. Any negative value, including the initial -1, makes
        // getTxTimeout fall back to the connection default.
        userTXtimeout = txTimeout;
    }

    /**
     * Returns the transaction timeout. Returns the connection's transaction timeout if it is not set.
     *
     * @return transaction timeout value
     */
    public int getTxTimeout() {
        WebtInnerConnection con = getConnection();
        // With userTXtimeout -1, the connection default is returned. With 0, which is not
        // negative, 0 is returned as it is.
        return (userTXtimeout < 0) ? con.getDefaultTXtimeout() : userTXtimeout;
    }

    /**
     * Sets the timeout value for receiving any responses from a service while a transaction is valid.
     *
     * @param txBlockTimeout time value in second unit. A negative value uses the connection's default.
     */
    public void setTxBlocktimeout(int txBlockTimeout) {
        userTxBlockTimeout = txBlockTimeout;
    }

    /**
     * Returns the timeout value for receiving any responses from a service when a transaction is valid.
     *
     * @return timeout value for TXBlocktimeout
     */
    public int getTxBlocktimeout() {
        WebtInnerConnection con = getConnection();
        // Same fallback rule as getTxTimeout. While a transaction is started, caculateTimeout
        // multiplies this value by 1000.
        return (userTxBlockTimeout < 0) ? con.getDefaultTXBlocktimeout() : userTxBlockTimeout;
    }

    /**
     * Returns the primary server address of the current connection.
     *
     * @return the primary host IP address
     */
    public String getAddress() {
        return getConnection().getAddress();
    }

    /**
     * Returns the primary server port number of the current connection.
     *
     * @return the primary host port number
     */
    public int getPort() {
        return getConnection().getPort();
    }

    /**
     * Returns the back-up server address of the current connection.
     *
     * @return the back-up host IP address
     */
    public String getBackupAddress() {
        return getConnection().getBackupAddress();
    }

    /**
     * Returns the back-up server port number of the current connection.
     *
     * @return the port number of back-up host 
     */
    public int getBackupPort() {
        return getConnection().getBackupPort();
    }

    /**
     * Returns the actually connected server address of the current connection.
     *
     * @return the connected host IP address
     */
    public String getCurrentHostAddress() {
        return getConnection().getCurrentAddress();
    }

    /**
     * Returns the actually connected server port number of the current connection.
     *
     * @return the connected host port number
     */
    public int getCurrentHostPortNo() {
        return getConnection().getCurrentPort();
    }

    /**
     * Returns the user name for this connection.
     *
     * @return the user name for this connection
     */
    public String getUserName() {
        return getConnection().getUserName();
    }

    /**
     * Returns the user domain name for this connection.
     *
     * @return the user domain name for this connection
     */
    public String getDomainName() {
        return getConnection().getDomainName();
    }

    /**
     * Rolls back a started local transaction and releases the inner connection.
     * The handle becomes invalid afterwards, even if closing throws an exception.
     * 
     * @return true if this method is executed successfully.
     * @throws WebtException when internal communication error occurs.
     * See {@link WebtException} for an error dump and detailed error code.
     */
    public synchronized boolean close() throws WebtException {

        // The rollback runs first, while the connection is still set, so the transaction can still
        // use it. A rollback failure is swallowed and does not stop the close.
        clearLocalTransaction();

        try {
            // On a second close() this throws IllegalStateException, because connection is already
            // null.
            getConnection().connectionClosed(this);
        } finally {
            // Cleared in finally, so the handle becomes invalid even if connectionClosed throws.
            // isValidHandle then returns false.
            connection = null;
        }

        // Only reached when nothing threw, so a normal return is always true.
        return true;
    }

    /**
     * Rolls back only a started transaction. Any WebtException from the rollback is ignored, and
     * the reference is dropped in every case.
     */
    private void clearLocalTransaction() {
        try {
            if (transaction != null && transaction.isTransactionStarted()) {
                transaction.rollback();
            }
        } catch (WebtException e) { } finally {
            transaction = null;
        }
    }

    /**
     * Returns whether the connection is valid or not.
     *
     * @return if the connection has not been closed, return true. Otherwise, false.
     */
    public synchronized boolean isValidHandle() {
        // Synchronized on the same monitor as close(), so it waits for a running close() to
        // finish.
        return (connection != null);
    }

    /**
     * Get the handle to the transaction associated with this connection.
     *
     * @return transaction object associated with this.
     */
    public WebtTransaction getTransaction() {
        // May be null. close() always resets it to null.
        return transaction;
    }

    /**
     * Checks whether the connection is alive or not.
     *
     * @return If current physical connection is alive, return true. Otherwise, false.
     */
    public boolean isAlive() {
        try {

            // Passes false here, while checkConnection passes true. A closed handle reports false
            // instead of throwing.
            return getConnection().checkAvailable(false);
        } catch (IllegalStateException ise) {
            return false;
        }
    }

    /**
     * Checks whether the connection is alive or not.
     *
     * @param timeout not used
     * @return If current physical connection is alive, return true. Otherwise, false.
     */
    public boolean checkConnection(int timeout) {
        try {
            // The timeout argument is never read. A closed handle returns false.
            return getConnection().checkAvailable(true);
        } catch (IllegalStateException ise) {
            return false;
        }
    }

    void setTransaction(WebtTransaction transaction) {
        // Package-private, so only code in tmax.webt can attach or detach a transaction. Every
        // service call reads it to choose transaction flags and the timeout.
        this.transaction = transaction;
    }

    /**
     * Get the inner connection associated with this resource.
     * 
     * @return the inner connection associated with this.
     */
    public WebtInnerConnection getConnection() {
        // Reads the field once into a local. A concurrent close() that nulls it between the check
        // and the return then cannot make this method return null.
        WebtInnerConnection copy = connection;
        if (copy == null) {
            // The message is built from this handle. Its toString shows "---" here, since
            // connection is null.
            throw new IllegalStateException(MessageUtil.getText("", 9004, this));
        }
        return copy;
    }

    // Implements TmaxService
    /**
     * It is used for synchronous method call. This can be used within or
     * outside a transaction. If TPNOTRAN is not specified then the transaction
     * will be joined if there is a valid transaction within this connection.
     *
     * @param txBuffer buffer to be used to send to the server.
     * @param svcname name of the service to be invoked.
     * @param flag available flags.
     * @return buffer received from the called service.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information.
     */
    @Override
    public WebtBufferImpl tpcall(WebtBuffer txBuffer, String svcname, int flag) throws WebtException {
        // The int form wraps the bits in a WebtAttribute and delegates, so masking and transaction
        // handling live in one place.
        WebtAttribute attribute = new WebtAttribute(flag);
        return tpcall(txBuffer, svcname, attribute);
    }

    /**
     * It is used for synchronous method call. This can be used within or
     * outside a transaction. If TPNOTRAN is not specified then the transaction
     * will be joined if there is a valid transaction within this connection.
     *
     * @param txBuffer buffer to be used to send to the server.
     * @param svcname name of the service to be invoked.
     * @param attribute available flags of {@link WebtAttribute}.
     * @return buffer received from the called service.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information.
     */
    @Override
    public WebtBufferImpl tpcall(WebtBuffer txBuffer, String svcname, WebtAttribute attribute) throws WebtException {
        // reset unused flags.
        attribute = maskNull(attribute).mask(297);

        // set transaction flags
        attribute = (transaction == null) ? attribute : transaction.maskTransactionFlag(attribute);

        // Order matters: mask first, then transaction flags, then the timeout, because
        // caculateTimeout reads the final bits.
        long timeout = caculateTimeout(attribute);

        // tpcallsvg fills the first argument with its group number. Plain tpcall always passes -1.
        return (WebtBufferImpl) getConnection().tpcall(-1, txBuffer, svcname, attribute, timeout);
    }

    /**
     * It is used for asynchronous method call. This can be used within or
     * outside a transaction. If TPNOTRAN is not specified then the transaction
     * will be joined if there is a valid transaction within this connection.
     *
     * @param txBuffer buffer to be used to send to the server.
     * @param svcname name of the service to be invoked.
     * @param flag available flags.
     * @return call descriptor for this asynchronous method call.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information.
     */
    @Override
    public int tpacall(WebtBuffer txBuffer, String svcname, int flag) throws WebtException {
        WebtAttribute attribute = new WebtAttribute(flag);
        return tpacall(txBuffer, svcname, attribute);
    }

    /**
     * It is used for asynchronous method call. This can be used within or
     * outside a transaction. If TPNOTRAN is not specified then the transaction
     * will be joined if there is a valid transaction within this connection.
     * The reply is delivered via the given {@link WebtMessageHandler} instance.
     * 
     * @param txBuffer buffer to be used to send to the server.
     * @param svcname name of the service to be invoked.
     * @param flag available flags.
     * @param handler {@link WebtMessageHandler} class receiving messages from the Webt server.
     * @return call descriptor for this asynchronous method call.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information.
     */
    @Override
    public int tpacall(WebtBuffer txBuffer, String svcname, int flag, WebtMessageHandler handler) throws WebtException {
        WebtAttribute attribute = new WebtAttribute(flag);
        return tpacall(txBuffer, svcname, attribute, handler);
    }

    /**
     * It is used for asynchronous method call. This can be used within or
     * outside a transaction. If TPNOTRAN is not specified then the transaction
     * will be joined if there is a valid transaction within this connection.
     *
     * @param txBuffer buffer to be used to send to the server.
     * @param svcname name of the service to be invoked.
     * @param attribute available flags of {@link WebtAttribute}.
     * @return call descriptor for this asynchronous method call.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information.
     */
    @Override
    public int tpacall(WebtBuffer txBuffer, String svcname, WebtAttribute attribute) throws WebtException {
        return tpacall(txBuffer, svcname, attribute, null);
    }

    /**
     * It is used for asynchronous method call. This can be used within or
     * outside a transaction. If TPNOTRAN is not specified then the transaction
     * will be joined if there is a valid transaction within this connection.
     * The reply is delivered via the given {@link WebtMessageHandler} instance.
     *
     * @param txBuffer buffer to be used to send to the server.
     * @param svcname name of the service to be invoked.
     * @param attribute available flags of {@link WebtAttribute}.
     * @param handler {@link WebtMessageHandler} class receiving messages from the Webt server.
     * @return call descriptor for this asynchronous method call.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information.
     */
    @Override
    public int tpacall(WebtBuffer txBuffer, String svcname, WebtAttribute attribute, WebtMessageHandler handler) throws WebtException {
        // reset unused flags.
        attribute = maskNull(attribute).mask(1049133);

        // set transaction flags
        attribute = (transaction == null) ? attribute : transaction.maskTransactionFlag(attribute);

        // The configured defaults go onto a duplicate, so the masked attribute can be compared
        // with the result below.
        WebtAttribute dupAttr = attribute.duplicate();

        // apply the configured tpacall default flags
        if (WebtProperties.DEFAULT_TPACALL_TPNOREPLY) {
            dupAttr.setTPNOREPLY(true);
        }

        if (WebtProperties.DEFAULT_TPACALL_TPBLOCK) {
            dupAttr.setTPBLOCK(true);
        }

        if (WebtProperties.DEFAULT_TPACALL_TPNOBLOCK) {
            dupAttr.setTPNOBLOCK(true);
        }

        if (WebtProperties.DEFAULT_TPACALL_TPNOTIME) {
            dupAttr.setTPNOTIME(true);
        }

        if (WebtProperties.DEFAULT_TPACALL_TPNOTRAN) {
            dupAttr.setTPNOTRAN(true);
        }

        // Logs only when the defaults changed some bit. The field is read directly with a null
        // check, so a closed handle skips logging and getConnection() below then throws.
        if (!attribute.equals(dupAttr) && connection != null && connection.getLogger() != null) {
            if (connection.getLogger().isLoggable(500)) {
                connection.getLogger().debug(
                        MessageUtil.getText(connection.getConnectionID(), 6111, attribute, dupAttr));
            }
        }

        // The timeout comes from dupAttr, so bits added by the defaults count toward it.
        long timeout = caculateTimeout(dupAttr);

        // spri and nth are always -1 here. The handler may be null, since the three-argument
        // overload passes null.
        return getConnection().tpacall(-1, txBuffer, svcname, -1, -1, dupAttr, timeout, handler);
    }

    /**
     * Priority overload. Unlike tpacall with a handler, it does not apply the WebtProperties
     * defaults and passes no handler.
     */
    public int tpacall(WebtBuffer txBuffer, String svcname, int spri,
            int nth, WebtAttribute attribute) throws WebtException {
        // reset unused flags.
        attribute = maskNull(attribute).mask(1049133);

        // set transaction flags
        attribute = (transaction == null) ? attribute : transaction.maskTransactionFlag(attribute);

        long timeout = caculateTimeout(attribute);

        return getConnection().tpacall(-1, txBuffer, svcname, spri, nth, attribute, timeout, null);
    }

    /**
     * Cancels the asynchronous service request with the specified call descriptor.
     * Not allowed while a transaction is started.
     *
     * @param cd the call descriptor to be canceled
     */
    @Override
    public void tpcancel(int cd) {
        if (transaction != null && transaction.isTransactionStarted()) {
            // Cancelling is rejected with code 14 while a transaction is started. Otherwise the
            // descriptor goes straight to the inner connection.
            throw new WebtServiceException(14, MessageUtil.getText(getConnectionId(), 9007));
        }

        getConnection().tpcancel(cd);
    }

    /**
     * It is used to receive the message for asynchronous invocation of service.
     *
     * @param cd call descriptor of asynchronous request call which was generated by tpacall() method.
     * @param flag available flags.
     * @return客服端从server /service获得的结果。
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information.
     */
    @Override
    public WebtBufferImpl tpgetrply(int cd, int flag) throws WebtException {
        WebtAttribute attribute = new WebtAttribute(flag);
        return tpgetrply(cd, attribute);
    }

    /**
     * It is used to receive the message for asynchronous invocation of service.
     *
     * @param cd call descriptor of asynchronous request call which was generated by tpacall() method.
     * @param attribute available flags of {@link WebtAttribute}.
     * @return 客服端从server /service获得的结果。
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information.
     */
    @Override
    public WebtBufferImpl tpgetrply(int cd, WebtAttribute attribute) throws WebtException {
        // Uses mask 417, unlike tpcall (297) and tpacall (1049133). Then come transaction flags
        // and the timeout, in the same order as tpcall.
        attribute = maskNull(attribute).mask(417);

        attribute = (transaction == null) ? attribute : transaction.maskTransactionFlag(attribute);

        long timeout = caculateTimeout(attribute);

        return (WebtBufferImpl) getConnection().tpgetrply(cd, attribute, timeout);
    }

    /**
     * Invokes a service via this connection associated with the transaction.
     * An IO error marks the transaction rollback-only.
     *
     * @param txBuffer 要发送到server的内容。
     * @param timeout timeout in millisecond.
     * @return the buffer received from the service called.
     * @throws WebtException when protocol error occurs.
     *
     */
    @Override
    public WebtBuffer txcall(WebtBuffer txBuffer, long timeout) throws WebtException {
        try {
            // The timeout is used as given, in milliseconds. caculateTimeout is not applied here.
            return getConnection().txcall(txBuffer, timeout);
        } catch (WebtIOException e) {
            // An IO failure marks any attached transaction rollback-only before the same exception
            // is rethrown. Other WebtExceptions pass through unchanged.
            if (transaction != null) {
                transaction.setRollbackOnly();
            }
            throw e;
        }
    }

    /**
     * Opens a conversation with the service.
     *
     * @param sndbuf send buffer
     * @param svcname name of the service
     * @param flag
     * @param recvNext
     */
    @Override
    public DialogueQueue tpconnect(WebtBuffer sndbuf, String svcname,
            int flag, boolean recvNext) throws WebtException {
        WebtAttribute attribute = new WebtAttribute(flag);
        return tpconnect(sndbuf, svcname, attribute, recvNext);
    }

    /**
     * Opens a conversation with the service.
     *
     * @param sndbuf send buffer
     * @param svcname name of the service
     * @param attribute
     * @param recvNext true indicates receve immediately\n
     *                 false indicates do not receive immediately\n
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information
     */
    @Override
    public DialogueQueue tpconnect(WebtBuffer sndbuf, String svcname, WebtAttribute attribute, boolean recvNext)
            throws WebtException {
        attribute = maskNull(attribute);
        // recvNext true adds bit 4096, and false adds bit 2048.
        attribute.mask(41).add(recvNext ? 4096 : 2048);

        attribute = (transaction == null) ? attribute : transaction.maskTransactionFlag(attribute);

        long timeout = caculateTimeout(attribute);

        return getConnection().tpconnect(sndbuf, svcname, attribute, timeout);
    }

    /**
     * sends a buffer to the listener via a connection handle.
     * If TPNOBLOCK is not set, then might return TPEBLOCK.
     * If TPNOTIME is not set then might return TPETIME
     *
     * @param queue dialogue queue array returned from previouse tpconnect() call
     * @param sndbuf sending data
     * @param flag available flags.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     */
    @Override
    public void tpsend(DialogueQueue queue, WebtBuffer sndbuf, int flag, boolean recvNext)
            throws WebtException {
        WebtAttribute attribute = new WebtAttribute(flag);
        tpsend(queue, sndbuf, attribute, recvNext);
    }

    /**
     * sends a buffer to the listener via a connection handle.
     * If TPNOBLOCK is not set, then might return TPEBLOCK.
     * If TPNOTIME is not set then might return TPETIME
     *
     * @param queue dialogue queue array returned from tpconnect() call
     * @param sndbuf sending data
     * @param attribute available flags of {@link WebtAttribute}.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information
     */
    @Override
    public void tpsend(DialogueQueue queue, WebtBuffer sndbuf, WebtAttribute attribute, boolean recvNext)
            throws WebtException {
        attribute = maskNull(attribute);
        // Same recvNext choice as tpconnect, after mask 33 instead of 41.
        attribute.mask(33).add(recvNext ? 4096 : 2048);

        attribute = (transaction == null) ? attribute : transaction.maskTransactionFlag(attribute);

        long timeout = caculateTimeout(attribute);

        getConnection().tpsend(queue, sndbuf, attribute, timeout);
    }

    /**
     * blocks until buffer is completely received via a connection handle.
     * If TPNOBLOCK is not set, then might return TPEBLOCK.
     * If TPNOTIME is not set then might return TPETIME.
     *
     * @param queue dialogue queue array returned from tpconnect() call
     * @param flag available flags.
     * @return received buffer
     * @throws WebtException when IO error occurred
     */
    @Override
    public WebtBufferImpl tprecv(DialogueQueue queue, int flag)
            throws WebtException {
        WebtAttribute attribute = new WebtAttribute(flag);
        return tprecv(queue, attribute);
    }

    /**
     * blocks until buffer is completely received via a connection handle.
     * If TPNOBLOCK is not set, then might return TPEBLOCK.
     * If TPNOTIME is not set then might return TPETIME.
     *
     * @param queue dialogue queue array returned from tpconnect() call
     * @param attribute available flags of {@link WebtAttribute}.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information
     */
    @Override
    public WebtBufferImpl tprecv(DialogueQueue queue, WebtAttribute attribute)
            throws WebtException {
        attribute = maskNull(attribute);
        // tprecv adds no transaction flags, unlike tpconnect and tpsend. caculateTimeout still
        // uses the transaction timing when a transaction is started.
        attribute.mask(289);

        long timeout = caculateTimeout(attribute);

        return (WebtBufferImpl) getConnection().tprecv(queue, attribute, timeout);
    }

    /**
     * Closes the conversation.
     *
     * @param queue dialogue queue array returned from previouse tpconnect() call
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information
     */
    @Override
    public void tpdiscon(DialogueQueue queue) throws WebtException {
        // Takes no attribute or timeout. The queue is passed as given.
        getConnection().tpdiscon(queue);
    }

    /**
     * puts a buffer into queue which specified by queue name.
     * @param qname queue name where buf will be saved.
     * @param svcname the service name which representing the queue message.
     * @param tx buffer to be used.
     * @param flag available flags.
     * @return queue message ID if operation successful.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information
     */
    @Override
    public int tpenq(String qname, String svcname, WebtBuffer tx, int flag)
            throws WebtException {
        WebtAttribute attribute = new WebtAttribute(flag);
        return tpenq(qname, svcname, tx, attribute);
    }

    /**
     * puts a buffer into queue which specified by queue name.
     *
     * @param qname queue name where buf will be saved.
     * @param svcname the service name which representing the queue message.
     * @param tx buffer to be used.
     * @param attribute available flags of {@link WebtAttribute}
     * @return queue message ID if there is no error.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information
     */
    @Override
    public int tpenq(String qname, String svcname, WebtBuffer tx, WebtAttribute attribute) throws WebtException {
        // Enqueue uses mask 49197. Transaction flags and the timeout follow in the same order as
        // tpcall.
        attribute = maskNull(attribute).mask(49197);

        attribute = (transaction == null) ? attribute : transaction.maskTransactionFlag(attribute);

        long timeout = caculateTimeout(attribute);

        return getConnection().tpenq(qname, svcname, tx, attribute, timeout);
    }

    /**
     * dequeues a message from the queue specified by queue name.
     *
     * @param name queue name from which a message will be got.
     * @param svcname the service name which representing the de-queue message.
     * @param flag available flags.
     * @return buffer got from the specified queue.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information
     */
    @Override
    public WebtBufferImpl tpdeq(String name, String svcname, int flag) throws WebtException {
        WebtAttribute attribute = new WebtAttribute(flag);
        return tpdeq(name, svcname, attribute);
    }

    /**
     * dequeues a message from the queue specified by queue name.
     *
     * @param qname queue name from which a message will be got.
     * @param svcname the service name which representing the de-queue message.
     * @param attribute available flags of {@link WebtAttribute}.
     * @return buffer got from the specified queue.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information
     */
    @Override
    public WebtBufferImpl tpdeq(String qname, String svcname, WebtAttribute attribute) throws WebtException {
        // reset unused flags.
        attribute = maskNull(attribute).mask(49833);

        attribute = (transaction == null) ? attribute : transaction.maskTransactionFlag(attribute);

        long timeout = caculateTimeout(attribute);

        return (WebtBufferImpl) getConnection().tpdeq(qname, svcname, attribute, timeout);
    }

    /**
     * gets the number of queue messages in the queue partition specified
     * by queue name.
     * @param qname queue name from which a message will be got.
     * @param qtype
     * @return the number of queue messages.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information
     */
    @Override
    public int tpqstat(String qname, String qtype) throws WebtException {
        // Uses the TP timeout and ignores any transaction. The 1000L makes the product long, so 60
        // seconds becomes 60000.
        return getConnection().tpqstat(qname, qtype, getTPtimeout() * 1000L);
    }

    @Override
    public int tpqsvcstat(String qname, String svcname, String qtype, int ind) throws WebtException {
        return getConnection().tpqsvcstat(qname, svcname, qtype, ind, getTPtimeout() * 1000L);
    }
    public void tpsendtospr(WebtBuffer txBuffer, WebtUnsolMessageHandler handler, WebtAttribute attribute)
            throws WebtException {
        // Only null is replaced. No mask, transaction flags or timeout are applied.
        attribute = maskNull(attribute);
        
        getConnection().tpsendtospr(txBuffer, handler, attribute);
    }


    @Override
    public void teSend(WebtBuffer sndbuf, WebtAttribute attribute) throws WebtException {
        attribute = maskNull(attribute);
        // Transaction flags are added, but no timeout is computed. The inner call takes none.
        attribute = (transaction == null) ? attribute : transaction.maskTransactionFlag(attribute);
        getConnection().teSend(sndbuf, attribute);
    }

    public WebtBuffer tpgetunsol(WebtUnsolMessageHandler handler, long timeout, WebtAttribute attribute)
    throws WebtException {
        // The caller supplies the timeout, and no transaction flags are added.
        attribute = maskNull(attribute);
        return getConnection().tpgetunsol(handler, timeout, attribute);
    }

    @Override
    public WebtBuffer teReceive(TEDialogue dpId, WebtAttribute attribute) throws WebtException {
        attribute = maskNull(attribute);
        attribute = (transaction == null) ? attribute : transaction.maskTransactionFlag(attribute);
        return getConnection().teReceive(dpId, attribute);
    }

    /**
     * It is used to get all information about service groups running the service.
     * 
     * @param svcname name of service to be checked.
     * @param flag available flags.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information
     */
    @Override
    public int[] tpgetsvglist(String svcname, int flag) throws WebtException {
        WebtAttribute attribute = new WebtAttribute(flag);
        return tpgetsvglist(svcname, attribute);
    }

    @Override
    public int[] tpgetsvglist(String svcname, WebtAttribute attribute) throws WebtException {
        // reset unused flags.
        attribute = maskNull(attribute).mask(0);

        attribute = (transaction == null) ? attribute : transaction.maskTransactionFlag(attribute);

        long timeout = caculateTimeout(attribute);

        return getConnection().tpgetsvglist(svcname, attribute, timeout);
    }

    /**
     * It is used to get all information about service groups running the service.
     * @param nodename node name to be checked.
     * @param svcname name of service to be checked.
     * @param flag available flags.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information
     */
    @Override
    public int[] tpgetsvglist(String nodename, String svcname, int flag) throws WebtException {
        WebtAttribute attribute = new WebtAttribute(flag);
        return tpgetsvglist(nodename, svcname, attribute);
    }

    @Override
    public int[] tpgetsvglist(String nodename, String svcname, WebtAttribute attribute) throws WebtException {
        // reset unused flags.
        attribute = maskNull(attribute).mask(0);

        attribute = (transaction == null) ? attribute : transaction.maskTransactionFlag(attribute);

        long timeout = caculateTimeout(attribute);

        return getConnection().tpgetsvglist(nodename, svcname, attribute, timeout);
    }

    
    /**
     * It is used for synchronous method call. This can be used within or
     * outside a transaction. If TPNOTRAN is not specified then the transaction
     * will be joined if there is a valid transaction within this connection.
     *
     * @param svgno call group number for which the service is called.
     * @param svcname name of the service to be invoked.
     * @param txBuffer buffer to be used to send to the server.
     * @param flag available flags.
     * @return the buffer received from the service called.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information
     */
    @Override
    public WebtBuffer tpcallsvg(int svgno, String svcname, WebtBuffer txBuffer, int flag)
            throws WebtException {
        WebtAttribute attribute = new WebtAttribute(flag);
        return tpcallsvg(svgno, svcname, txBuffer, attribute);
    }

    /**
     * A negative svgno adds nothing, and 0 or more adds bit 8388608. svgno is passed to tpcall
     * either way.
     */
    @Override
    public WebtBuffer tpcallsvg(int svgno, String svcname, WebtBuffer txBuffer, WebtAttribute attribute)
            throws WebtException {
        // reset unused flags.
        attribute = maskNull(attribute).mask(297).add(svgno < 0 ? 0 : 8388608);

        attribute = (transaction == null) ? attribute : transaction.maskTransactionFlag(attribute);

        long timeout = caculateTimeout(attribute);

        return getConnection().tpcall(svgno, txBuffer, svcname, attribute, timeout);
    }

    /**
     * It is used for synchronous method call. This can be used within or outside a transaction.
     * If TPNOTRAN is not specified then the transaction will be joined if there is a valid transaction of this connection.
     * 
     * @param nodename node name where the service is called.
     * @param svcname name of service to be invoked.
     * @param txBuffer buffer to be used to send to the server.
     * @param flag available flags.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information
     * @return the buffer received from the service called.
     */
    @Override
    public WebtBuffer tpcallsvg(String nodename, String svcname, WebtBuffer txBuffer, int flag)
            throws WebtException {
        WebtAttribute attribute = new WebtAttribute(flag);
        return tpcallsvg(nodename, svcname, txBuffer, attribute);
    }

    /**
     * It is used for synchronous method call. This can be used within or outside a transaction.
     * If TPNOTRAN is not specified then the transaction will be joined if there is a valid transaction of this connection.
     * 
     * @param nodename node name where the service is called.
     * @param svcname name of service to be invoked.
     * @param txBuffer buffer to be used to send to the server.
     * @param attribute available flgas of {@link WebtAttribute} object.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information
     * @return the buffer received from the service called.
     */
    @Override
    public WebtBuffer tpcallsvg(String nodename, String svcname, WebtBuffer txBuffer, WebtAttribute attribute)
            throws WebtException {
        // reset unused flags.
        attribute = maskNull(attribute).mask(297).add(8388608);

        // The node-name form always adds bit 8388608, since there is no group number to test.
        attribute = (transaction == null) ? attribute : transaction.maskTransactionFlag(attribute);

        long timeout = caculateTimeout(attribute);

        return getConnection().tpcall(nodename, txBuffer, svcname, attribute, timeout);
    }

    /**
     * It is used for asynchronous method call.
     *
     * @param svgno call group number for which the service is called.
     * @param svcname name of the service to be invoked.
     * @param buf buffer to be used to send to the server.
     * @param flag available flags.
     * @return call descriptor for this asynchronous method call.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information
     */
    @Override
    public int tpacallsvg(int svgno, String svcname, WebtBuffer buf, int flag)
            throws WebtException {
        WebtAttribute attribute = new WebtAttribute(flag);
        return tpacallsvg(svgno, svcname, buf, attribute);
    }

    /**
     * It is used for asynchronous method call. This can be used within or outside a transaction.
     * If TPNOTRAN is not specified then the transaction will be joined if there is a valid transaction of this connection.
     * 
     * @param nodename node name where the service is called.
     * @param svcname name of service to be invoked.
     * @param txBuffer buffer to be used to send to the server.
     * @param flag available flags.
     * @return call descriptor for this asynchronous method call.
     */
    @Override
    public int tpacallsvg(String nodename, String svcname, WebtBuffer txBuffer, int flag)
            throws WebtException {
        WebtAttribute attribute = new WebtAttribute(flag);
        return tpacallsvg(nodename, svcname, txBuffer, attribute);
    }

    /**
     * It is used for asynchronous method call. This can be used within or outside a transaction.
     * If TPNOTRAN is not specified then the transaction will be joined if there is a valid transaction of this connection.
     * 
     * @param nodename node name where the service is called.
     * @param svcname name of service to be invoked.
     * @param txBuffer buffer to be used to send to the server.
     * @param attribute available flags of {@link WebtAttribute} object.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information
     * @return call descriptor for this asynchronous method call.
     */
    @Override
    public int tpacallsvg(String nodename, String svcname, WebtBuffer txBuffer, WebtAttribute attribute)
            throws WebtException {
        // reset unused flags.
        attribute = maskNull(attribute).mask(1049133)
                        .add(8388608);

        // As in the synchronous node-name form, bit 8388608 is always added. The WebtProperties
        // defaults are not applied here.
        attribute = (transaction == null) ? attribute : transaction.maskTransactionFlag(attribute);

        long timeout = caculateTimeout(attribute);

        return getConnection().tpacall(nodename, txBuffer, svcname, attribute, timeout);
    }

    /**
     * It is used for asynchronous method call.
     *
     * @param svgno call group number for which the service is called.
     * @param svcname name of the service to be invoked.
     * @param txBuffer buffer to be used to send to the server.
     * @param attribute available flags of {@link WebtAttribute} object.
     * @return call descriptor for this asynchronous method call.
     * @throws WebtException when IO error occurred or a specific function produces error condition.
     * See {@link WebtException} for detail error information
     */
    @Override
    public int tpacallsvg(int svgno, String svcname, WebtBuffer txBuffer, WebtAttribute attribute)
            throws WebtException {
        // reset unused flags.
        attribute = maskNull(attribute).mask(1049133).add(svgno < 0 ? 0 : 8388608);

        // Bit 8388608 was added above only when svgno is 0 or more.
        attribute = (transaction == null) ? attribute : transaction.maskTransactionFlag(attribute);

        long timeout = caculateTimeout(attribute);

        // spri and nth are -1 and no handler is passed, as in tpacall. The WebtProperties defaults
        // are not applied.
        return getConnection().tpacall(svgno, txBuffer, svcname, -1, -1, attribute, timeout, null);
    }

    /**
     * Gets the server process list of the service.
     *
     * @param svcname name of the service.
     * @param svgno service group number.
     * @param index
     * @param attribute
     */
    public int tpgetsprlist(String svcname, int svgno, int[] index, WebtAttribute attribute) {
        // No masking, transaction flags or timeout. The attribute goes through as given, even when
        // null.
        return getConnection().tpgetsprlist(svcname, svgno, index, attribute);
    }

    /**
     * start reading thread.
     */
    @Override
    public void startReader() {
        getConnection().startReader();
    }

    /**
     * stop reader thread and make it to be inactive.
     */
    @Override
    public void stopReader() {
        getConnection().stopReader();
    }

    public Integer getTEProductId(String prodnameStr) {
        return getConnection().getTEProductId(prodnameStr);
    }

    /**
     * Returns milliseconds, checked in this order. A started transaction wins over any attribute
     * bit. Then bit 32 gives 0, then bit 1 gives -1, and otherwise it is the TP timeout times
     * 1000. With no transaction, neither bit, and a TP timeout of 30, the result is 30000.
     */
    protected long caculateTimeout(WebtAttribute attribute) {
        if (transaction != null && transaction.isTransactionStarted()) {
            // Takes the larger of the time left in the transaction and the transaction block
            // timeout in milliseconds. For example, 4000 left with a block timeout of 10 gives
            // max(4000, 10000) = 10000.
            long timeout = Math.max(transaction.getTransactionRemaining(), getTxBlocktimeout() * 1000);
            // When both are zero, the result becomes -1, the same value bit 1 gives below.
            return timeout == 0 ? -1 : timeout;        
        }

        // Checked before bit 1, so when both bits are set the result is 0.
        if (attribute.isSet(32)) {
            return 0;
        }

        if (attribute.isSet(1)) {
            return -1;
        }

        return getTPtimeout() * 1000L;
    }

    private WebtAttribute maskNull(WebtAttribute attribute) {
        // A null attribute becomes a fresh default one, so every service method can call mask and
        // isSet without a null check.
        return attribute == null ? new WebtAttribute() : attribute;
    }

    @Override
    public String toString() {
        // A closed handle prints "---" in the first bracket. The second bracket holds the low 16
        // bits of the identity hash in hex, at most four digits, so two handles can share it.
        return "WC[" + (connection == null ? "---][" : connection + "][")
                + Integer.toHexString((System.identityHashCode(this) & 0xffff)) + "]";
    }

    /**
     * Set IDL header type
     *
     * @param _headerType
     */
    public void setHeaderType(String _headerType) {
        getConnection().setHeaderType(_headerType);
    }

    /**
     * register consumer's information (consumer ID and its session ID)
     *
     * @param sessionID session ID
     * @param consumerID consumer ID
     * @throws JMSException
     */
    public void registerConsumer(int sessionID, int consumerID)
            throws JMSException {
        connection.registerConsumer(sessionID, consumerID);
    }

    /**
     * delete consumer's information used when consumer is closed.
     *
     * @param sessionID session ID
     * @param consumerID consumer ID
     */
    public void unregisterConsumer(int sessionID, int consumerID) {
        connection.unregisterConsumer(sessionID, consumerID);
    }

    /**
     * set id received from tms.
     *
     * @param target which id it is.
     * @param id integer value of the id.
     */
    public void setIDFromThri(int target, int id) {
        connection.setIDFromThri(target, id);
    }

    /**
     * set hms message lister
     *
     * @param sessionID session ID
     * @param ConsumerID consumer ID
     * @param ml hms message lister
     */
    public void setSessionML(int sessionID,
            int ConsumerID, HMSMessageLister ml) {
        connection.setSessionML(sessionID, ConsumerID, ml);
    }

    public void setConnectionID(int connectionID) {
        connection.setConnectionID(connectionID);
    }

    public WebtBuffer GQ2Request(int retryCount, String requestKey,
            WebtBuffer requestData, WebtGQ2Attribute attribute,
            int lockWaitTime, WebtGQ2Handler gqhandler) {
        // Fixed at 60*1000*1000 = 60,000,000, computed in int and well below the int limit.
        // Neither the TP timeout nor a transaction affects it.
        long timeout = 60*1000*1000;
        WebtBuffer resBuf = getConnection().GQRequest(retryCount, requestKey, requestData,
                attribute, lockWaitTime, gqhandler, timeout);

        return resBuf;
    }

    /**
     * @param singleThread The singleThread to set.
     */
    public void setSingleThread(boolean singleThread) {
        connection.setSingleThread(singleThread);
    }

	public void tpgetclid() {
		connection.tpgetclid();
	}
}
