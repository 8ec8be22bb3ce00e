/*
 * Tracks the connection state of one remote domain and hands out its single TuxInnerConnection.
 * acquireConnection blocks on this object's monitor until the state becomes CONNECTED or the
 * timeout passes. Meanwhile connecting, connected, success and failed move the state by the
 * DomainStatus rules and wake waiting callers. Every read or change of status happens inside a
 * synchronized method of this object.
 */
package tmax.jtc;

import java.net.Socket;

import tmax.common.util.logging.Journal;
import tmax.jtc.io.TuxInnerConnection;
import tmax.jtc.util.Status;
import tmax.webt.WebtException;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtTimer;

public class DomainStatusHandler {
	private Status status;
	/**
	 * Address of the live connection. It is set by success when the move to CONNECTED is accepted
	 * and cleared by closed.
	 */
	private DomainAddress current;
	private TuxedoRemoteDomain domain;
	/**
	 * Created once in the constructor; shutdown and failback shut it down but do not replace it.
	 */
	public TuxInnerConnection connection;
	private Journal logger;

	public DomainStatusHandler(TuxedoRemoteDomain domain, int min, int max, int compressThreshold, int inLogging,
			int inLoggingStart, int inLoggingEnd, int outLogging, int outLoggingStart, int outLoggingEnd) {
		this.domain = domain;
		this.status = DomainStatus.CLOSED;
		this.logger = WebtLogger.getLogger(domain.getDomainName());
		this.connection = new TuxInnerConnection(domain, min, max, compressThreshold, inLogging, inLoggingStart,
				inLoggingEnd, outLogging, outLoggingStart, outLoggingEnd);
	}

	public synchronized int getStatus() {
		return this.status.value();
	}

	public synchronized String getStatusString() {
		Status status = this.status;
		return Status.getStatus(this.status.value());
	}

	public synchronized boolean changeStatus(Status target) {
		if (this.status.isChangeableTo(target)) {
			this.status = target;
			return true;
		}
		return false;
	}

	public synchronized TuxInnerConnection acquireConnection(long timeout) throws WebtException {
		// The cases are the DomainStatus values. CLOSED and SHUTDOWN start a reconnect, CONNECTING
		// and ESTABLISHING wait for the attempt in progress, and CONNECTED returns at once. wait
		// releases this monitor, so success and failed can run while a caller waits.
		switch (this.status.value()) {
		case 0:
		case 99:
			if (this.status.value() == 99) {
				this.status = DomainStatus.CLOSED;
			}

			return this.reconnect(timeout);
		case 1:
		case 2:
			return this.waitConnection(timeout);
		case 3:
			return this.connection;
		default:
			throw new WebtException(12, MessageUtil.getText(this.domain.getDomainName(), 8699, this.status));
		}
	}

	public synchronized TuxInnerConnection getConnection() throws WebtException {
		if (this.status != DomainStatus.CONNECTED) {
			throw new WebtException(28, MessageUtil.getText(this.domain.getDomainName(), 8620));
		} else {
			return this.connection;
		}
	}

	public synchronized TuxInnerConnection peekConnection() throws WebtException {
		return this.connection;
	}

	public synchronized boolean closed() {
		if (this.logger.isLoggable(500)) {
			this.logger.debug(MessageUtil.getText(this.domain.getDomainName(), 8600, this.status));
		}

		if (this.changeStatus(DomainStatus.CLOSED)) {
			this.current = null;
			return true;
		} else {
			return false;
		}
	}

	public synchronized boolean connecting() {
		if (this.logger.isLoggable(500)) {
			this.logger.debug(MessageUtil.getText(this.domain.getDomainName(), 8601, this.status));
		}
		return this.changeStatus(DomainStatus.CONNECTING);
	}

	public synchronized boolean connected(DomainAddress address) {
		if (this.logger.isLoggable(500)) {
			this.logger.debug(MessageUtil.getText(this.domain.getDomainName(), 8602, address, this.status));
		}

		// ESTABLISHING is accepted only from CONNECTING. If the move is refused, the call still
		// returns true when the domain is already CONNECTED and this is the main address.
		if (this.changeStatus(DomainStatus.ESTABLISHING)) {
			return true;
		} else {
			return this.status == DomainStatus.CONNECTED && address.isMainAddress();
		}
	}

	public synchronized void success(DomainAddress address) {
		if (this.logger.isLoggable(500)) {
			this.logger.debug(MessageUtil.getText(this.domain.getDomainName(), 8603, address, this.status));
		}

		// Accepted only from ESTABLISHING. Waiters are woken either way so they can re-check the
		// state.
		if (this.changeStatus(DomainStatus.CONNECTED)) {
			this.current = address;
		}

		this.logger.dev("notify all");
		this.notifyAll();
	}

	public synchronized void failed(DomainAddress address) {
		if (this.logger.isLoggable(500)) {
			this.logger.debug(MessageUtil.getText(this.domain.getDomainName(), 8604, address, this.status));
		}

		// CONNECTING cannot move to CLOSED, and CLOSED cannot move to itself. So a new attempt on
		// this address is scheduled only when the state was ESTABLISHING or CONNECTED.
		if (this.changeStatus(DomainStatus.CLOSED) && this.changeStatus(DomainStatus.CONNECTING)) {
			this.domain.schedule(address, false, false);
		}

		this.notifyAll();
	}

	public synchronized void shutdown() {
		if (this.logger.isLoggable(500)) {
			this.logger.debug(MessageUtil.getText(this.domain.getDomainName(), 8605, this.status));
		}

		this.connection.shutdown();
		// Refused without error when the state is already SHUTDOWN.
		this.changeStatus(DomainStatus.SHUTDOWN);
	}

	public synchronized void failback() {
		if (this.logger.isLoggable(500)) {
			this.logger.debug(MessageUtil.getText(this.domain.getDomainName(), 8606, this.status));
		}

		this.connection.shutdown();
		// Assigned directly, bypassing the DomainStatus checks, so ESTABLISHING is set from any
		// state.
		this.status = DomainStatus.ESTABLISHING;
		if (this.logger.isLoggable(-2147483647)) {
			this.logger.dev("failback end" + this.status);
		}

	}

	private TuxInnerConnection waitConnection(long timeout) throws WebtException {
		WebtTimer timer = new WebtTimer(timeout);
		// Loops on spurious wakeups. An interrupt restores the thread's flag and ends the wait.
		// getConnection then throws if the state is still not CONNECTED.
		while (this.status != DomainStatus.CONNECTED && timer.remaining() > 0L) {
			try {
				this.wait(timer.remaining());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}

			timer.elapsed();
		}

		// Throws if the loop ended by timeout or interrupt before CONNECTED was reached.
		return this.getConnection();
	}

	private TuxInnerConnection reconnect(long timeout) throws WebtException {
		// Asks the domain to schedule new connection attempts, then waits as in the CONNECTING
		// case.
		this.domain.scheduleAll(false, false);
		return this.waitConnection(timeout);
	}

	public String getCurrentAddress() {
		// Returns "x" while no connection address is recorded.
		return this.current == null ? "x" : this.current.toString();
	}

	public TuxInnerConnection getInnerConnection() {
		return this.connection;
	}

	public void reserveAccpetedSocket(Socket socket) {
		this.getInnerConnection().reserveAccpetedSocket(socket);
	}

	public boolean isNewer() {
		return this.connection.isNewer();
	}

	public void setNewer(boolean newer) {
		this.connection.setNewer(newer);
	}
}
