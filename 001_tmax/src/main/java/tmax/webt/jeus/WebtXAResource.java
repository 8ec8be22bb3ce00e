package tmax.webt.jeus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtBuffer;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtInnerConnection;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtTimer;

/**
 * <p>
 * XAResource interface for Webtob.
 * </p>
 */
public class WebtXAResource implements XAResource {

	private static final boolean FORCED_RECOVER = true;

	/**
	 * Read once at class load from the tmax.webt.xid.log system property. When true, the xid trace
	 * in every XA call is written even if the logger level would suppress it.
	 */
	private static final boolean FORCED_XID_LOG = Boolean.getBoolean("tmax.webt.xid.log");

	/**
	 * logger journal
	 */
	private final Journal logger;

	/**
	 * Connection Identifier
	 */
	private final WebtConnectionID connectionID;

	private final WebtInnerConnection connection;

    /**
     * transaction timer
     */
	private final WebtTimer timer;

	/**
	 * This is the wait for the reply to each XA control message, in seconds. It is converted to
	 * milliseconds at every xacall.
	 */
	private final int txBlockTimeout;
	/**
	 * transaction timout value in second
	 */
	private int transactionTimeout;

	/**
	 * Xid mapper
	 */
	private XidMapper xidMapper;


	/**
	 * Constructor for WebtXAResource.
	 *
	 * @param connection
	 */
	public WebtXAResource(WebtInnerConnection connection) {
		this.connection = connection;
		connectionID = connection.getConnectionID();
		transactionTimeout = connection.getDefaultTXtimeout();
		txBlockTimeout = connection.getDefaultTXBlocktimeout();
		timer = new WebtTimer();

		this.logger = WebtLogger.getLogger(connectionID);
		// This must run before createMapper, because it creates the shared table that createMapper
		// reads. Repeated calls do nothing.
		XidMapperManager.init(logger);

		// With JCA each connection group gets its own mapper, keyed by group name. Otherwise all
		// resources share the default mapper, and the path and file given here are ignored.
		if (connection.isMakeJCA()) {
			xidMapper = XidMapperManager.createMapper(connectionID.getGroupName(), connection.getXidMapperPath(), connection
					.getXidMapperFile(), logger);
		} else {
			xidMapper = XidMapperManager.createMapper(null, connection.getXidMapperPath(), connection.getXidMapperFile(), logger);
		}
	}

