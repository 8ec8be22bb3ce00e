/*
 * Holds the settings of one connection group (main and backup server, security, timeouts, event
 * and XA options) and builds connections from them. createXAConnection always builds an XA
 * connection, while createManagedConnection and createManagedConnectionToMainBackup choose XA or
 * plain by supportXA; each instance is configured through setupConnection and only then connected.
 * pingMain and pingBackup test reachability with a bare socket. getReference exports every setting
 * as positional string addresses that WebtXADataSourceFactory reads back by the same indices, and
 * an inner factory attached to each connection builds plain or event wrappers, reading the event
 * settings from this object when it is called.
 */
package tmax.webt.jeus;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import tmax.webt.WebtConnection;
import tmax.webt.WebtEventConnection;
import tmax.webt.WebtEventHandler;
import tmax.webt.WebtException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtInnerConnection;
import tmax.webt.util.WebtConnectionID;

public class WebtXADataSource implements Referenceable, Serializable {
	private String	groupname;

	// connection information
	public String	mainAddr;
	public int		mainPort;
	public String	backupAddr;
	public int		backupPort;
	public int		type;
	public boolean	encryption;
	public boolean	check;

	// authentication information
	public String	userName;
	public String	userPasswd;
	public String	domainName;
	public String	domainPasswd;

	// timeout information
	public int		tpTimeout			= -1;
	public int		txTimeout			= -1;
	public int		txBlockTimeout		= 0;
	/**
	 * connectTimeout goes to every connection constructor; checkAliveTimeout bounds pingMain and
	 * is also handed to each connection.
	 */
	private int		connectTimeout		= -1;
	private int		checkAliveTimeout	= -1;

	// event information
	public boolean	enableEvent;
	public int		eventFlag;
	public boolean	singleThread;
	public String	handlerName;

	// XA information
	public boolean	supportXA;

	public WebtXADataSource(String groupname) {
		this.groupname = groupname;
	}

	public WebtXADataSource(String groupname, String hostname, int port,
			String backupAddr, int backupPort) {
		this.groupname = groupname;
		setHostAddress(hostname, port, backupAddr, backupPort);
	}

	public void setSupportXA(boolean supportXA) {
		this.supportXA = supportXA;
	}

	public void setHostAddress(String hostname, int port, String backupAddr,
			int backupPort) {
		this.mainAddr = hostname;
		this.mainPort = port;
		this.backupAddr = backupAddr;
		this.backupPort = backupPort;
	}

	public void setSecurityInformation(boolean encryption, String userName,
			String userPasswd, String domainName, String domainPasswd) {
		this.userName = userName;
		this.userPasswd = userPasswd;
		this.domainName = domainName;
		this.domainPasswd = domainPasswd;
		this.encryption = encryption;
	}

	public void setSecurityInformation(String userName, String userPasswd,
			String domainName, String domainPasswd) {
		setSecurityInformation(false, userName, userPasswd, domainName,
				domainPasswd);
	}

	public void setTimeoutInformation(int connTimeout, int tpTimeout,
			int txTimeout, int txBlockTimeout, int checkAliveTimeout) {
		this.connectTimeout = connTimeout;
		this.tpTimeout = tpTimeout;
		this.txTimeout = txTimeout;
		this.txBlockTimeout = txBlockTimeout;
		this.checkAliveTimeout = checkAliveTimeout;
	}

	public void setSingleThread(boolean singleThread) {
		this.singleThread = singleThread;
	}

	public void setEventInformation(boolean enableEvent, int flag,
			String handler) {
		this.enableEvent = enableEvent;
		this.eventFlag = flag;
		this.handlerName = handler;
	}

	public void setCheckConnection(boolean check) {
		this.check = check;
	}

	/**
	 * Stores the numeric index that WebtHeader gives for the name; toString turns it back into
	 * text, and getReference exports the number.
	 */
	public void setHeaderType(String type) {
		this.type = WebtHeader.getHeaderTypeIndex(type);
	}

	public void setHeaderType(int type) {
		this.type = type;
	}

	public boolean pingMain() {
		// With the default checkAliveTimeout of -1, or any value up to 0, the probe connects
		// without a timeout.
		return checkAddress(this.mainAddr, this.mainPort, checkAliveTimeout);
	}

