package tmax.webt;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;
import tmax.webt.transaction.LocalTransactionStatus;
import tmax.webt.transaction.LocalTransactionStatusHandler;
import tmax.webt.transaction.TransactionResult;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;

/**
 * Local transaction branch bound to a WebtConnection.<br>
 * Constructing this object registers it as the transaction of the connection.
 */

public class WebtTransaction implements TransactionResult {

	/** Transaction status of local transaction handler*/
	private final LocalTransactionStatusHandler handler;

	/** Whether transaction is chained or not*/
	private boolean chained;

	/** Transaction started time : millisecond*/
	private long txStartTime;
	/** Transaction time-over time : millisecond*/
	private long txTimeoutDue;

	/** WebtConnection linked to WebtTransaction object*/
	private final WebtConnection connection;

	private final WebtConnectionID connectionID;
	private final Journal logger;

	/**
	 * Constructs a Transaction object from a connection.
	 */
	public WebtTransaction(WebtConnection conn) {
		// Registers this object with the connection before reading the handler. getConnection()
		// must not be null.
		this.connection = conn;
		connection.setTransaction(this);
		this.connectionID = connection.getConnection().getConnectionID();
		this.handler = connection.getConnection().getLocalTransactionHandler();
		logger = WebtLogger.getLogger(connectionID);
	}




	// local transaction branch management

	/**
	 * Starts the transaction branch.
	 *
	 * @return TX_OK  Normal start
	 */
	public int begin() throws WebtTXException {
		logger.debug(MessageUtil.getText(connectionID, 7000));
		// Start time and due time are set only when the handler reports a new start; otherwise the
		// earlier values stay. Failures are thrown, so the return value is always 0.
		boolean initiated = this.handler.checkBeginnable(LocalTransactionStatus.READY);
		if (initiated) {
			this.txStartTime = System.currentTimeMillis();
			// The timeout is in seconds; for example 30 s gives due = start + 30000 ms.
			this.txTimeoutDue = txStartTime + connection.getTxTimeout() * 1000;
		}
		return 0;
	}


	/**
	 * Commits the transaction.
	 *
	 * Throws TX_PROTOCOL_ERROR while a Topend conversation is in progress.
	 *
	 * @return TX_OK           Normal commit
	 *         TX_ROLLBACK     Rolled back instead of committed.
	 *         the return code received from the server otherwise;
	 *         TX_NO_BEGIN is added when the next chained transaction fails to start.
	 */
	public int commit() throws WebtTXException {
		if (this.connection.getConnection().isTopendConversation()) {
			// -5 is TX_PROTOCOL_ERROR.
			throw new WebtTXException(MessageUtil.getText(connectionID, 7001, String.valueOf(-5)), -5);
		}
		logger.debug(MessageUtil.getText(connectionID, 7002));
		try {
			// The results are added. For example TX_ROLLBACK(-2) plus a failed chain(-100) gives
			// -102, TX_ROLLBACK_NO_BEGIN. If the commit throws, the chain is not attempted.
			return commitTransaction() + checkChain();
		} finally {
			logger.debug(MessageUtil.getText(connectionID, 7003));
		}
	}

	/**
	 * Rollbacks the transaction.
	 *
	 * @return TX_OK            Normal rolled back
	 *         TX_COMMITTED     Transaction already committed.
	 *         the return code received from the server otherwise;
	 *         TX_NO_BEGIN is added when the next chained transaction fails to start.
	 */
	public int rollback() throws WebtTXException {
		logger.debug(MessageUtil.getText(connectionID, 7004));
		try {
			return rollbackTransaction() + checkChain();
		} finally {
			logger.debug(MessageUtil.getText(connectionID, 7005));
		}
	}

	/**
	 * Sets whether a new transaction is begun automatically after commit or rollback.
	 */
	public void setChained(boolean chained) {
		this.chained = chained;
	}

	/**
	 * Returns whether a new transaction is begun automatically after commit or rollback.
	 */
	public boolean isChained() {
		return chained;
	}

	/**
	 * Sets the transaction timeout in seconds.
	 */
	public void setTimeout(int timeout) {
		connection.setTxtimeout(timeout);
	}

	/**
	 * Returns the transaction timeout in seconds.
	 */
	public int getTimeout() {
		return connection.getTxTimeout();
	}

	/**
	 * Returns the remained timing out time in milliseconds
	 */
	public long getTransactionRemaining() {
		// Negative once the due time has passed.
		return txTimeoutDue - System.currentTimeMillis();
	}

	/**
	 * Sets the blocking timeout in seconds.
	 */
	public void setBlockTimeout(int timeout) {
		connection.setTxBlocktimeout(timeout);
	}

	/**
	 * Returns the blocking timeout in seconds.
	 */
	public int getBlockTimeout() {
		return connection.getTxBlocktimeout();
	}

	public void setRollbackOnly() {
		this.handler.changeStatus(LocalTransactionStatus.ROLLBACK_ONLY);
	}