	/**
	 * Method start. send tpbegin command To server process
	 *
	 * @see javax.transaction.xa.XAResource#start(Xid, int)
	 */
	public void start(Xid xid, int flags) throws XAException {
		if (logger.isLoggable(500) || FORCED_XID_LOG)
			logger.info(MessageUtil.getText(connectionID, 8000, xid, Integer.toHexString(flags)));

		// 1. generate TMAX XID
		int bqid = createBranchID();
		ExternalXid exid = new ExternalXid(xid);
		TmaxXid txid = xidMapper.acquireTmaxXid(exid, bqid);
		if (logger.isLoggable(500) || FORCED_XID_LOG)
			logger.info(MessageUtil.getText(connectionID, 8001, exid, txid));

		// A running timer means the transaction is being rejoined after end. Resuming keeps the
		// time already used instead of granting a fresh timeout.
		boolean freshTimer = !timer.isStarted();
		if (!freshTimer) {
			// 2. resume
			timer.resume();
		} else {
			// 3. start timer
			timer.start(transactionTimeout * 1000);
		}

		try {
			// 4. transmit tpbegin request
			WebtBuffer txBuffer = new WebtControlBuffer(149);
			txBuffer.setBytes(serialize(txid)); // set xid body
			WebtBuffer rxBuffer = connection.xacall(txBuffer, txBlockTimeout * 1000);
			WebtHeader rxHeader = rxBuffer.getHeader();
			int rcode = rxHeader.getMessageType();
			// A reply of this message type marks a refused begin, and its return code becomes the
			// XA error code.
			if (rcode == 2149) {
				logger.debug(MessageUtil.getText(connectionID, 8003));
				throw new XAException(rxHeader.getReturnCode()); // set errorcode
			}
			if (logger.isLoggable(500))
				logger.log(MessageUtil.getText(connectionID, 8002));
		} catch(XAException xae) {
			if (freshTimer) timer.close();
			throw xae;
		} catch (Exception wie) {
			if (freshTimer) timer.close();
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 8003, wie));
			// Any transport or serialization failure is reported as XAER_RMFAIL.
			throw new XAException(XAException.XAER_RMFAIL);
		} finally {
			timer.elapsed();
		}
	}

	/**
	 * Method end. send tpsuspend command To server process
	 *
	 * @see javax.transaction.xa.XAResource#end(Xid, int)
	 */
	public void end(Xid xid, int flags) throws XAException {
		if (logger.isLoggable(500) || FORCED_XID_LOG)
			logger.info(MessageUtil.getText(connectionID, 8004, xid, Integer.toHexString(flags)));
		timer.elapsed();

		ExternalXid exid = new ExternalXid(xid);
		// This throws XAER_NOTA before anything is sent if no start mapped this xid.
		TmaxXid txid = xidMapper.getTmaxXid(exid);

		try {
			// 1. transmit tpsuspend request
			WebtBuffer txBuffer = new WebtControlBuffer(150);
			txBuffer.setBytes(serialize(txid)); // set xid body
			WebtBuffer rxBuffer = connection.xacall(txBuffer, txBlockTimeout * 1000);
			WebtHeader rxHeader = rxBuffer.getHeader();
			int rcode = rxHeader.getMessageType();
			// Unlike start, success is checked positively: any other message type is a failure.
			if (rcode != 1150) {
				if (logger.isLoggable(700))
					logger.log(MessageUtil.getText(connectionID, 8006));
				throw new XAException(rxHeader.getReturnCode()); // set errorcode
			}
			if (logger.isLoggable(500))
				logger.debug(MessageUtil.getText(connectionID, 8005));
			// 2. pause timer
			timer.suspend();
		} catch(XAException xae) {
			throw xae;
		} catch (Exception wie) {
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 8006), wie);
			throw new XAException(XAException.XAER_RMFAIL);
		} finally {
			timer.elapsed();
		}
	}

	/**
	 * Method prepare. Prepare XID To server process
	 *
	 * @see javax.transaction.xa.XAResource#prepare(Xid)
	 */
	public int prepare(Xid xid) throws XAException {
		if (logger.isLoggable(500) || FORCED_XID_LOG)
			logger.info(MessageUtil.getText(connectionID, 8007, xid));
		timer.elapsed();

		ExternalXid exid = new ExternalXid(xid);
		TmaxXid txid = xidMapper.getTmaxXid(exid);

		// 1. prepare
		try {
			// 1. transmit TPPREPARE request
			WebtBuffer txBuffer = new WebtControlBuffer(112);
			txBuffer.setBytes(serialize(txid)); // set xid body
			WebtBuffer rxBuffer = connection.xacall(txBuffer, txBlockTimeout * 1000);
			WebtHeader rxHeader = rxBuffer.getHeader();
			// Prepare checks the return code, not the message type, because both XA_OK and
			// XA_RDONLY count as success.
			int rcode = rxHeader.getReturnCode();
			if (rcode == XAResource.XA_OK || rcode == XAResource.XA_RDONLY) {
				if (logger.isLoggable(500))
					logger.debug(MessageUtil.getText(connectionID, 8008));
				// A read-only branch gets no commit or rollback afterwards, so its timer is closed
				// and its xid link is removed here.
				if (rcode == XAResource.XA_RDONLY) { // need to close timer
					xidMapper.removeLink(exid);
					timer.close();
				}
				return rcode; // ok or read-only case.
			}
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 8009));
			throw new XAException(rcode); // other errorcode
		} catch(XAException xae) {
			throw xae;
		} catch (Exception wie) {
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 8009), wie);
			throw new XAException(XAException.XAER_RMFAIL);
		} finally {
			timer.elapsed();
		}
	}

	/**
	 * Method commit. Commit XID To server process
	 *
	 * @see javax.transaction.xa.XAResource#commit(Xid, boolean)
	 */
	public void commit(Xid xid, boolean onePhase) throws XAException {
		if (logger.isLoggable(500) || FORCED_XID_LOG)
			logger.info(MessageUtil.getText(connectionID, 8010, xid, (onePhase ? " 1PC" : " 2PC")));
		timer.elapsed();
		
		// One-phase commit runs prepare first. A read-only result ends the call with nothing to
		// commit. A prepare failure has already rolled back and surfaces as XA_RBROLLBACK.
		if(onePhase) {
			int result = preapareOnePhase(xid);
			if (result == XAResource.XA_RDONLY) {
				return;
			}
		}
		
		ExternalXid exid = new ExternalXid(xid);
		TmaxXid txid = xidMapper.getTmaxXid(exid);
		
		// 1. commit
		try {
			// 1. transmit TPCOMMIT request
			WebtBuffer txBuffer = new WebtControlBuffer(113);
			// Branches flagged by XidMapper.getRecoveredXid are sent with this svci flag; all
			// others are sent with 0.
			txBuffer.getHeader().setSvciFlags(txid.isRecover()?268435456:0);
			txBuffer.setBytes(serialize(txid));
			WebtBuffer rxBuffer = connection.xacall(txBuffer, txBlockTimeout * 1000);
			WebtHeader rxHeader = rxBuffer.getHeader();
			int rcode = rxHeader.getMessageType();
			// On success the mapping and its stored record are dropped, so recover stops reporting
			// this xid.
			if (rcode == 1113) {
				if (logger.isLoggable(500))
					logger.debug(MessageUtil.getText(connectionID, 8011));
				// remove link between recovered branch and origin external xid.
				xidMapper.removeLink(exid);
				timer.close();
				return;
			}
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 8012));
			throw new XAException(rxHeader.getReturnCode()); // set errorcode
		} catch(XAException xae) {
			// XAER_NOTA means the server has no such branch, so the local link is dropped as well.
			// Any other error keeps the link for a later retry or recover.
			if(xae.errorCode == XAException.XAER_NOTA) {
				xidMapper.removeLink(exid);
			}
			throw xae;
		} catch (Exception wie) {
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 8012), wie);
			throw new XAException(XAException.XAER_RMFAIL);
		}
	}

	/**
	 * Method rollback. Rollback XID To server process
	 *
	 * @see javax.transaction.xa.XAResource#rollback(Xid)
	 */
	public void rollback(Xid xid) throws XAException {
		if (logger.isLoggable(500) || FORCED_XID_LOG)
			logger.info(MessageUtil.getText(connectionID, 8013, xid));
		timer.elapsed();

		ExternalXid exid = new ExternalXid(xid);
		TmaxXid txid = xidMapper.getTmaxXid(exid);
		
		// 1. rollback
		try {
			// 1. transmit TPABORT request
			WebtBuffer txBuffer = new WebtControlBuffer(114);
			// Same recovered-branch flag rule as commit.
			txBuffer.getHeader().setSvciFlags(txid.isRecover()?268435456:0);
			txBuffer.setBytes(serialize(txid));
			WebtBuffer rxBuffer = connection.xacall(txBuffer, txBlockTimeout * 1000);
			WebtHeader rxHeader = rxBuffer.getHeader();
			int rcode = rxHeader.getMessageType(); 
			if (rcode == 1114) {
				if (logger.isLoggable(500))
					logger.debug(MessageUtil.getText(connectionID, 8014));
				// remove link between recovered branch and origin external xid.
				xidMapper.removeLink(exid);
				timer.close();
				return;
			}
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 8015));
			throw new XAException(rxHeader.getReturnCode()); // set errorcode
		} catch(XAException xae) {
			// Same link handling on XAER_NOTA as commit.
			if(xae.errorCode == XAException.XAER_NOTA) {
				xidMapper.removeLink(exid);
			}
			throw xae;
		} catch (Exception wie) {
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 8015), wie);
			throw new XAException(XAException.XAER_RMFAIL);
		}
	}

	/**
	 * Method recover return the external XIDs kept by the xid mapper.
	 *
	 * @param flag
	 * @return Xid[]
	 * @see javax.transaction.xa.XAResource#recover(int)
	 */
	public Xid[] recover(int flag) throws XAException {
		// The answer comes only from the local mapper; the server is not asked, and the flag is
		// only logged.
		if (logger.isLoggable(500) || FORCED_XID_LOG)
			logger.info(MessageUtil.getText(connectionID, 8016, Integer.toHexString(flag)));
		// 1. get external XID list
		return xidMapper.getExternalXidList();
	}

	/**
	 * Method forget.
	 *
	 * @param xid
	 * @throws XAException
	 * @see javax.transaction.xa.XAResource#forget(Xid)
	 */
	public void forget(Xid xid) throws XAException {
		// forget always fails with XAER_PROTO.
		throw new XAException(XAException.XAER_PROTO);
	}

	/**
	 * Method getTransactionTimeout.
	 *
	 * @return int
	 * @throws XAException
	 * @see javax.transaction.xa.XAResource#getTransactionTimeout()
	 */
	public int getTransactionTimeout() throws XAException {
		return transactionTimeout;
	}

	/**
	 * Method setTransactionTimeout.
	 *
	 * @param seconds
	 * @return boolean
	 * @throws XAException
	 * @see javax.transaction.xa.XAResource#setTransactionTimeout(int)
	 */
	public boolean setTransactionTimeout(int seconds) throws XAException {
		long remaining = timer.remaining();
		// Example: with 10 s remaining, setTransactionTimeout(30) prolongs by 20000 ms. With 40 s
		// remaining it prolongs by 0. The new value applies in full at the next start on a stopped
		// timer.
		timer.prolong( Math.max(remaining, seconds * 1000) - remaining); // only extends, never shortens the running timer
		transactionTimeout = seconds;
		return true;
	}

	/**
	 * Method isTransacted. chk Transaction started.
	 *
	 * @return boolean
	 */
	public boolean isTransacted() {
		return timer.isActive();
	}

	/**
	 * Method isSameRM.
	 *
	 * @see javax.transaction.xa.XAResource#isSameRM(XAResource)
	 */
	public boolean isSameRM(XAResource xares) throws XAException {
		if(!(xares instanceof WebtXAResource)) return false;
		
		WebtXAResource another = (WebtXAResource)xares;
		try {
			// Branch ids serve as RM identity. createBranchID always returns 0, so any two
			// WebtXAResource instances count as the same RM.
			int mybqid = createBranchID();
			int anotherbqid = another.createBranchID();
			return (mybqid == anotherbqid);
		} catch(XAException e) {
			return false;
		}
	}

	/**
	 * Method preapareOnePhase
	 *
	 * @param xid
	 * @throws XAException
	 */
	private int preapareOnePhase(Xid xid) throws XAException {
		try{
			// If prepare fails, the branch is rolled back before XA_RBROLLBACK is thrown. An
			// XAException from that rollback propagates instead.
			return prepare(xid);
		}catch(XAException e){
			if(logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 8020), e);
			rollback(xid);
			throw new XAException(XAException.XA_RBROLLBACK);
		}
	}

	/**
	 * Method createBranchID
	 *
	 * @return branch ID
	 * @throws XAException
	 */
	private int createBranchID() throws XAException {
		return 0;
	}


	public byte[] serialize(TmaxXid serializable) throws IOException {
		// This is only an initial capacity (17 bytes for interop xids, 12 otherwise); the stream
		// grows if more is written.
		ByteArrayOutputStream bao = new ByteArrayOutputStream(serializable.isInterop()? 17:12);
		DataOutputStream out = new DataOutputStream(bao);
		serializable.serialize(out);
		return bao.toByteArray();
	}
}