	public boolean pingBackup() {
		// Returns false without probing when no backup address is set or the port is negative;
		// unlike pingMain, this probe has no timeout.
		if (this.backupAddr != null && this.backupPort >= 0) {
			return checkAddress(this.backupAddr, this.backupPort);
		}

		return false;
	}

	public WebtXAConnection createXAConnection(WebtConnectionID connectionID)
			throws WebtException {
		WebtXAConnection connection = createXAConnectionInstance(connectionID);

		// The connection is only connected after it has been fully configured, so the connect runs
		// with every setting already applied.
		connection.connect();

		return connection;
	}

	public WebtXAConnection createXAConnection(WebtConnectionID connectionID,
			long timeout) throws WebtException {
		WebtXAConnection connection = createXAConnectionInstance(connectionID);

		// Same as above, but passes the caller's timeout to connect instead of using the
		// configured one.
		connection.connect(timeout);

		return connection;
	}

	public WebtManagedConnection createManagedConnection(
			WebtConnectionID connectionID) throws WebtException {
		// supportXA picks the class: an XA connection when true, a plain inner connection
		// otherwise; both get identical configuration.
		WebtManagedConnection connection = supportXA ? createXAConnectionInstance(connectionID)
				: createConnectionInstance(connectionID);

		connection.connect();

		return connection;
	}

	public WebtManagedConnection createManagedConnection(
			WebtConnectionID connectionID, long timeout) throws WebtException {
		WebtManagedConnection connection = supportXA ? createXAConnectionInstance(connectionID)
				: createConnectionInstance(connectionID);

		connection.connect(timeout);

		return connection;
	}

	public WebtManagedConnection createManagedConnectionToMainBackup(
			WebtConnectionID	connectionID, boolean isMain)
			throws WebtException {
		WebtManagedConnection connection = supportXA ? createXAConnectionInstance(connectionID)
				: createConnectionInstance(connectionID);

		// Unlike createManagedConnection, the caller's isMain flag is passed to the connection
		// along with the connect request.
		connection.connectToMainBackup(isMain);

		return connection;
	}

	private WebtManagedConnection createConnectionInstance(
			WebtConnectionID connectionID) {
		WebtInnerConnection connection = new WebtInnerConnection(
				connectionID, this.mainAddr, this.mainPort, this.backupAddr,
				this.backupPort, connectTimeout);

		// The settings are applied first, then singleThread, and the caller connects only after
		// this returns.
		setupConnection(connection);
		connection.setSingleThread(singleThread);

		return connection;
	}

	private WebtXAConnection createXAConnectionInstance(
			WebtConnectionID connectionID) {
		WebtXAConnection connection = new WebtXAConnection(
				connectionID, this.mainAddr, this.mainPort, this.backupAddr,
				this.backupPort, connectTimeout);

		setupConnection(connection);
		connection.setSingleThread(singleThread);

		return connection;
	}

	private void setupConnection(WebtInnerConnection connection) {
		connection.setSecurityInformation(encryption, userName, userPasswd,
				domainName, domainPasswd);
		// tpTimeout is applied as the block timeout and txBlockTimeout as the transaction block
		// timeout.
		connection.setTxBlocktimeout(txBlockTimeout);
		connection.setBlockTimeout(tpTimeout);
		connection.setTxtimeout(txTimeout);
		connection.setCheckAliveTimeout(checkAliveTimeout);
		connection.setCheckConnection(check);
		connection.setSupportXA(supportXA);
		connection.setMagicType(type);

		// Each connection gets its own factory bound to it. As an inner class, the factory reads
		// singleThread, handlerName and eventFlag from this data source when its methods run, so
		// later setter calls also affect connections made earlier.
		WebtConnectionFactory factory = new WebtConnectionFactory(connection);
		connection.setConnectionFactory(factory);
	}

	private boolean checkAddress(String address, int port) {
		return (checkAddress(address, port, 0));
	}

	// reachability test: opens and closes a plain socket to the given address
	private boolean checkAddress(String address, int port, int checkAliveTimeout) {
		Socket s = new Socket();

		try {
			InetSocketAddress iadr = new InetSocketAddress(address, port);
			// A positive timeout bounds the connect; otherwise connect blocks until it succeeds or
			// fails. A port outside 0 to 65535 makes InetSocketAddress throw
			// IllegalArgumentException, which is not caught here.
			if (checkAliveTimeout > 0) s.connect(iadr, checkAliveTimeout);
			else s.connect(iadr);
		} catch (SocketTimeoutException te) {
			try {s.close();} catch (IOException e) {}
			return false;
		} catch (IOException e) {
			try {s.close();} catch (IOException e1) {}
			return false;
		} finally {
			// The finally block also closes the socket after a successful connect, so every probe
			// releases it; true is returned only when connect completed.
			try {s.close();} catch (IOException e) {}
		}

		return true;
	}

