/*
 * Manages one client connection to a server over a list of sockets, failing over from a main
 * address to an optional backup. Each request fills a header on the caller's buffer (sequence
 * number from the shared sequencer, message type, flags, service name), goes through the shared
 * WebtTransceiver, and the reply's type and error fields are checked before it is returned. Send
 * and receive loops react to down-warning and write-denied exceptions by connecting to the next
 * address and trying again. A socket connect is always followed by tpstart, which rebuilds the
 * node, queue and product tables and sets tpstarted; checkConnection tests that flag before most
 * calls. Inner handler classes run asynchronous replies, events and lock notifications either
 * inline or through execute, depending on a property.
 */
package tmax.webt.io;

import com.renmeno.hms.HMSMessageLister;
import com.renmeno.hms.WebtJmsControlBuffer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.jms.JMSException;

import tmax.common.util.logging.Journal;
import tmax.webt.NullEventHandler;
import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtConnection;
import tmax.webt.WebtDenyWriteSocketException;
import tmax.webt.WebtDialogueException;
import tmax.webt.WebtEventConnection;
import tmax.webt.WebtEventHandler;
import tmax.webt.WebtException;
import tmax.webt.WebtGQ2Attribute;
import tmax.webt.WebtGQ2Handler;
import tmax.webt.WebtIOException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.WebtMessageHandler;
import tmax.webt.WebtServiceException;
import tmax.webt.WebtServiceFailException;
import tmax.webt.WebtTXException;
import tmax.webt.WebtUnsolMessageHandler;
import tmax.webt.io.queue.DialogueQueue;
import tmax.webt.io.queue.GQ2SyncQueue;
import tmax.webt.io.queue.RQQueue;
import tmax.webt.io.queue.WebtRequest;
import tmax.webt.jeus.WebtConnectionWrapper;
import tmax.webt.jeus.WebtEventConnectionWrapper;
import tmax.webt.te.TEDialogue;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.StringUtil;
import tmax.webt.util.SynchronizedInt;
import tmax.webt.util.TmaxAddress;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtProperties;

/**
 * The active socket is the last entry in sockets. Send paths read that entry at call time, so once
 * a failover appends a new socket, later requests go to it.
 */
public class WebtInnerConnection extends WebtInnerConnectionBean
{

	/**
	 * Service name used by ping. Calls to this name do not update lastAccessTime or the request
	 * counter.
	 */
	public final static String PING_SERVICE = "dus$%@tjq";

	/**
	 * Byte width of each product name record that processTmaxInfo reads from the start reply.
	 */
	public final static int TOPEND_INFO_STRUCT_SIZE = 32;

	public final static int NODE_INFO_STRUCT_SIZE = 40;

	/**
	 * Byte width of each queue name record in the start reply.
	 */
	public final static int RQ_INFO_STRUCT_SIZE = 16;

	/**
	 * Source of per-request sequence numbers. It is assigned in each constructor after initialize
	 * runs.
	 */
	private final SynchronizedInt sequencer;

	/**
	 * Set at the end of tpstart. It is cleared by tpend and when a failover starts.
	 * checkConnection reconnects while it is false.
	 */
	private boolean tpstarted;

	private WebtTransceiver transceiver;

	/**
	 * Subscribed event names mapped to a counter value. tpstart resubscribes every name, so
	 * subscriptions survive a reconnect.
	 */
	private Map eventNameTable;

	/**
	 * Only supplies the increasing value stored per subscription in eventNameTable.
	 */
	private SynchronizedInt counter;

	/**
	 * Logical node id to its position in the last start reply. Server group numbers are filtered
	 * against this index.
	 */
	private Map nodeTable;

	/**
	 * Queue name to its position in the last start reply. This index goes into the svci cd of
	 * queue requests.
	 */
	private Map rqNameTable;

	/**
	 * Product name to its position in the last start reply. It is rebuilt on every tpstart.
	 */
	private Map topendProductNameTable;

	/**
	 * Holds bit 0x20000 of the svci flags from the last teReceive reply.
	 */
	private boolean topendConversation;

	/**
	 * Number of enqueues whose replies a later tpdeq may collect. tpdeq refuses the queued-reply
	 * path when it is zero or less.
	 */
	private int tpenqRequestCount;

	private WebtSocketList sockets;

	/**
	 * The main address is at index 0, and the backup is at index 1 only when it has a host.
	 * sockets' current index points into this list.
	 */
	private Vector tmaxAddresses;


	protected String localBindAddress;

	protected int localBindPort;

	private String xidMapperPath;

	private String xidMapperFile;

	private boolean isMakeJCA = false;

	/**
	 * Statistics returned by the getters. request and reply are bumped by the call paths; prepare,
	 * commit and rollback are bumped by txcall.
	 */
	private int request;

	private int reply;

	private int prepare;

	private int commit;

	private int rollback;

	/**
	 * Only stored and returned by this class.
	 */
	private boolean willRemove;

	/**
	 * When true, destroy closes the sockets without sending tpend first.
	 */
	private boolean withoutTpend = false;

	/**
	 * Set to 13 when a ping fails with service error 13. No code in this class resets it.
	 */
	private int pingFailReason;

	/**
	 * When true, connectTimeout is taken as milliseconds instead of seconds.
	 */
	private boolean isMsecConnTimeout = false;

	/**
	 * Maps a key to the child key returned by a mode 6 GQRequest. Mode 7 requests look it up here.
	 */
	private HashMap keyChildMap = new HashMap();

	/**
	 * Passed to the transceiver when initialize builds it; setSingleThread pushes later changes.
	 */
	private boolean singleThread = false;

	/**
	 * Uses a connect timeout in seconds, because isMsecConnTimeout keeps its default of false.
	 */
	public WebtInnerConnection(WebtConnectionID connectionID,
			String hostAddr, int hostPort, String backupAddr, int backupPort,
			int conntimeout)
		{
		super(connectionID);
		initialize(conntimeout, hostAddr, hostPort, backupAddr, backupPort);
		sequencer = new SynchronizedInt(0);
		}

	public WebtInnerConnection(String hostAddr, int hostPort,
			String backupAddr, int backupPort, int conntimeout, boolean isMsec)
		{
		// Must be set before any connect, because connect and connectToTmax read it to scale the
		// timeout.
		isMsecConnTimeout = isMsec;
		initialize(conntimeout, hostAddr, hostPort, backupAddr, backupPort);
		sequencer = new SynchronizedInt(0);
		}

	public WebtInnerConnection(String hostAddr, int hostPort,
			String backupAddr, int backupPort, int conntimeout)
		{
		this(hostAddr, hostPort, backupAddr, backupPort, conntimeout, false);
		}

	/**
	 * The transceiver shares the same socket list object as this class, so sockets added or
	 * removed here are the ones it reads and writes.
	 */
	protected void initialize(int conntimeout, String hostAddr, int hostPort,
			String backupAddr, int backupPrt)
		{
		super.initialize(conntimeout, hostAddr, hostPort, backupAddr, backupPrt);
		counter = new SynchronizedInt(0);
		eventNameTable = new Hashtable();
		sockets = new WebtSocketList();
		transceiver = new WebtTransceiver(connectionID, magic, sockets,
				singleThread);
		// The inner handlers route reader-side events and GQ2 notifications back through this
		// connection's execute.
		transceiver.setExecutableHandler(new ExecutableEventHandler());
		transceiver.setExecutableGQHandler(new ExecutableGQEventHandler());

		tmaxAddresses = new Vector();
		tmaxAddresses.add(main);
		// A backup with no host is left out, so the list has one or two entries. connectToTmax
		// divides the connect timeout by this count.
		if (backup.getHostAddress() != null)
			tmaxAddresses.add(backup);
		// Starts at the main address; connectToTmax updates the index after each successful
		// connect.
		sockets.setCurrIndex(0);
		}

	/**
	 * With the rolling-down property set, the reader is started before a wrapper is handed out. A
	 * factory, when present, supplies the wrapper. tid records the calling thread's name.
	 */
	public WebtConnection getConnection() throws WebtException
		{
		if (WebtProperties.USE_ROLLING_DOWN)
			startReader();

		WebtConnection retConnection = (factory != null) ? factory
				.getConnection() : new WebtConnectionWrapper(this);

		tid = Thread.currentThread().getName();
		return retConnection;
		}

	/**
	 * Same as getConnection, but returns an event wrapper and never starts the reader.
	 */
	public WebtEventConnection getEventConnection() throws WebtException
		{
		WebtEventConnection retConnection = (factory != null) ? factory
				.getEventConnection() : new WebtEventConnectionWrapper(this);
		tid = Thread.currentThread().getName();
		return retConnection;
		}

	public synchronized void connect() throws WebtIOException,
			WebtServiceException
		{
		// Seconds are converted to milliseconds unless the msec flag is set; for example,
		// connectTimeout 5 becomes 5000.
		int timeout = connectTimeout * 1000;
		if (isMsecConnTimeout)
			timeout = connectTimeout;
		connect(timeout);
		}

	public synchronized void connect(long timeout) throws WebtIOException,
			WebtServiceException
		{
		connectSocket(timeout);
		}

	/**
	 * Returns at once while the active socket is connected. Otherwise it tries every address from
	 * the main one, and connectToTmax works out its own per-address timeout.
	 */
	private void connectSocket(long connectTimeout) throws WebtIOException
		{
		if (sockets.getSize() > 0
				&& sockets.getLastWebtSocket().isConnected())
			{
			return;
			}

		connectToTmax(0);
		}