	public void checkRollbackOnly() throws WebtTXException {
		this.handler.checkRollbackMarkable(LocalTransactionStatus.ROLLBACK_ONLY);
	}

	public WebtAttribute maskTransactionFlag(WebtAttribute attribute) throws WebtServiceException, WebtTXException {

		// When flag 8 is set, the attribute is returned untouched and no timeout or status check
		// is done.
		if (attribute.isSet(8)) {
			return attribute;
		}
		// An expired transaction is marked rollback-only before throwing, so a later commit rolls
		// back.
		if (isTransactionStarted() && checkTransactionTimeout()) {
			// rollback only
			if (logger.isLoggable(700)) {
				logger.log(MessageUtil.getText(connectionID, 7006));
			}
			throw new WebtServiceException(13, MessageUtil.getText(connectionID, 7006));
		}

		boolean piggyBack = handler.checkServiceCallable(LocalTransactionStatus.ACTIVE);
		if (piggyBack) {
			// Added only while the handler allows a service call in ACTIVE status.
			attribute.add(67108864);
			logger.debug(MessageUtil.getText(connectionID, 7007));
		}

		return attribute;
	}

	public boolean isTransactionStarted() {
		// Status 0 means no transaction is started.
		return handler.getStatus() != 0;
	}

	private boolean checkTransactionTimeout() {
		// Measured from txStartTime with the current timeout, so a timeout changed after begin
		// applies at once.
		if ((System.currentTimeMillis() - txStartTime) > connection.getTxTimeout() * 1000) {
			this.handler.changeStatus(LocalTransactionStatus.ROLLBACK_ONLY);
			return true;
		}
		return false;
	}

	// Rolls back instead of committing when the transaction has timed out or is marked rollback-only
	private int commitTransaction() throws WebtTXException {

		// The timeout is checked before the status, so an expired transaction is rolled back
		// without a commit attempt.
		if (checkTransactionTimeout()) {
			logger.debug(MessageUtil.getText(connectionID, 7052));
			return commitToRollback();
		}

		try {
			boolean needCommit = this.handler.checkCommittable(LocalTransactionStatus.COMMITTING, getBlockTimeout());
			if (!needCommit) {
				// null transaction
				return 0;
			}
		} catch (WebtTXException e) {
			// Status 6 turns the failed commit check into a rollback. Any other error propagates.
			if (this.handler.getStatus() == 6) {
				return commitToRollback();
			} else {
				throw e;
			}
		}

		try {
			return completeTransaction(32);
		} finally {
			// Runs even when completeTransaction throws.
			this.handler.committed();
		}
	}

	private int rollbackTransaction() throws WebtTXException {
		try {
			boolean needRollback = handler.checkRollbackable(LocalTransactionStatus.ROLLING_BACK, getBlockTimeout());
			if (!needRollback) {
				// null transaction
				return 0;
			}
		} catch (WebtTXException e) {
			// TX_COMMITTED(-9) is returned as a value, not thrown.
			if (e.getTXErrorCode() == -9) {
				return -9;
			} else {
				throw e;
			}
		}

		try {
			return completeTransaction(33);
		} finally {
			handler.rolledback();
		}
	}

	private int commitToRollback() throws WebtTXException {
		int result = rollbackTransaction();
		// Only a rollback reporting TX_COMMITTED(-9) yields TX_OK. Every other outcome, including
		// 0, yields TX_ROLLBACK(-2).
		return result == -9 ? 0 : -2;
	}

	private int completeTransaction(int decision) throws WebtTXException {
		WebtBuffer rxBuffer = sendDecision(decision);

		// the reply message type is the decision plus 1000
		WebtHeader rxHeader = rxBuffer.getHeader();
		// Commit (32) expects reply type 1032 and rollback (33) expects 1033. On a mismatch the
		// handler is marked failed.
		if (rxHeader.getMessageType() != decision + 1000) {
			handler.failed();
			throw new WebtTXException(MessageUtil.getText(connectionID, 7050, String.valueOf(decision)), rxHeader.getReturnCode());
		} else {
			return rxHeader.getReturnCode();
		}
	}

	private WebtBuffer sendDecision(int decision) throws WebtTXException {
		try {
			WebtBuffer txBuffer = new WebtControlBuffer(decision);
			// The block timeout is converted from seconds to milliseconds.
			return connection.txcall(txBuffer, getBlockTimeout() * 1000);
		} catch (WebtException e) {
			handler.failed();
			// Any send failure becomes TX_FAIL(-7) after marking the handler failed. The original
			// exception is not attached.
			throw new WebtTXException(MessageUtil.getText(connectionID, 7051, String.valueOf(decision)), -7);
		}
	}

	/**
	 * A failed chained begin is returned as -100 rather than thrown, so the completed result is
	 * kept.
	 */
	private int checkChain() {
		if (!chained) {
			return 0;
		}

		try {
			begin();
			return 0;
		} catch (WebtTXException te) {
			return -100;
		}
	}

}