	public WebtConnection getConnection(WebtManagedConnection incon) {
		// With events enabled the caller gets the event wrapper from the managed connection,
		// otherwise the plain one.
		return enableEvent ? incon.getEventConnection() : incon.getConnection();
	}

	public Reference getReference() {
		// Positions 0 to 21 are a contract with WebtXADataSourceFactory, which reads each value by
		// index rather than by its type name, so moving or inserting an entry must be matched
		// there. Numbers are stored as decimal text and booleans as "true" or "false".
		Reference ref = new Reference(WebtXADataSource.class.getName(), WebtXADataSourceFactory.class.getName(), null);

		ref.add(0, new StringRefAddr("groupname", groupname));
		ref.add(1, new StringRefAddr("hostname", mainAddr));
		ref.add(2, new StringRefAddr("port", Integer.toString(mainPort)));
		ref.add(3, new StringRefAddr("backupname", backupAddr));
		ref.add(4, new StringRefAddr("backupport", Integer.toString(backupPort)));
		ref.add(5, new StringRefAddr("username", userName));
		ref.add(6, new StringRefAddr("userpasswd", userPasswd));
		ref.add(7, new StringRefAddr("domainname", domainName));
		ref.add(8, new StringRefAddr("domainpasswd", domainPasswd));
		ref.add(9, new StringRefAddr("tptimeout", Integer.toString(tpTimeout)));
		ref.add(10, new StringRefAddr("txtimeout", Integer.toString(txTimeout)));
		ref.add(11, new StringRefAddr("txblocktimeout", Integer.toString(txBlockTimeout)));
		ref.add(12, new StringRefAddr("enableevent", new Boolean(enableEvent).toString()));
		ref.add(13, new StringRefAddr("eventflag", Integer.toString(eventFlag)));
		ref.add(14, new StringRefAddr("eventhandler", handlerName));
		ref.add(15, new StringRefAddr("isxa", new Boolean(supportXA).toString()));
		ref.add(16, new StringRefAddr("connecttimeout", Integer.toString(connectTimeout)));
		ref.add(17, new StringRefAddr("headertype", Integer.toString(type)));
		ref.add(18, new StringRefAddr("encryption", new Boolean(encryption).toString()));
		ref.add(19, new StringRefAddr("check", new Boolean(check).toString()));
		ref.add(20, new StringRefAddr("checkalivetimeout", Integer.toString(checkAliveTimeout)));
		ref.add(21, new StringRefAddr("singlethread", new Boolean(singleThread).toString()));

		return ref;
	}