	/**
	 * Opens a socket to the given address and then runs the start handshake. connectToTmax reaches
	 * each address through this method.
	 */
	public synchronized void connect(TmaxAddress address, int timeout)
			throws WebtIOException, WebtServiceException
		{
		connectSocket(address, timeout);
		tpstart();
		}

	/**
	 * The socket is added to the list only after its connect succeeds, so a failed attempt leaves
	 * the list unchanged apart from the transceiver.clear call.
	 */
	private void connectSocket(TmaxAddress address, long connectTimeout)
			throws WebtIOException
		{
		try
			{
			WebtSocket socket = new WebtSocket(connectionID);
			if (localBindAddress != null)
			{
				socket.setLocalBindAddress(localBindAddress, localBindPort);
			}
			socket.connect(address, connectTimeout);
				current = address;
			transceiver.setMagic(magic);
			sockets.addWebtSocket(socket);
			// A running transceiver needs the new socket added to its selector; an inactive one
			// does not.
			if (transceiver.active())
				transceiver.registerSelector(socket);

			logger.debug(MessageUtil.getText(connectionID, 1111, socket));
			if (WebtProperties.USE_ROLLING_DOWN)
				transceiver.startReader();
			}
		catch (WebtIOException e1)
			{
			transceiver.clear();
			throw e1;
			}
		}

