/*
 * Client-side handle for calling services in one remote domain. Each call fetches the domain's
 * current inner connection through the domain, sometimes waiting with a WebtTimer, and delegates
 * to it. This class adds only the choice of timeout and the masking of transaction flags. For its
 * special cases caculateTimeout returns 0 or -1, the BLOCK_TIMEOUT and NOBLOCK_TIMEOUT values.
 */
package tmax.jtc;

import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxCallDescripter;
import tmax.jtc.io.TuxInnerConnection;
import tmax.webt.WebtAttribute;
import tmax.webt.WebtException;
import tmax.webt.WebtServiceException;
import tmax.webt.WebtTransaction;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtTimer;

public class TuxConnection {
	private final TuxedoRemoteDomain domain;
	/**
	 * Never assigned here. While it is null, tpsend sends flags unmasked and caculateTimeout skips
	 * the transaction branch.
	 */
	protected WebtTransaction transaction;
	public static final int BLOCK_TIMEOUT = 0;
	public static final int NOBLOCK_TIMEOUT = -1;
	/**
	 * A negative value means the connection's default TX block timeout is used; see
	 * getTxBlocktimeout.
	 */
	protected int userTxBlockTimeout = -1;
	private int clusteringSiblingCount = 0;

	public TuxConnection(String domainName) throws WebtServiceException {
		// The clustering count is read before the domain is resolved. The second constructor also
		// passes the service name to the domain lookup.
		this.clusteringSiblingCount = TuxedoManager.getManager().getClusteringCount(domainName);
		this.domain = TuxedoManager.getManager().getDomain(domainName);
	}

	public TuxConnection(String domainName, String serviceName) throws WebtServiceException {
		this.clusteringSiblingCount = TuxedoManager.getManager().getClusteringCount(domainName);
		this.domain = TuxedoManager.getManager().getDomain(domainName, serviceName);
	}

	public String getDomainName() {
		return this.domain.getDomainName();
	}

	public void setTPtimeout(int sec) {
		this.getConnection().setTPtimeout(sec);
	}

	public void setTXtimeout(int sec) {
		this.getConnection().setTXtimeout(sec);
	}

	public long getTPtimeout() {
		return this.getConnection().getTPtimeout();
	}

	public long getTpcalltimeout(int flag) {
		return this.getConnection().getTpcallTimeout(flag);
	}

	public long getTXtimeout() {
		return this.getConnection().getTXtimeout();
	}

	/**
	 * The send and the reply wait use the same timer.
	 */
	TuxBuffer tpcall(TuxBuffer txBuffer, String svcname, int flag, WebtTimer timer) throws WebtException {
		TuxCallDescripter cd = this.tpacall(txBuffer, svcname, flag, timer);
		return this.tpgetrply(cd, flag, timer);
	}

	TuxBuffer tpcall(TuxBuffer txBuffer, String svcname, int flag, int timeout) throws WebtException {
		TuxCallDescripter cd;
		// Zero or negative seconds skip the timer, and the reply wait gets timeout*1000, so -1
		// becomes -1000. A positive value such as 5 builds a timer of 5000 that both steps share.
		if (timeout <= 0) {
			cd = this.tpacall(txBuffer, svcname, flag);
			return this.tpgetrply(cd, flag, timeout);
		} else {
			WebtTimer timer = new WebtTimer(timeout * 1000);
			cd = this.tpacall(txBuffer, svcname, flag, timer);
			return this.tpgetrply(cd, flag, timer);
		}
	}

	TuxCallDescripter tpacall(TuxBuffer txBuffer, String svcname, int flag) throws WebtException {
		return this.getConnection().tpacall(txBuffer, svcname, flag);
	}

	TuxCallDescripter tpacall(TuxBuffer txBuffer, String svcname, int flag, WebtTimer timer) throws WebtException {
		TuxInnerConnection connection = null;

		connection = this.getConnection(timer);

		// Goes ahead only when the domain returned a connection and timer.elapsed() is positive;
		// otherwise it fails with error 28.
		if (timer.elapsed() > 0L && connection != null) {
			return connection.tpacall(txBuffer, svcname, flag, timer);
		} else {
			throw new WebtException(28, MessageUtil.getText(this.domain.getDomainName(), 8608));
		}
	}

	TuxBuffer tpgetrply(TuxCallDescripter cd, int flag, int timeout) throws WebtException {
		return this.getConnection().tpgetrply(cd, flag, timeout * 1000);
	}