	public String getMainAddress() {
		return mainAddr + ":" + mainPort;
	}
	public String getBackupAddress() {
		return (backupAddr == null) ? null : backupAddr + ":" + backupPort;
	}
	public String getUserName() {
		return userName;
	}
	public String getUserPassword() {
		return userPasswd;
	}
	public String getDomainName() {
		return domainName;
	}
	public String getDomainPassword() {
		return domainPasswd;
	}
	public int getTpTimeout() {
		return tpTimeout;
	}
	public int getTxTimeout() {
		return txTimeout;
	}
	public int getTxBlockTimeout() {
		return txBlockTimeout;
	}
	public int getConnectTimeout() {
		return connectTimeout;
	}
	public int getCheckAliveTimeout() {
		return checkAliveTimeout;
	}
	public int getEventFlag() {
		return eventFlag;
	}
	public String getHandlerName() {
		return handlerName;
	}
	public boolean isSupportXA() {
		return supportXA;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(1024);

		buf.append("\n --- connection group name [").append(groupname).append("] --- ");

		// Event details appear only when events are enabled; the group type is always printed as
		// shared.
		if (enableEvent == true) {
			buf.append("\n\tenable event               : ").append(enableEvent);
			// For example, eventFlag 10 prints "broadcast, sendtocli".
			buf.append("\n\tenable service type        : ").append(getEventFlag(eventFlag));
			buf.append("\n\tsingle thread              : ").append(singleThread);
			buf.append("\n\tevent handler class name   : ").append(handlerName);
		}

		buf.append("\n\tconnection group type      : ").append("shared");
		buf.append("\n\ttmax header type           : ").append(WebtHeader.getHeaderTypeString(this.type));
		buf.append("\n\ttmax server address        : ").append(this.mainAddr);
		buf.append("\n\ttmax server port           : ").append(this.mainPort);
		buf.append("\n\ttmax backup server address : ").append(this.backupAddr);
		buf.append("\n\ttmax backup server port    : ").append(this.backupPort);
		buf.append("\n\tXA transaction support     : ").append(supportXA);
		buf.append("\n\tSSL encryption             : ").append(this.encryption);
		buf.append("\n\tsecurity user name         : ").append(this.userName);
		buf.append("\n\tsecurity user passward     : ").append(this.userPasswd);
		buf.append("\n\tsecurity domain name       : ").append(this.domainName);
		buf.append("\n\tsecurity domain passward   : ").append(this.domainPasswd);
		buf.append("\n\tservice timeout            : ").append(this.tpTimeout);
		buf.append("\n\ttransaction timeout        : ").append(this.txTimeout);
		buf.append("\n\ttransaction block timeout  : ").append(this.txBlockTimeout);
		buf.append("\n\tcheck alive timeout        : ").append(this.checkAliveTimeout);

		return buf.toString();
	}

	private class WebtConnectionFactory implements
			tmax.webt.WebtConnectionFactory {
		private final WebtInnerConnection	pcon;

		private WebtConnectionFactory(WebtInnerConnection pcon) {
			this.pcon = pcon;
		}

		public WebtConnection getConnection() {
			return (new WebtConnectionWrapper(pcon));
		}

		public WebtEventConnection getEventConnection() throws WebtException {
			WebtEventConnectionWrapper eventconnection = new WebtEventConnectionWrapper(pcon);

			// The condition reduces to: not single-threaded, or a handler name is set. In
			// multi-thread mode a handler is loaded even when no name is set; Class.forName then
			// fails, and the error surfaces as a WebtException.
			if (singleThread == false || (singleThread && handlerName != null)) {
				WebtEventHandler handler = getEventHandler();
				eventconnection.setEventHandler(handler);
			}

			// The mask is applied whether or not a handler was set.
			eventconnection.setEventMask(eventFlag);

			return eventconnection;
		}

		private WebtEventHandler getEventHandler() {
			try {
				java.lang.Class ecls = Class.forName(handlerName);
				// newInstance needs a public no-argument constructor, and the loaded class must
				// implement WebtEventHandler or the cast fails.
				return (WebtEventHandler) ecls.newInstance();
			} catch (Exception e) {
				// Any failure to load, instantiate or cast becomes a WebtException carrying the
				// cause's message; getEventHandler declares no throws clause, so WebtException is
				// unchecked.
				throw new WebtException(e.getMessage());
			}
		}
	}

	public boolean getEncryption() {
		return encryption;
	}

	public boolean getCheck() {
		return check;
	}

	public boolean getEnableEvent() {
		return enableEvent;
	}

	public int getHeaderType() {
		return type;
	}

	/**
	 * Only the low 7 bits count. 127 gives "all". Otherwise bits 2, 8, 4 and 16 are listed,
	 * separated by commas, so 28 gives "sendtocli, notify, acall" and 6 gives "broadcast, notify".
	 * 0, or only bits 1, 32 or 64, gives "none".
	 */
	public String getEventFlag(int eventFlag) {
		String result = "";

		// Masking with 0x7F first means higher bits are ignored, so 255 also yields "all".
		if (127 == (eventFlag & 0x7F)) {
			return "all";
		}
		if (2 == (eventFlag & 2)) {
			result = "broadcast";
		}
		if (8 == (eventFlag & 8))
			result = result + (result.length() == 0 ? "" : ", ") + "sendtocli";
		if (4 == (eventFlag & 4))
			result = result + (result.length() == 0 ? "" : ", ") + "notify";
		if (16 == (eventFlag & 0x10))
			result = result + (result.length() == 0 ? "" : ", ") + "acall";

		// result still holds the initial literal only when no label was appended, so this
		// reference test matches exactly the case where none of the four bits is set.
		if (result == "")
			result = "none";
		return result;
	}
}