	/**
	 * Sends the start buffer with the user and domain credentials. It then reads server timeouts,
	 * client ids and the name tables from the reply. When encryption is set, negotiation runs
	 * first, before any start data is sent.
	 */
	public void tpstart() throws WebtIOException, WebtServiceException
		{
		if (encryption)
			transceiver.negotiate(getDefaultTimeout() * 1000);

		WebtStartBuffer startBuffer = new WebtStartBuffer(username, userpwd,
				domainname, domainpwd, 0);
		WebtBuffer rcvbuf = null;


		rcvbuf = transceiver.transceive(startBuffer,
	(long)getDefaultTimeout() * 1000);

		WebtHeader header = rcvbuf.getHeader();
		int etc2 = header.getEtc2();

		// Configured timeouts win when positive. For example, a configured 30 stays 30, while a
		// configured 0 takes the value from the reply header.
		sysTXtimeout = (sysTXtimeout <= 0 ? header.getXidSeqno() : sysTXtimeout);
		sysTPtimeout = (sysTPtimeout <= 0 ? header.getXidBqualno()
				: sysTPtimeout);
		xidNclhno = header.getXidNclhno();
		txclii = header.getTxClii();


		// client id is built from node number, handler index and client index
		nodeno = xidNclhno >> 22;
		// Keeps only the low 8 bits of xidNclhno.
		clhi = xidNclhno & 0x000000ff;
		// Example: xidNclhno 0x00C00005 gives nodeno 3 and clhi 5; with txclii 2 this gives
		// (3<<21)+(5<<14)+2 = 6291456+81920+2 = 6373378.
		myClid = (nodeno << 21) + (clhi << 14) + txclii;

		// The client id fields are already overwritten before this check. A reply type other than
		// 1001 destroys the connection and throws, using the header's etc value as the error code.
		if (header.getMessageType() != 1001)
			{
			destroy();
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 1002));
			throw new WebtServiceException(header.getEtc(), MessageUtil.getText(connectionID, 1002));
			}

		if (etc2 != 0)
			{
			String version = ((etc2 >>> 24) & 0xFF) + "."
					+ ((etc2 >>> 16) & 0xFF) + "." + ((etc2 >>> 8) & 0xFF)
					+ "." + (etc2 & 0xFF);
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 1003, version));
			}

		processTmaxInfo(rcvbuf);

		// destroyed is cleared here, so a destroyed connection becomes usable again after a
		// reconnect runs tpstart.
		tpstarted = true;
		destroyed = false;

		// Each resubscribe failure is only logged, so one bad name does not fail the whole start.
		for (Iterator it = eventNameTable.keySet().iterator(); it.hasNext();)
			{
			String name = (String) it.next();
			try
				{
				tpsubscribe(name, WebtAttribute.EMPTY_ATTRIBUTE,getDefaultTimeout()*1000);
				}
			catch (Exception e)
				{
				if (logger.isLoggable(700))
					logger.log(MessageUtil.getText(connectionID, 1004, name), e);
				}
			}
		}

		/**
		 * Parses the start reply payload. It holds three big-endian counts (nodes, queues,
		 * products), then the node records, 16-byte queue names and 32-byte product names, and
		 * optionally one more int. The tables are replaced on every call, so names from an earlier
		 * server do not linger.
		 */
		private void processTmaxInfo(WebtBuffer rcvbuf)
			throws WebtServiceException
			{
			nodeTable = new Hashtable();
			rqNameTable = new Hashtable();
			topendProductNameTable = new Hashtable();

	byte[] data = rcvbuf.getBytes();

	// An empty or missing payload leaves all three tables empty. Later name lookups then fail with
	// error 6.
	if ( ( data != null ) && ( data.length != 0 ) )
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);

			try
			{
				int nodeCount = dis.readInt();
				int rqCount = dis.readInt();
				int prodCount = dis.readInt();

				if (logger.isLoggable(700))
					{
					logger.log(MessageUtil.getText(connectionID, 1005, String.valueOf(nodeCount)));
					logger.log(MessageUtil.getText(connectionID, 1006, String.valueOf(rqCount)));
					logger.log(MessageUtil.getText(connectionID, 1007, String.valueOf(prodCount)));
					}

				for (int index = 0; index < nodeCount; index++)
					{
					WebtNodeInfo info = new WebtNodeInfo(dis);
					// The value is the record's position; a repeated lnid keeps the later
					// position.
					nodeTable.put(info.getLnid(), new Integer(index));
					if (logger.isLoggable(700))
						logger.log(MessageUtil.getText(connectionID, 1056, String.valueOf(index), info.getLnid()));
					logger.dev("node address > "+info.getAddress() +":"+info.getPort());
					logger.dev("node name > "+info.getNodeName());
					}

				for (int index = 0; index < rqCount; index++)
					{
					byte[] rqname = new byte[RQ_INFO_STRUCT_SIZE];
					dis.readFully(rqname);
					String nameStr = StringUtil.parseString(rqname);
					rqNameTable.put(nameStr, new Integer(index));
					if (logger.isLoggable(700))
						logger.log(MessageUtil.getText(connectionID, 1009, String.valueOf(index), nameStr));
					}
				// The RQ table is sized from the map, so repeated queue names count once.
				transceiver.initRQTable(rqNameTable.size());

				for (int i = 0; i < prodCount; i++)
					{
					byte[] tename = new byte[TOPEND_INFO_STRUCT_SIZE];
					dis.readFully(tename);
					String nameStr = StringUtil.parseString(tename);
					topendProductNameTable.put(nameStr, new Integer(i));
					if (logger.isLoggable(700))
						logger.log(MessageUtil.getText(connectionID, 1010, String.valueOf(i), nameStr));
					}
				// The compression threshold is read only when at least 4 bytes remain. A reply
				// that ends after the names leaves the transceiver's threshold unchanged.
				if (dis.available() >= 4)
					{

					int threshold = dis.readInt();
					if (logger.isLoggable(700))
						logger.log(MessageUtil.getText(connectionID, 1011, String.valueOf(threshold)));

					transceiver.setCompressThreshold(threshold, sockets
							.getLastWebtSocket());
					}
				}
				catch (IOException e)
				{
				nodeTable.clear();
				rqNameTable.clear();
				topendProductNameTable.clear();
				throw new WebtServiceException(9,
						MessageUtil.getText(connectionID, 1012), e);
			}
				}
			}

	/**
	 * Returns null when the name was not in the last start reply.
	 */
	public Integer getTEProductId(String prodname)
		{
		return (Integer) topendProductNameTable.get(prodname);
		}

	/**
	 * Does nothing when no transceiver exists; otherwise it cleans up the active socket only.
	 */
	public void cleanup()
		{
		if (transceiver == null)
			return ;
		transceiver.cleanup(sockets.getLastWebtSocket());
		}

	public void cleanup(WebtSocket socket)
		{
		if (transceiver == null)
			return ;
		transceiver.cleanup(socket);
		}

	/**
	 * Treats a missing socket list or active socket as closed.
	 */
	public synchronized boolean isClosed()
		{
		if (sockets == null)
			return true;
		if (sockets.getLastWebtSocket() == null)
			return true;
		else
			return sockets.getLastWebtSocket().isClosed();
		}

	public synchronized boolean isDestroyed()
		{
		return destroyed;
		}

	/**
	 * The reader is stopped before the destroyed check, so a repeated destroy still stops it.
	 * tpend is sent only when withoutTpend is false and checkAvailable passes, which may ping when
	 * the check setting is on.
	 */
	public synchronized void destroy()
		{
		stopReader();

		if (destroyed)
			return ;

		if (!withoutTpend && checkAvailable())
			{
			tpend();
			}

		closeForced();
		destroyed = true;
		}

	/**
	 * Cleans up, closes and removes every socket. This leaves the list empty, so isClosed reports
	 * true and checkConnection reconnects from scratch. The transceiver is stopped and cleared
	 * afterwards.
	 */
	private synchronized void closeForced()
		{
		for (Iterator it = sockets.getIterator(); it.hasNext();)
			{
			WebtSocket socket = (WebtSocket) it.next();
			cleanup(socket);
			if (!socket.isClosed())
				{
				socket.closeForced();
				if (logger.isLoggable(700))
					logger.log(MessageUtil.getText(connectionID,1014));
				}
			it.remove();
			}

		transceiver.stop();
		transceiver.clear();
		current = null;
		}

	/**
	 * Skipped under XA support or when no start has run. tpstarted is cleared before sending, so
	 * it is false even if the end request fails.
	 */
	public void tpend()
		{
		if (!supportXA && tpstarted)
			{
			tpstarted = false;
			try
				{
				// With CHECK_FIRST_CONNECTION set, the end request is sent only when some socket
				// reports live.
				if (WebtProperties.CHECK_FIRST_CONNECTION)
					{
					if (!checkLive())
						return ;

					}

				WebtControlBuffer endBuffer = new WebtControlBuffer(2);
				transceiver.transceive(endBuffer, (long)getDefaultTimeout() * 1000);
				}
			catch (WebtException e)
				{
				logger.debug(MessageUtil.getText(connectionID, 1015));
				}
			}
		}

	public void setEventMask(int eventMask) throws WebtServiceException
		{
		transceiver.setEventMask(eventMask);
		}

	public void clearEventMask() throws WebtServiceException
		{
		transceiver.clearEventMask();
		}

	/**
	 * Makes sure the connection is started before the transceiver takes the handler.
	 */
	public void setEventHandler(WebtEventHandler handler, int qlen)
			throws WebtIOException, WebtServiceException
		{
		checkConnection();

		transceiver.setEventHandler(handler);
		}

	public void clearEventHandler() throws WebtIOException, WebtServiceException
		{
		transceiver.clearEventHandler();
		}

	public void setGQ2EventHandler(String keyName, WebtGQ2Handler handler)
		{
		transceiver.setGQEventHandler(keyName, handler);
		}

	/**
	 * Asks the server for the service's group numbers, keeps those on the named node and calls the
	 * first one. When none remain it throws error 4 before any call is sent.
	 */
	public WebtBuffer tpcall(String nodename, WebtBuffer tx, String serviceName,
			WebtAttribute attribute, long timeout) throws WebtIOException,
			WebtServiceException, WebtTXException
		{
		int[] svgnolist = tpgetsvglist(nodename, serviceName, attribute,
				timeout);
		if (svgnolist == null || svgnolist.length == 0)
			{
			throw new WebtServiceException(4, MessageUtil.getText(connectionID, 4001, serviceName));
			}
		return tpcall(svgnolist[0], tx, serviceName, attribute,timeout);
		}

	public WebtBuffer tpcall(int svgno, WebtBuffer tx, String serviceName,
			WebtAttribute attribute, long timeout) throws WebtIOException,
			WebtServiceException, WebtTXException
		{
		return internal_tpcall(svgno, tx, serviceName, attribute, timeout);
		}

	/**
	 * Same path as tpcall. ping uses it with PING_SERVICE, which internal_tpcall leaves out of the
	 * access time and request count.
	 */
	public WebtBuffer tpcall_ping(int svgno, WebtBuffer tx, String serviceName,
			WebtAttribute attribute, long timeout) throws WebtIOException,
			WebtServiceException, WebtTXException
		{
		return internal_tpcall(svgno, tx, serviceName, attribute, timeout);
		}

	/**
	 * Sends a synchronous call as message type 3 and waits for a type 1003 reply. A nonzero svci
	 * flag in the reply is the service error: 11 becomes WebtServiceFailException, and any other
	 * code becomes WebtServiceException with that code.
	 */
	private WebtBuffer internal_tpcall(int svgno, WebtBuffer tx,
			String serviceName, WebtAttribute attribute, long timeout)
		{
		if (!serviceName.equals(PING_SERVICE))
			lastAccessTime = System.currentTimeMillis();

		checkConnection();

		WebtHeader txHeader = tx.getHeader();
		// Under an XA transaction, flag 33554432 is added before the attribute value is copied
		// into the header.
		attribute.add(isXATransacted() ? 33554432 : 0);

		txHeader.setSequenceNumber(sequencer.increment());
		txHeader.setMessageType(3);
		txHeader.setSvciFlags(attribute.value());
		txHeader.setSvciName(serviceName);
		// The group number goes into etc only when the attribute has 8388608 set; otherwise etc is
		// 0.
		txHeader.setEtc(attribute.isSet(8388608) ? svgno : 0);

		txHeader.writeGID(getGID());

		WebtBuffer rxBuffer = checkTransceive(tx, timeout);
		if (!serviceName.equals(PING_SERVICE))
			request++;

		WebtHeader rxHeader = rxBuffer.getHeader();
		rxHeader.readGID();

		int tperr = rxHeader.getSvciFlags();
		if (tperr != 0)
			{
			if (tperr == 11)
				throw new WebtServiceFailException(MessageUtil.getText(connectionID,1016), rxBuffer);
			throw new WebtServiceException(tperr, MessageUtil.getText(connectionID,1016), rxBuffer);
			}

		// A reply with no error but the wrong type is reported as error 12.
		if (rxHeader.getMessageType() != 1003)
			throw new WebtServiceException(12,MessageUtil.getText(connectionID,1016), rxBuffer);

		// Counts every successful reply, including ping replies, unlike request.
		reply++;
		return rxBuffer;
		}

	/**
	 * Sends a JMS control message and returns the reply buffer. Reply types above 2000 are errors.
	 * For a request of type 0x01F9, an error reply or any reply other than 0x01FB gives null. For
	 * example, 0x01F9 answered by 2005 returns null, while another request type answered by 2005
	 * throws JMSException.
	 */
	public WebtJmsControlBuffer sendmsg(WebtBuffer tx, long timeout)
			throws JMSException
		{

		int msgtype = tx.getHeader().getMessageType();
		WebtBuffer rxBuffer = checkTransceive(tx, timeout);
		WebtHeader rxHeader = rxBuffer.getHeader();
		boolean err = rxHeader.getMessageType() > 2000 ? true : false;
		if (err)
			{
			if (msgtype == 0x01F9)
				{
					return null;
				}
			else
				{
				throw new JMSException("message call error : "
						+ rxHeader.getMessageType());
				}
			}
		else
			{
			if ((msgtype == 0x01F9) && (rxHeader.getMessageType() != 0x01FB))
				{
					return null;
				}
			else
				{
				// A successful reply must arrive as a WebtJmsControlBuffer; any other class raises
				// JMSException.
				if (rxBuffer instanceof WebtJmsControlBuffer)
					return (WebtJmsControlBuffer) rxBuffer;
				else
					{
					throw new JMSException("buffer type invalid");
					}

				}
			}
		}

	/**
	 * Retries the same buffer until transceive returns. A down warning or denied write first moves
	 * to the next address. Any other exception leaves the loop and reaches the caller.
	 */
	private WebtBuffer checkTransceive(WebtBuffer tx, long timeout)
		{
		WebtBuffer rxBuffer = null;
		while (true)
			{
			try
				{
				rxBuffer = transceiver.transceive(tx, timeout);
				break;
				}
				catch (WebtDownWarnException e)
				{
				logger.dev("WebtDownWarnException try connection next connection!!");
				tryConnectNextConn();
				}
				catch (WebtDenyWriteSocketException e)
				{
				logger.dev("WebtDenyWriteSocketException > try connection next connection!!");
				tryConnectNextConn();
				}
			}

		return rxBuffer;
		}

	/**
	 * Sends without waiting for or reading any reply.
	 */
	public void sendonly(WebtBuffer tx, long timeout)
		{
		WebtBuffer rxBuffer = null;
		transceiver.sendonly(tx, timeout);
		}

	/**
	 * Asynchronous call to the first group on the named node, with no priority target and no reply
	 * handler.
	 */
	public int tpacall(String nodename, WebtBuffer tx, String serviceName,
			WebtAttribute attribute, long timeout) throws WebtIOException,
			WebtServiceException, WebtTXException
		{
		int[] svgnolist = tpgetsvglist(nodename, serviceName, attribute,
				timeout);
		if (svgnolist == null || svgnolist.length == 0)
			{
			throw new WebtServiceException(4, MessageUtil
					.getText(connectionID, 4001, serviceName));
			}
		return tpacall(svgnolist[0], tx, serviceName, -1, -1, attribute,
				timeout, null);
		}

	/**
	 * The caller must pass an index array of at least two elements. It receives the reply's client
	 * index and etc value, and the method returns 1 whenever the request succeeds.
	 */
	public int tpgetsprlist(String svcName, int svgno, int[] index,
			WebtAttribute attribute)
		{
		WebtBuffer buffer = new WebtControlBuffer(225);
		WebtHeader header = buffer.getHeader();
		header.setEtc(svgno);
		header.setSvciName(svcName);

		WebtBuffer rcvbuf = checkTransceive(buffer, (long)getDefaultTimeout() * 1000);
		index[0] = rcvbuf.getHeader().getClientIndex();
		index[1] = rcvbuf.getHeader().getEtc();

		return 1;
		}

	/**
	 * Sends an asynchronous call as message type 4 and returns the call descriptor, or -1 when the
	 * transceiver returns no request.
	 */
	public int tpacall(int svgno, WebtBuffer tx, String serviceName, int spri,
			int nth, WebtAttribute attribute, long timeout,
			WebtMessageHandler handler) throws WebtIOException,
			WebtServiceException, WebtTXException
		{
		lastAccessTime = System.currentTimeMillis();
		checkConnection();

		WebtHeader txHeader = tx.getHeader();
		attribute.add(isXATransacted() ? 33554432 : 0);

		txHeader.setSequenceNumber(sequencer.increment());
		txHeader.setMessageType(4);
		txHeader.setSvciFlags(attribute.value());
		txHeader.setSvciName(serviceName);
		txHeader.setEtc(attribute.isSet(8388608) ? svgno : 0);

		txHeader.writeGID(getGID());

		// With spri of 0 or more and flag 1048576 set, spri replaces the group number in etc.
		// Reserved then gets 0x400000 when nth is -1, or 0x100000 with nth in reserved1.
		if ((spri >= 0) && (attribute.isSet(1048576)))
			{

			txHeader.setEtc(spri);

			if (nth == -1)
			{
			txHeader.setReserved(txHeader.getReserved() | 0x400000);
			}
			else
				{
				txHeader
						.setReserved(txHeader.getReserved() | 0x100000);
				txHeader.setReserved1(nth);
			}
		}
		else
		{
			// A non-null handler is wrapped so its callbacks run through ExecutableMessageHandler.
			// In the priority branch the handler is passed on unwrapped.
			handler = (handler == null) ? handler
					: new ExecutableMessageHandler(handler);
			}

		WebtRequest request = checkSendAcall(tx, attribute, timeout, handler);

		this.request++;
		return request == null ? -1 : request.cd();
				}

		/**
		 * The target socket is read again on every attempt, so a retry after failover goes to the
		 * newly connected socket.
		 */
		private WebtRequest checkSendAcall(WebtBuffer tx, WebtAttribute attribute, long timeout, WebtMessageHandler handler)
			{

		WebtRequest request = null;
		while (true)
			{
			try
				{
				request = transceiver.sendAcall(tx, attribute, timeout, handler,
						sockets.getLastWebtSocket());
				break;
				}
				catch (WebtDownWarnException e)
				{
				logger.dev("WebtDownWarnException > try connection next connection!!");
				tryConnectNextConn();
				}
				catch (WebtDenyWriteSocketException e)
				{
				logger.dev("WebtDenyWriteSocketException > try connection next connection!!");
				tryConnectNextConn();
				}
			}
		return request;
		}

	/**
	 * Resends under an existing descriptor, so a caller waiting on cd still gets the reply.
	 */
	private WebtRequest checkSendAcall(int cd, WebtBuffer tx, WebtAttribute attribute, long timeout, WebtMessageHandler handler)
		{
		WebtRequest request = null;
		while (true)
			{
			try
				{
				request = transceiver.sendAcall(cd, tx, attribute, timeout,
						handler, sockets.getLastWebtSocket());
				break;
				}
				catch (WebtDownWarnException e)
				{
				logger.dev("try connection next connection!!");
				tryConnectNextConn();
				}
				catch (WebtDenyWriteSocketException e)
				{
				logger.dev("WebtDenyWriteSocketException > try connection next connection!!");
				tryConnectNextConn();
				}
			}
		return request;
		}

	public void tpcancel(int cd)
		{
		transceiver.cancelAcall(cd);
		}

	/**
	 * Waits for the reply to descriptor cd. The error rules are the same as for internal_tpcall,
	 * but the expected reply type is 1004.
	 */
	public WebtBuffer tpgetrply(int cd, WebtAttribute attribute, long timeout)
			throws WebtIOException, WebtServiceException, WebtTXException,
			WebtServiceFailException
		{
		checkConnection();
		lastAccessTime = System.currentTimeMillis();
		WebtBuffer rxBuffer = checkReciveAcall(cd, attribute, timeout);
		WebtHeader rxHeader = rxBuffer.getHeader();
		rxHeader.readGID();

		int tperr = rxHeader.getSvciFlags();
		if (tperr != 0)
			{
			if (tperr == 11)
				throw new WebtServiceFailException(MessageUtil.getText(connectionID,1017), rxBuffer);
			throw new WebtServiceException(tperr, MessageUtil.getText(connectionID,1017), rxBuffer);
			}

		if (rxHeader.getMessageType() != 1004)
			throw new WebtServiceException(12, MessageUtil.getText(connectionID,1017), rxBuffer);

		reply++;
		return rxBuffer;
		}

		/**
		 * Loops until a reply for cd arrives. Only a down warning triggers reconnect and resend; a
		 * denied write is not caught here.
		 */
		private WebtBuffer checkReciveAcall(int cd, WebtAttribute attribute, long timeout)
			{
		WebtBuffer rxBuffer = null;
		while (true)
			{
			try
				{
				rxBuffer = transceiver.receiveAcall(cd, attribute, timeout);
				break;
				}
				catch (WebtDownWarnException e)
				{
				// resend the pending request on the next connection
				tryConnectNextConn();
				WebtBuffer sndBuffer = e.getSndBuffer();
				WebtHeader sndHeader = sndBuffer.getHeader();
				WebtAttribute attr = new WebtAttribute();
				sndHeader.setReserved(0);
				// Brings the stored type below 1000 before resending; for example, 1004 becomes 4.
				// The reserved bits are reset and an empty attribute with no handler is used.
				sndHeader.setMessageType(sndHeader.getMessageType() % 1000);
				checkSendAcall(cd, sndBuffer, attr, timeout, null);
				}
			}
		return rxBuffer;
		}

	/**
	 * Sends type 1053 using the handler's own sequence number and spri rather than the sequencer.
	 * It does no connection check and waits for no reply.
	 */
	public void tpsendtospr(WebtBuffer txBuffer,
			WebtUnsolMessageHandler handler, WebtAttribute attribute)
			throws WebtIOException, WebtServiceException, WebtTXException
		{
		lastAccessTime = System.currentTimeMillis();

		WebtHeader txHeader = txBuffer.getHeader();
		txHeader.setSvciFlags(0);
		txHeader.setMessageType(1053);
		txHeader.setSequenceNumber(handler.getSeqno());
		txHeader.setEtc(handler.getSpri());

		transceiver.transmit(txBuffer, sockets.getLastWebtSocket());
		}

	/**
	 * The caller's message type is kept; only the flags and a fresh sequence number are set before
	 * sending on the active socket.
	 */
	public void teSend(WebtBuffer txBuffer, WebtAttribute attribute)
			throws WebtIOException, WebtServiceException, WebtTXException
		{
		checkXAService("teSend");

		lastAccessTime = System.currentTimeMillis();
		checkConnection();

		WebtHeader txHeader = txBuffer.getHeader();
		txHeader.setSvciFlags(attribute.value());
		txHeader.setSequenceNumber(sequencer.increment());

		transceiver.transmit(txBuffer, sockets.getLastWebtSocket());
		}

	/**
	 * The reply must be an event type according to WebtTypes.eventMessage; anything else is error
	 * 12.
	 */
	public WebtBuffer tpgetunsol(WebtUnsolMessageHandler handler,
			long timeout, WebtAttribute attribute) throws WebtIOException,
			WebtServiceException
		{
		lastAccessTime = System.currentTimeMillis();
		WebtBuffer rxBuffer = transceiver.tpgetunsol(handler,
				timeout, sockets.getLastWebtSocket());
		WebtHeader rxHeader = rxBuffer.getHeader();
		if (!WebtTypes.eventMessage(rxHeader.getMessageType()))
			throw new WebtServiceException(12, MessageUtil.getText(connectionID,1018), rxBuffer);
		return rxBuffer;
		}

	/**
	 * Waits up to sysTPtimeout seconds, taken from the start reply unless configured, for a type
	 * 1051 reply. It also records that reply's conversation bit.
	 */
	public WebtBuffer teReceive(TEDialogue dial, WebtAttribute attribute)
			throws WebtIOException, WebtServiceException
		{
		checkXAService("teReceive");

		lastAccessTime = System.currentTimeMillis();
		WebtBuffer rxBuffer = transceiver
				.teReceive(dial, sysTPtimeout * 1000, sockets
						.getLastWebtSocket());
		WebtHeader rxHeader = rxBuffer.getHeader();
		if (rxHeader.getMessageType() != 1051)
			throw new WebtServiceException(12, MessageUtil.getText(connectionID,1018), rxBuffer);

		topendConversation = (rxHeader.getSvciFlags() & 0x20000) == 0x20000;
		return rxBuffer;
		}

	public boolean isTopendConversation()
		{
		return topendConversation;
		}

	/**
	 * The counters are bumped by the request's message type only after a reply arrives. Types 32,
	 * 113 and 116 count as commit, 33, 114 and 115 as rollback, and 112 as prepare.
	 */
	public WebtBuffer txcall(WebtBuffer txBuffer, long timeout)
			throws WebtIOException, WebtServiceException
		{
		lastAccessTime = System.currentTimeMillis();

		WebtHeader txHeader = txBuffer.getHeader();
		txHeader.setSequenceNumber(sequencer.increment());

		WebtBuffer ret = checkTransceive(txBuffer, timeout);
		switch (txBuffer.getHeader().getMessageType())
			{
			case 32:
			case 113:
			case 116:
				commit++;
				break;
			case 33:
			case 114:
			case 115:
				rollback++;
				break;
			case 112:
				prepare++;
				break;
			default:
				break;
			}
		return ret;
		}

	/**
	 * Uses this connection when it is live. Otherwise it runs the call on the connection returned
	 * by xaProtocolFailed and releases that one in finally, even when the call throws.
	 */
	public WebtBuffer xacall(WebtBuffer txBuffer, long timeout)
			throws WebtIOException, WebtServiceException
		{
		if (!destroyed && sockets.getLastWebtSocket() != null
				&& sockets.getLastWebtSocket().isConnected())
			return txcall(txBuffer, timeout);
		WebtManagedConnection replace = xaProtocolFailed();
		try
			{
			return replace.txcall(txBuffer, timeout);
			}
			finally
			{
			replace.connectionClosed(null);
			}
		}

	/**
	 * Transmits subscription type 15 without waiting for a reply. The name is recorded only after
	 * the send returns, so tpstart replays only names that were sent.
	 */
	public void tpsubscribe(String eventName, WebtAttribute attribute, long timeout)
			throws WebtIOException, WebtServiceException
		{
		lastAccessTime = System.currentTimeMillis();
		checkConnection();

		WebtBuffer txBuffer = new WebtControlBuffer(15);
		WebtHeader txHeader = txBuffer.getHeader();
		txHeader.setSequenceNumber(sequencer.increment());
		txHeader.setMessageType(15);
		txHeader.setSvciFlags(attribute.value());
		txHeader.setSvciName(eventName);
		txHeader.setSvciLen(0);

		transceiver.transmit(txBuffer, sockets.getLastWebtSocket());
		eventNameTable.put(eventName, new Integer(counter.increment()));
		}

	/**
	 * An unknown name raises error 4 before the connection is checked or anything is sent. The
	 * name is removed only after the unsubscribe is transmitted.
	 */
	public void tpunsubscribe(String eventName, WebtAttribute attribute, long timeout)
			throws WebtIOException, WebtServiceException
		{
		lastAccessTime = System.currentTimeMillis();
		Integer index = (Integer) eventNameTable.get(eventName);
		if (index == null)
			{
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID,1019, eventName));
			throw new WebtServiceException(4,	MessageUtil.getText(connectionID,1019, eventName));
			}
	    checkConnection();
		WebtBuffer txBuffer = new WebtControlBuffer(16);
		WebtHeader txHeader = txBuffer.getHeader();
		txHeader.setSequenceNumber(sequencer.increment());
		txHeader.setMessageType(16);
		txHeader.setSvciFlags(attribute.value());
		txHeader.setSvciName(eventName);
		txHeader.setSvciLen(0);

		transceiver.transmit(txBuffer, sockets.getLastWebtSocket());
		eventNameTable.remove(eventName);
		}

	/**
	 * Opens a dialogue with message type 5 and sequence number 0, expecting type 1005. The reply's
	 * cd becomes the dialogue handle, and flag 2048 sets its starting direction.
	 */
	public DialogueQueue tpconnect(WebtBuffer sndbuf, String svcname, WebtAttribute attribute, long timeout) throws WebtIOException, WebtServiceException, WebtTXException
		{
		checkXAService("tpconnect");
		lastAccessTime = System.currentTimeMillis();
		checkConnection();

		WebtBuffer txBuffer = (sndbuf != null) ? sndbuf
				: new WebtControlBuffer(5);
		WebtHeader txHeader = txBuffer.getHeader();
		txHeader.setSequenceNumber(0);
		txHeader.setMessageType(5);
		txHeader.setSvciFlags(attribute.value());
		txHeader.setSvciName(svcname);

		WebtBuffer rxBuffer = checkTransceive(txBuffer, timeout);
		WebtHeader rxHeader = rxBuffer.getHeader();
		int tperr = rxHeader.getSvciFlags();
		if (tperr != 0)
			{
			if (tperr == 11)
				throw new WebtServiceFailException(MessageUtil.getText(connectionID, 1020), rxBuffer);
			throw new WebtServiceException(tperr, MessageUtil.getText(connectionID, 1020), rxBuffer);
			}

		if (rxHeader.getMessageType() != 1005)
			throw new WebtServiceException(12, MessageUtil.getText(connectionID, 1020), rxBuffer);

		return transceiver.registerDialogue(rxHeader.getSvciCd(), attribute.isSet(2048));
		}

	/**
	 * The session status and send permission are checked before connecting. Flag 2048 updates the
	 * queue's direction before the type 6 message goes out under the queue's handle.
	 */
	public void tpsend(DialogueQueue queue, WebtBuffer tx,
			WebtAttribute attribute, long timeout) throws WebtIOException,
			WebtServiceException, WebtDialogueException
		{
		checkXAService("tpsend");

		lastAccessTime = System.currentTimeMillis();
		queue.checkSessionStatus();
		if (!queue.canSend())
			throw new WebtDialogueException(9, MessageUtil.getText(connectionID,1021));

		queue.setDirection(attribute.isSet(2048));

		checkConnection();
		WebtHeader txHeader = tx.getHeader();
		txHeader.setSequenceNumber(0);
		txHeader.setMessageType(6);
		txHeader.setSvciFlags(attribute.value());
		txHeader.setSvciCd(queue.getHandle());

		transceiver.transmit(tx, sockets.getLastWebtSocket());
		}

	/**
	 * Refuses with dialogue error 9 when the queue may not receive; otherwise it waits on the
	 * active socket.
	 */
	public WebtBuffer tprecv(DialogueQueue queue, WebtAttribute attribute, long timeout) throws WebtIOException, WebtServiceException, WebtDialogueException
		{
		checkXAService("tprecv");

		lastAccessTime = System.currentTimeMillis();
		if (!queue.canReceive())
			throw new WebtDialogueException(9, MessageUtil.getText(connectionID,1022));

		return transceiver.tprecv(queue, timeout, sockets.getLastWebtSocket());
		}

	/**
	 * Only unregisters the handle in the transceiver; this method sends nothing itself.
	 */
	public void tpdiscon(DialogueQueue queue) throws WebtIOException, WebtServiceException
		{
		lastAccessTime = System.currentTimeMillis();
		transceiver.unregisterDialogue(queue.getHandle());
		}

	/**
	 * An unknown queue name raises error 6 before the connection is checked. Sends type 17 with
	 * the queue index in svci cd and expects 1017, returning the reply's return code.
	 */
	public int tpenq(String qname, String svcname, WebtBuffer tx, WebtAttribute attribute, long timeout) throws WebtIOException, WebtServiceException
		{
		checkXAService("tpenq");

		lastAccessTime = System.currentTimeMillis();
		Integer index = getQueueIndex(qname);

		checkConnection();
		WebtHeader txHeader = tx.getHeader();
		txHeader.setMessageType(17);
		if (svcname != null)
			txHeader.setSvciName(svcname);
		txHeader.setSvciCd(index);
		txHeader.setSequenceNumber(sequencer.increment());
		txHeader.setSvciFlags(attribute.value());
		txHeader.setReturnCode(0);
		txHeader.setEtc(0);

		WebtBuffer rxBuffer = checkTransceive(tx, timeout);
		WebtHeader rxHeader = rxBuffer.getHeader();
		int rcode = rxHeader.getReturnCode();
		if (rxHeader.getMessageType() != 1017)
			throw new WebtServiceException(rcode, MessageUtil.getText(connectionID,1023), rxBuffer);

		// Only enqueues without 16388 set are counted as awaiting a tpdeq.
		if (!attribute.isSet(16388))
			tpenqRequestCount++;
		return rcode;
		}

	/**
	 * With flag 16384 set, sends an explicit type 18 request and expects 1018. Otherwise it takes
	 * a stored reply from the queue's RQ table entry and expects 1025. For example, two counted
	 * tpenq calls allow two such tpdeq calls; a third fails with error 4 before waiting.
	 */
	public WebtBuffer tpdeq(String qname, String svcname, WebtAttribute attribute, long timeout) throws WebtIOException, WebtServiceException
		{
		checkXAService("tpdeq");

		lastAccessTime = System.currentTimeMillis();
		WebtBuffer rxBuffer;

		if (attribute.isSet(16384))
			{
			if (qname == null)
				{
				if (logger.isLoggable(700))
					logger.log(MessageUtil.getText(connectionID,1024));
				throw new WebtServiceException(4, MessageUtil
						.getText(connectionID,1024));
				}
			Integer index = getQueueIndex(qname);
			WebtBuffer txBuffer = new WebtControlBuffer(18);
			WebtHeader txHeader = txBuffer.getHeader();
			if (svcname != null)
				txHeader.setSvciName(svcname);
			txHeader.setSequenceNumber(sequencer.increment());
			txHeader.setSvciFlags(attribute.value());
			txHeader.setSvciCd(index);
			rxBuffer = checkTransceive(txBuffer, timeout);
			}
		else
			{
			// A null qname looks up the RQ queue with a null index instead of failing the name
			// lookup.
			Integer index = (qname != null) ? getQueueIndex(qname) : null;
			RQQueue queue = transceiver.getRQQueue(index);
			if (queue == null)
				{
				if (logger.isLoggable(700))
					logger.log(MessageUtil.getText(connectionID,1024));
				throw new WebtServiceException(6, MessageUtil.getText(connectionID,1024));
				}

			if (tpenqRequestCount <= 0)
				{
				if (logger.isLoggable(700))
					logger.log(MessageUtil.getText(connectionID,1025, qname));
				throw new WebtServiceException(4,
 MessageUtil.getText(connectionID,1025, qname));
				}

			rxBuffer = transceiver.tpdeq(queue, timeout, sockets.getLastWebtSocket());
			// The count drops once a buffer is received, before the reply type is checked.
			tpenqRequestCount--;
			}

		WebtHeader rxHeader = rxBuffer.getHeader();
		int rcode = rxHeader.getReturnCode();
		if (rxHeader.getMessageType() != (attribute.isSet(16384) ? 1018 : 1025))
			throw new WebtServiceException(rcode, MessageUtil.getText(connectionID,1026), rxBuffer);

		return rxBuffer;

		}

	/**
	 * Sends type 27 with qtype as the svci name and returns the reply's return code when the type
	 * is 1027.
	 */
	public int tpqstat(String qname, String qtype, long timeout) throws WebtIOException, WebtServiceException
		{
		checkXAService("tpqstat");

		lastAccessTime = System.currentTimeMillis();
		Integer rqno = getQueueIndex(qname);

		checkConnection();
		WebtBuffer txBuffer = new WebtControlBuffer(27);
		WebtHeader txHeader = txBuffer.getHeader();
		txHeader.setSvciName(qtype);
		txHeader.setSvciCd(rqno);
		txHeader.setSequenceNumber(sequencer.increment());

		WebtBuffer rxBuffer = checkTransceive(txBuffer, timeout);
		WebtHeader rxHeader = rxBuffer.getHeader();
		int rcode = rxHeader.getReturnCode();
		if (rxHeader.getMessageType() != 1027)
			throw new WebtServiceException(rcode, MessageUtil.getText(connectionID,1027), rxBuffer);

		return rcode;
		}

	/**
	 * Like tpqstat, but it sends svcname and requires at least 16 reply bytes. It returns the
	 * counter at offset 4*ind, so ind 0 to 3 is covered by that check; for example, ind 2 reads
	 * bytes 8 to 11.
	 */
	public int tpqsvcstat(String qname, String svcname, String qtype, int ind,
			long timeout) throws WebtIOException, WebtServiceException
		{
		checkXAService("tpqsvcstat");

		lastAccessTime = System.currentTimeMillis();
		Integer rqno = getQueueIndex(qname);

		checkConnection();
		WebtBuffer txBuffer = new WebtControlBuffer(27);
		WebtHeader txHeader = txBuffer.getHeader();
		txHeader.setSvciName(svcname);
		txHeader.setSvciCd(rqno);
		txHeader.setSequenceNumber(sequencer.increment());

		WebtBuffer rxBuffer = checkTransceive(txBuffer, timeout);
		WebtHeader rxHeader = rxBuffer.getHeader();
		int rcode = rxHeader.getReturnCode();
		if (rxHeader.getMessageType() != 1027
				|| rxHeader.getSvciLen() < 4 * 4)
			throw new WebtServiceException(rcode, MessageUtil.getText(connectionID,1027), rxBuffer);

		// the reply holds one 4-byte counter per statistic
		byte[] data = rxBuffer.getBytes();
		return readInt(data, 4 * ind);
		}

	/**
	 * Sends type 46 and expects 1046. The payload is read as big-endian ints. A trailing remainder
	 * under 4 bytes is dropped; for example, 10 bytes give two entries. An empty payload gives an
	 * empty array.
	 */
	public int[] tpgetsvglist(String serviceName, WebtAttribute attribute,
			long timeout) throws WebtIOException, WebtServiceException
		{
		checkConnection();
		WebtHeader header = new WebtHeader(9999);
		WebtBuffer buffer = new WebtControlBuffer(header);
		header.setSequenceNumber(sequencer.increment());
		header.setMessageType(46);
		header.setSvciFlags(attribute.value());
		header.setSvciName(serviceName);

		WebtBuffer rxBuffer = checkTransceive(buffer, timeout);
		WebtHeader rxHeader = rxBuffer.getHeader();
		if (rxHeader.getMessageType() != 1046)
			throw new WebtServiceException(12, MessageUtil.getText(connectionID,1016), rxBuffer);

		byte[] data = rxBuffer.getBytes();
		if (data == null || data.length == 0)
			return new int[0];
		int[] result = new int[data.length / 4];
		int index = 0;
		for (int offset = 0; data.length - offset >= 4; offset += 4)
			{
			result[index++] = readInt(data, offset);
			}

		return result;
		}

	public int[] tpgetsvglist(String nodeName, String serviceName,
			WebtAttribute attribute, long timeout) throws WebtIOException,
			WebtServiceException
		{
		int[] svglist = tpgetsvglist(serviceName, attribute, timeout);
		return tpgetsvglist(nodeName, svglist);
		}

	public void startReader()
		{
		transceiver.start();
		}

	public void stopReader()
		{
		transceiver.stop();
		}

	/**
	 * An unknown node name raises error 6. Example: with node index 2, group 0x00020005 is kept
	 * and 0x00030001 is dropped.
	 */
	public int[] tpgetsvglist(String nodeName, int[] svglist)
		{
		Integer index = getNodeIndex(nodeName);
		List<Integer> svgnov = new ArrayList<Integer>();
		for (int i = 0; i < svglist.length; i++)
			{
			// the upper 16 bits of a server group number hold the node index
			if (svglist[i] >> 16 == index.intValue())
				svgnov.add(new Integer(svglist[i]));
			}

		int[] result = new int[svgnov.size()];
		for (int i = 0; i < svgnov.size(); i++)
			{
			result[i] = ((Integer) svgnov.get(i)).intValue();
			}

		return result;
		}

	/**
	 * Throws error 6 listing the known queue names when qname is unknown.
	 */
	private Integer getQueueIndex(String qname) throws WebtServiceException
		{
		Integer rqno = (Integer) rqNameTable.get(qname);
		if (rqno == null)
			{
				if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID,1024, qname, rqNameTable.keySet()));
				throw new WebtServiceException(6, MessageUtil.getText(connectionID,1024, qname, rqNameTable.keySet()));
			}
		return rqno;
		}

	/**
	 * Throws error 6 listing the known node ids when lnid is unknown.
	 */
	private Integer getNodeIndex(String lnid) throws WebtServiceException
		{
		Integer rqno = (Integer) nodeTable.get(lnid);
		if (rqno == null)
			{
				if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID,1057, lnid, nodeTable.keySet()));
				throw new WebtServiceException(6, MessageUtil.getText(connectionID,1057, lnid, nodeTable.keySet()));
			}
		return rqno;
		}

	/**
	 * Big-endian decode; for example, bytes 00 00 01 02 give 258. The caller must ensure that
	 * off+3 is within the array.
	 */
	private int readInt(byte[] b, int off)
		{
		int ch1 = b[off + 0] & 0xff;
		int ch2 = b[off + 1] & 0xff;
		int ch3 = b[off + 2] & 0xff;
		int ch4 = b[off + 3] & 0xff;
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4);
		}

	/**
	 * First lets any pending failover run. It then reconnects from the first address when there is
	 * no active socket, it is not connected, or the start handshake has not completed.
	 */
	private void checkConnection() throws WebtIOException,
			WebtServiceException
		{
		tryConnectNextConn();

		if (getLastWebtSocket() == null || !getLastWebtSocket().isConnected() || !tpstarted)
			connect();
		}

	/**
	 * Guards the empty list so callers can test for null.
	 */
	private WebtSocket getLastWebtSocket()
		{
		if (sockets.getSize() == 0)
			return null;
		return sockets.getLastWebtSocket();
		}

	/**
	 * Acts only when the socket list asks for the next connection. It clears tpstarted and
	 * connects from the following address when one exists. With no later address it only clears
	 * the flag, so the next checkConnection reconnects from the main address.
	 */
	private void tryConnectNextConn()
		{
		if (sockets.isNextConn())
			{
			tpstarted = false;
			if (sockets.getCurrIndex() < tmaxAddresses.size() - 1)
				connectToTmax(sockets.getCurrIndex() + 1);
			}
		}

	/**
	 * Tries the addresses from startIndex on, stopping at the first that connects and starts. The
	 * connect timeout is split evenly across all addresses, not just the remaining ones.
	 */
	private void connectToTmax(int startIndex)
		{

		int size = tmaxAddresses.size();
		// Example: 5 seconds over two addresses gives 2, so 2000 ms each. A timeout of 1 over two
		// addresses gives 0, which becomes 1, so 1000 ms. In msec mode, 1500 over two gives 750.
		int timeout = connectTimeout / size;
		if (connectTimeout > 0 && timeout == 0)
			{
			timeout = 1;
			}
		if (!isMsecConnTimeout)
			timeout = timeout * 1000;

		for (int i = startIndex; i < size; i++)
			{
			try
				{
				if (((TmaxAddress) tmaxAddresses.get(i)).getHostAddress() == null)
					continue;

				connect((TmaxAddress) tmaxAddresses.get(i), timeout);
				// mainConnected records whether the main address, at index 0, is the one that
				// succeeded.
				if (i == 0)
					{
					mainConnected = true;
					}
				else
					{
					mainConnected = false;
					}

				sockets.setCurrIndex(i);
				sockets.setNextIndex(-1);

				return ;

				}
			catch (WebtException e)
				{

				if (logger.isLoggable(700))
					logger.log(MessageUtil.getText(connectionID, 1000, ((TmaxAddress) tmaxAddresses.get(i))
							.toString()));



				// When the last address fails, all sockets are closed and its exception is
				// rethrown to the caller.
				if (i == (size - 1))
					{
					try
		{
						closeForced();
						transceiver.clear();
					}
					catch (Throwable t)
						{
						if (logger.isLoggable(700))
							logger.log("transceiver clear fail", t);
						}
					throw e;
					}
				}
			}

		// Reached only when the loop ends without a failing last entry, such as a last address
		// with no host or a startIndex past the end. It closes everything and throws error 13.
		try
			{
			closeForced();
			transceiver.clear();
				}
				catch (Throwable t)
			{
			if (logger.isLoggable(700))
				logger.log("transceiver clear fail", t);
			}

		throw new WebtIOException(13, MessageUtil.getText(connectionID, 1105));
		}

	/**
	 * Under XA support this only logs a debug message; the operation still goes ahead.
	 */
	private void checkXAService(String type) throws WebtServiceException
		{
		if (supportXA)
			logger.debug(MessageUtil.getText(connectionID,1029, type));
		}

	public boolean checkAvailable()
		{
		// Uses the configured check flag to decide whether to ping.
		return checkAvailable(check);
		}

	/**
	 * False when there is no open active socket; otherwise the result of a ping when ping is true,
	 * or true without one.
	 */
	public boolean checkAvailable(boolean ping)
		{

		if (sockets == null || sockets.getLastWebtSocket() == null
				|| sockets.getLastWebtSocket().isClosed())
			return false;

		return ping ? ping() : true;
				}

	/**
	 * Uses the check-alive timeout in seconds, converted to milliseconds.
	 */
	private boolean ping()
		{
		return ping(getCheckAliveTimeout() * 1000);
		}

	/**
	 * Calls the ping service with an empty carray buffer. Service errors 13 and 12 close all
	 * sockets and return false, with 13 also stored as pingFailReason. Any other service error
	 * still counts as alive; for example, error 4 returns true. Any other throwable closes the
	 * sockets and returns false.
	 */
	private boolean ping(long timeout)
		{
		if (logger.isLoggable(500) && !WebtProperties.DISABLE_CHECKALIVELOG)
			logger.log(MessageUtil.getText(connectionID,1050));

		WebtBuffer txBuffer = new WebtCarrayBuffer(0, null);
		try
			{
			tpcall_ping(-1, txBuffer, PING_SERVICE, new WebtAttribute(
					8), timeout);
			}
		catch (WebtServiceException se)
			{
			if (se.getTPError() == 13)
				{
				pingFailReason = 13;
				}
			if (se.getTPError() == 13
					|| se.getTPError() == 12)
				{
				closeForced();
				return false;
				}
			}
			catch (Throwable t)
			{
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 1051), t);

			closeForced();
			return false;
			}

		if (logger.isLoggable(500) && !WebtProperties.DISABLE_CHECKALIVELOG)
			logger.log(MessageUtil.getText(connectionID, 1052));
		return true;
		}

	/**
	 * Wraps a caller's asynchronous reply handler. With EVENT_NO_THREAD set it runs on the thread
	 * that delivers the reply; otherwise it runs through execute.
	 */
	private class ExecutableMessageHandler implements WebtMessageHandler
		{

		private WebtMessageHandler handler;

		public ExecutableMessageHandler(WebtMessageHandler handler)
			{
			this.handler = handler;
			}

		public void handleMessage(final int call, final WebtBuffer buffer)
			{


			if (WebtProperties.EVENT_NO_THREAD)
				{
				try
					{
					// A WebtException from handleMessage goes to handleError, and anything else
					// goes to handleFailure.
					handler.handleMessage(call, buffer);
					}
				catch (WebtException e)
					{
					handler.handleError(call, e);
					}
				catch (Throwable t)
					{
					handler.handleFailure(call, t);
					}
				}
			else
				{
				execute(new Runnable()
				{
					public void run()
						{
						try
				{
							handler.handleMessage(call, buffer);
						}
						catch (WebtException e)
							{
							handler.handleError(call, e);
						}
						catch (Throwable t)
							{
							handler.handleFailure(call, t);
						}
					}
				});
			}

		}

		public void handleError(final int call, final WebtException e)
			{
			if (WebtProperties.EVENT_NO_THREAD)
				{
				try
		{
					handler.handleError(call, e);
				}
				catch (Throwable t)
					{
					handler.handleFailure(call, t);
				}
				}
			else
				{
				execute(new Runnable()
				{
					public void run()
						{
						try
			{
							handler.handleError(call, e);
						}
						catch (Throwable t)
				{
							handler.handleFailure(call, t);
			}
		}
				});
			}
		}

		/**
		 * Failures thrown by handleFailure itself are only logged, so nothing escapes to the
		 * delivering thread.
		 */
		public void handleFailure(final int call, final Throwable t)
			{
			if (WebtProperties.EVENT_NO_THREAD)
				{
				try
			{
					handler.handleFailure(call, t);
				}
				catch (Throwable t2)
				{
					logger.log("unexpected failure from message handler " + handler.getClass(), t2);
			}

				}
			else
				{
			execute(new Runnable()
			{
				public void run()
				{
					try
				{
						handler.handleFailure(call, t);
					}
					catch (Throwable t)
					{
						if (logger.isLoggable(700))
							logger.log(
									"unexpected failure from message handler " + handler.getClass(),
									t);
					}
				}
			});
				}
				}
			}

	/**
	 * Starts with a NullEventHandler, so events that arrive before a handler is set go there. The
	 * transceiver reaches the current handler through setEventHandler.
	 */
	private class ExecutableEventHandler implements tmax.webt.io.ExecutableEventHandler
		{

		private WebtEventHandler handler = new NullEventHandler();

		public void setEventHandler(WebtEventHandler handler)
			{
			this.handler = handler;
			}

		public void execute(Runnable runnable)
			{
			WebtInnerConnection.this.execute(runnable);
			}

			/**
			 * A WebtException from the handler goes to its handleError; any other throwable is
			 * only logged.
			 */
			public void handleEvent(final int type, final WebtBuffer buf, final int len, final int flags)
			{
			if (WebtProperties.EVENT_NO_THREAD)
				{
				try
		{
					handler.handleEvent(type, buf, len, flags);
				}
				catch (WebtException e)
					{
					handler.handleError(e);
				}
				catch (Throwable t)
						{
					logger.log("unexpected failure from message handler " + handler.getClass(), t);
				}
					}
			else
					{
				execute(new Runnable()
				{
					public void run()
						{
						try
			{
							handler.handleEvent(type, buf, len, flags);
						}
						catch (WebtException e)
							{
							handler.handleError(e);
			}
			catch (Throwable t)
						{
							if (logger.isLoggable(700))
								logger.log(
								"unexpected failure from message handler " + handler.getClass(),
								t);
						}
					}
				});
				}
			}

		public void handleError(final WebtException e)
				{
			if (WebtProperties.EVENT_NO_THREAD)
				{
				try
						{
					handler.handleError(e);
				}
				catch (Throwable t)
					{
					logger.log("unexpected failure from message handler " + handler.getClass(), t);
				}
					}
			else
						{
				execute(new Runnable()
				{
					public void run()
						{
						try
			{
							handler.handleError(e);
			}
						catch (Throwable t)
					{
							if (logger.isLoggable(700))
								logger.log(
								"unexpected failure from message handler " + handler.getClass(),
								t);

						}
					}
				});
				}
			}

		}

	/**
	 * Dispatches GQ2 key events to the handler registered for each key.
	 */
	private class ExecutableGQEventHandler implements ExecutableGQ2EventHandler
		{

		private HashMap handlerMap = new HashMap();

		// keys whose unlock event arrived before a lock handler was registered
		private LinkedList lockQueue = new LinkedList();

		/**
		 * A null handler removes the key. Registering a handler of exactly class GQ2LockHandler
		 * for a key already waiting in lockQueue runs it at once with event 4 and drops the key
		 * from the queue.
		 */
		public void setEventHandler(String keyName, WebtGQ2Handler handler)
			{
			if (handler == null)
				{
				handlerMap.remove(keyName);
				}
			else
				{
				handlerMap.put(keyName, handler);

				if (handler.getClass().equals(GQ2LockHandler.class))
					{
					if (lockQueue.contains(keyName))
		{
						lockQueue.remove(keyName);
						executeHandler(handler, keyName, 4);
					}
				}
							}
			}

		public void execute(Runnable runnable)
			{
			WebtInnerConnection.this.execute(runnable);
			}

		/**
		 * With no handler for the key, event 4 is kept in lockQueue for a later registration.
		 * Every other event type for an unknown key is dropped.
		 */
		public void handleEvent(final String key, final int eventType)
			{
			final WebtGQ2Handler handler = (WebtGQ2Handler) handlerMap.get(key);
			if (handler == null)
				{
				if (eventType == 4)
					lockQueue.add(key);
				return ;
				}
			executeHandler(handler, key, eventType);
			}

		private void executeHandler(final WebtGQ2Handler handler, final String key,
				final int eventType)
			{
			if (WebtProperties.EVENT_NO_THREAD)
				{
						try
					{
							handler.handleEvent(key, eventType);
				}
						catch (Throwable t)
					{
							logger.log(
							"unexpected failure from message handler " + handler.getClass(),
							t);

						}
					}
			else
					{
				execute(new Runnable()
						{
						public void run()
		{
					try
				{
							handler.handleEvent(key, eventType);
				}
				catch (Throwable t)
					{
							if (logger.isLoggable(700))
								logger.log(
								"unexpected failure from message handler " + handler.getClass(),
								t);
		}
					}
				});
				}
			}
					}

	/**
	 * Updates the magic type and passes it to the transceiver so later frames use it.
	 */
	public void setHeaderType(String headerType)
		{
		setMagicType(WebtHeader.getHeaderTypeIndex(headerType));
		transceiver.setMagic(magic);
		}

	public void setWillRemove(boolean willClose)
		{
		this.willRemove = willClose;
		}

	public boolean getWillRemove()
		{
		return willRemove;
		}

	public void setWithoutTpend(boolean withoutTpend)
		{
		this.withoutTpend = withoutTpend;
		}

	public boolean getWithoutTpend()
		{
		return withoutTpend;
		}

	/**
	 * False on an empty list; otherwise true as soon as any socket reports live.
	 */
	public boolean checkLive()
		{
		if (sockets.getSize() <= 0)
			return false;
		boolean live = false;
		for (Iterator iter = sockets.getIterator(); iter.hasNext();)
		{
			WebtSocket socket = (WebtSocket) iter.next();
			boolean isAlive = socket.checkLive();
			if (isAlive)
				{
				live = true;
				break;
								}
				}

		return live;
			}

            /**
             * Empties the input stream of every socket in the list, not only the active one.
             */
            public void clearReadBuffer()
                {
				for (Iterator iter = sockets.getIterator(); iter.hasNext();)
                {
					WebtSocket socket = (WebtSocket) iter.next();
					socket.clearInputStream();
					}
					}

				public int getPingFailReason()
		{
				return pingFailReason;
			}
			
	/**
	 * Does nothing while any socket is connected. For the main address, or a backup with a host,
	 * it connects there directly with the full, unsplit timeout and runs tpstart. A backup without
	 * a host falls back to connect, which starts from the main address.
	 */
	public void connectToMainBackup(boolean isMain)
			{
		TmaxAddress addr = isMain ? main : backup;

		for (Iterator iter = sockets.getIterator(); iter.hasNext();)
			{
			WebtSocket socket = (WebtSocket) iter.next();
			if (socket.isConnected())
				return ;
						}
		boolean checkAddr = (addr.getHostAddress() != null) ? true : false;
		if (isMain || checkAddr)
		    {
		try
			{
				int timeout = connectTimeout;
				if (!isMsecConnTimeout)
					timeout = connectTimeout * 1000;
				connectSocket(addr, timeout);
				mainConnected = isMain;
				tpstart();
			}
			catch (WebtIOException e)
				{
					closeForced();
					logger.log(MessageUtil.getText(connectionID, 1000, addr.toString()));
					throw e;
			}
	    }
			else
			{
			connect();
			}
		}
		
	/**
	 * Returns null when no socket is in the list.
	 */
	public String getConnectedAddress()
		{
		if (getLastWebtSocket() == null)
			return null;
		return getLastWebtSocket().getConnetedAddress();
		}
		
	public String getXidMapperFile()
			{
		return xidMapperFile;
		}
		
	public void setXidMapperFile(String xidMapperFile)
			{
		this.xidMapperFile = xidMapperFile;
					}
				
	public String getXidMapperPath()
					{
		return xidMapperPath;
					}
					
	public void setXidMapperPath(String xidMapperPath)
			{
		this.xidMapperPath = xidMapperPath;
				}
				
	public boolean isMakeJCA()
			{
		return isMakeJCA;
	}

	public void setMakeJCA(boolean isMakeJCA)
	{
		this.isMakeJCA = isMakeJCA;
			}
			
	/**
	 * This and the next methods up to setSingleThread hand JMS consumer and session settings
	 * straight to the transceiver.
	 */
	public void registerConsumer(int sessid, int consid)
									throws javax.jms.JMSException
									{
			transceiver.registerConsumer(sessid, consid);
			}
			
	public void unregisterConsumer(int sessid, int consid)
			{
		transceiver.unregisterConsumer(sessid, consid);
			}
			
	public void setIDFromThri(int thri, int id)
			{
		transceiver.setIDFromThri(thri, id);
								}
			
	public void setSessionML(int sessionID, int ConsumerID,
			HMSMessageLister ml)
				{
		transceiver.setSessionML(sessionID, ConsumerID, ml);
														}
			
	public void setConnectionID(int id)
	{
		transceiver.setConnectionID(id);
				}
				
	/**
	 * Stores the flag and pushes it to the transceiver, which was built in initialize with the
	 * earlier value.
	 */
	public void setSingleThread(boolean singleThread)
				{
		this.singleThread = singleThread;
		transceiver.setSingleThread(singleThread);
	}

	public int getRequest()
	{
		return request;
			}

		public int getReply()
		{
			return reply;
		}

	public int getPrepare()
			{
				return prepare;
			}

		public int getCommit()
		{
		return commit;
		}

		public int getRollback()
		{
			return rollback;
			}

	public Journal getLogger()
			{
		return logger;
		}
		
		/**
		 * Returns an empty string when no transceiver exists.
		 */
		public String getSvcname()
			{
			if(transceiver == null)
				return "";
			return transceiver.getSvcname();
				}
			
	public void setSvcname(String svcname)
			{
		if(transceiver != null)
			transceiver.setSvcname(svcname);
				}
			
		/**
		 * Returns 0 when no transceiver exists.
		 */
		public int getMsgtype()
			{
		if(transceiver == null)
			return 0;
		return transceiver.getMsgtype();
	}

		public void setMsgtype(int msgtype)
		{
		if(transceiver != null)
			transceiver.setMsgtype(msgtype);
		}
		
		/**
		 * Sends a GQ2 request of type 183 with the mode in reserved3 and the attribute flags, or 0
		 * for a null attribute, in reserved1. A nonzero return code or a reply type other than
		 * 1183 raises GQ2Exception. Modes 3 and 10 return only the reply's value buffer, and other
		 * handled modes return the whole reply.
		 */
		public WebtBuffer GQRequest(int mode, String key, WebtBuffer data,
			WebtGQ2Attribute attribute,
				int lockTimeout, WebtGQ2Handler handler, long timeout)
		{
			int flag = 0;

			checkConnection();

			WebtGQ2Buffer gqBuffer = new WebtGQ2Buffer();
			WebtHeader header = gqBuffer.getHeader();
			header.setSequenceNumber(sequencer.increment());
			header.setMessageType(183);
			header.setReserved3(mode);

			if (attribute != null)
				{

				flag = attribute.value();
				}
			header.setReserved1(flag);
			header.writeGID(getGID());

			gqBuffer.setKey(key);
			gqBuffer.setValue(data);

			// Modes 0, 1, 3, 4, 5, 6, 10 and 11 carry lockTimeout in reserved2. Modes 2 and 9
			// carry the data's buffer type. Mode 8 sets svci cd to 1 when a handler is given,
			// otherwise 0. Any other mode returns null without sending.
			switch (mode)
		{
				case 0:
				case 1:
				case 3:
				case 4:
				case 5:
				case 6:
				case 10:
				case 11:
				header.setReserved2(lockTimeout);
				break;
				case 2:
				case 9:
				if (data != null)
					header.setBufferType(data.getBufferType());
				break;
				case 7:
				// Mode 7 sends the child key stored by an earlier mode 6 call. It returns null
				// without sending when no child key is stored.
				String childKey = (String) keyChildMap.get(key);
				if (childKey == null)
					return null;
				gqBuffer.setKey(childKey);
				break;
				case 8:
				if (handler == null)
					header.setSvciCd(0);
				else
					header.setSvciCd(1);
				break;
				default:
				return null;

				}
		WebtBuffer rxBuffer = checkTransceive(gqBuffer, timeout);
		// The request is counted once a reply buffer is returned, even if it is then rejected.
		if (rxBuffer != null)
			request++;

		WebtHeader rxHeader = rxBuffer.getHeader();
		rxHeader.readGID();

		int gqerrno = rxHeader.getReturnCode();
		System.out.println("gqerrno: "+gqerrno);
		if (gqerrno != 0)
				throw new GQ2Exception(gqerrno, "", null, rxBuffer);

		if (rxHeader.getMessageType() != 1183)

			throw new GQ2Exception(gqerrno, "", null, rxBuffer);

		reply++;

		switch (mode)
			{
				case 3:
				case 10:
				WebtGQ2Buffer rxGqBuffer = (WebtGQ2Buffer) rxBuffer;
				return rxGqBuffer.getValue();
				case 6:
				// The reply must echo the requested key. Its child key is stored so a later mode 7
				// call can use it.
				WebtGQ2Buffer rxLockBuffer = (WebtGQ2Buffer) rxBuffer;
				if(!rxLockBuffer.getKey().equals(key))
				{
					throw new GQ2Exception(gqerrno, "", null, rxBuffer);
					}
				String childKey = rxLockBuffer.getChildKey();
				keyChildMap.put(key, childKey);

				// A reply svci cd of 1 returns at once. Otherwise the call blocks on a sync queue
				// for up to lockTimeout until the lock handler for the child key delivers, and
				// then removes that handler whether or not it fired.
				if (rxBuffer.getHeader().getSvciCd() == 1)
					{

					} else {
				// wait for the unlock event of the child key
				GQ2SyncQueue queue = new GQ2SyncQueue();
				GQ2LockHandler lockHandler = new GQ2LockHandler(queue);
				setGQ2EventHandler(childKey, lockHandler);
				if (queue.get(lockTimeout) == null)
					{
				System.out.println("lock timeout!!! shut unlock");
			}
						setGQ2EventHandler(childKey, null);
					}
				break;
				case 8:
				// Mode 8 registers the handler for the key only after a successful reply; a null
				// handler removes it.
				setGQ2EventHandler(key, handler);
				break;
				default:
				break;
		}

		return rxBuffer;
			}

	/**
	 * Requires an active socket in the list.
	 */
	public SocketChannel getConnectedSocketChannel()
		{
		return sockets.getLastWebtSocket().getSocketChannel();
		}

	/**
	 * Returns the id that tpstart computes from the start reply.
	 */
	public int tpgetclid()
			{
		return myClid;
			}
	}