	TuxBuffer tpgetrply(TuxCallDescripter cd, int flag, WebtTimer timer) throws WebtException {
		TuxInnerConnection connection = null;

		connection = this.getConnection(timer);

		if (timer.elapsed() > 0L && connection != null) {
			return connection.tpgetrply(cd, flag, timer.elapsed());
		} else {
			throw new WebtException(28, MessageUtil.getText(this.domain.getDomainName(), 8608));
		}
	}

	private TuxInnerConnection getConnection() {
		return this.domain.getConnection();
	}

	private TuxInnerConnection getConnection(WebtTimer timer) {
		return this.domain.getConnection(timer);
	}

	public TuxCallDescripter tpconnect(TuxBuffer sndbuf, String svcname, int flag, boolean recvNext)
			throws WebtException {
		WebtAttribute attribute = new WebtAttribute(flag);
		return this.tpconnect(sndbuf, svcname, attribute, recvNext);
	}

	public TuxCallDescripter tpconnect(TuxBuffer sndbuf, String svcname, WebtAttribute attribute, boolean recvNext)
			throws WebtException {
		long timeout = this.caculateTimeout(attribute);
		return this.getConnection().tpconnect(sndbuf, svcname, attribute, timeout);
	}

	public void tpsend(TuxCallDescripter queue, TuxBuffer txBuffer, int flag, boolean recvNext) throws WebtException {
		WebtAttribute attribute = new WebtAttribute(flag);
		this.tpsend(queue, txBuffer, attribute, recvNext);
	}

	public void tpsend(TuxCallDescripter queue, TuxBuffer txBuffer, WebtAttribute attribute, boolean recvNext)
			throws WebtException {
		// When a transaction is present, it masks the flag bits before the timeout is chosen from
		// them.
		attribute = this.transaction == null ? attribute : this.transaction.maskTransactionFlag(attribute);
		long timeout = this.caculateTimeout(attribute);
		this.getConnection().tpsend(queue, txBuffer, attribute, timeout);
	}

	public TuxBuffer tprecv(TuxCallDescripter queue, int flag) throws WebtException {
		WebtAttribute attribute = new WebtAttribute(flag);
		return this.tprecv(queue, attribute);
	}

	public TuxBuffer tprecv(TuxCallDescripter queue, WebtAttribute attribute) throws WebtException {
		// A null attribute becomes a default one, which is then masked with 289 before the timeout
		// is chosen.
		attribute = this.maskNull(attribute);
		attribute.mask(289);
		long timeout = this.caculateTimeout(attribute);
		return this.getConnection().tprecv(queue, attribute, timeout);
	}

	public void tpdiscon(TuxCallDescripter queue) throws WebtException {
		this.getConnection().tpdiscon(queue);
	}

	private WebtAttribute maskNull(WebtAttribute attribute) {
		return attribute == null ? new WebtAttribute() : attribute;
	}

	/**
	 * Order matters. A started transaction wins first; then flag 32 or 512 gives 0; then flag 1
	 * gives -1; otherwise the TP timeout times 1000 is used, so 30 gives 30000. In a transaction
	 * the larger of the remaining time and the block timeout times 1000 is used: remaining 2000
	 * and block 3 give 3000, and if both are 0 the result is -1.
	 */
	protected long caculateTimeout(WebtAttribute attribute) {
		long timeout;
		if (this.transaction != null && this.transaction.isTransactionStarted()) {
			timeout = Math.max(this.transaction.getTransactionRemaining(), this.getTxBlocktimeout() * 1000);
			return timeout != 0L ? timeout : -1L;
		} else if (attribute.isSet(32) || attribute.isSet(512)) {
			return 0L;
		} else if (attribute.isSet(1)) {
			return -1L;
		} else {
			timeout = this.getTPtimeout();
			return timeout * 1000L;
		}
	}

	public int getTxBlocktimeout() {
		TuxInnerConnection con = this.getConnection();
		// A userTxBlockTimeout below 0 falls back to the connection default, so 0 or more
		// overrides it.
		return this.userTxBlockTimeout < 0 ? con.getDefaultTXBlocktimeout() : this.userTxBlockTimeout;
	}

	public TuxCallDescripter tpacall(TuxBuffer input, String svcname, int flag, TuxAsyncMsgListener listener,
			TuxedoXid xid) throws WebtException {
		// Passes the listener and xid straight through, without choosing a timeout or masking
		// flags here.
		return this.getConnection().tpacall(input, svcname, flag, listener, xid);
	}

	public boolean isNewer() {
		return this.getConnection().isNewer();
	}

	public void setNewer(boolean newer) {
		this.getConnection().setNewer(newer);
	}

	public TuxedoRemoteDomain getDomain() {
		return this.domain;
	}

	public int getClusteringSiblingCount() {
		return this.clusteringSiblingCount;
	}
}
