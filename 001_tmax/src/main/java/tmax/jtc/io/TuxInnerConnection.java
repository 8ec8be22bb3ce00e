/*
 * Keeps one remote domain session and turns the call, dialogue and XA operations into request
 * headers sent through its current TuxTransceiver. The transceiver reference is swapped under this
 * object's monitor, so a call made during a reconnect either fails with error 28 or uses the new
 * session. Every header takes its number from the shared sequence counter. Open dialogues are
 * tracked by index, host transactions map to their enlisted XA resource, and call counts per
 * service feed the statistics getters.
 */
package tmax.jtc.io;

import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.transaction.Transaction;

import tmax.common.util.logging.Journal;
import tmax.jtc.TuxAsyncMsgListener;
import tmax.jtc.TuxServiceException;
import tmax.jtc.TuxServiceFailException;
import tmax.jtc.TuxedoRemoteDomain;
import tmax.jtc.jeus.TuxXAResource;
import tmax.webt.WebtAttribute;
import tmax.webt.WebtDialogueException;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TransactionManager;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.SynchronizedInt;
import tmax.webt.util.WebtTimer;

/**
 * The session with one remote domain. prepareSession runs the start handshake on a new socket
 * (TPSTART out when we dialled, TPSTART_RPLY out when we accepted) and starts
 * the transceiver's reader; the call methods build the request headers and turn error replies into
 * TuxServiceException. Outside a transaction, or with notx, calls carry no xid.
 */
public class TuxInnerConnection {
	private final TuxedoRemoteDomain domain;
	private final String domainName;
	private final Journal logger;
	private final int min, max, compressThreshold;
	private final int inLogging, inLoggingStart, inLoggingEnd, outLogging, outLoggingStart, outLoggingEnd;

	/**
	 * Null before the first prepareSession and after shutdown; getTransceiver turns null into
	 * WebtIOException 28.
	 */
	private TuxTransceiver transceiver;
	private boolean newer;
	/**
	 * In seconds; -1 means the domain default, as read by getTPtimeout and getTXtimeout.
	 */
	private int tpTimeout = -1;
	private int txTimeout = -1;

	private final SynchronizedInt sequence = new SynchronizedInt(0, 1, Integer.MAX_VALUE);
	private final SynchronizedInt convids = new SynchronizedInt(0, 1, Integer.MAX_VALUE);
	/**
	 * Calls awaiting tpgetrply: raised in call only for a descriptor without a listener, lowered
	 * by each tpgetrply.
	 */
	private final SynchronizedInt running = new SynchronizedInt(0);
	/**
	 * Open dialogue indexes; tpsend, tprecv and tpdiscon reject any index not in it.
	 */
	private final Set dialogues = Collections.synchronizedSet(new HashSet());
	/**
	 * One enlisted XA resource per host transaction; weak keys let an entry go once its
	 * transaction is no longer referenced elsewhere.
	 */
	private final Map resources = Collections.synchronizedMap(new WeakHashMap());
	/**
	 * Service name to number of calls sent, guarded by this object's monitor like callCount and
	 * replyCount.
	 */
	private final HashMap svcStat = new HashMap();
	private int callCount;
	private int replyCount;

	public TuxInnerConnection(TuxedoRemoteDomain domain, int min, int max, int compressThreshold,
			int inLogging, int inLoggingStart, int inLoggingEnd, int outLogging, int outLoggingStart, int outLoggingEnd) {
		this.domain = domain;
		this.domainName = domain.getDomainName();
		this.logger = WebtLogger.getLogger(domainName);
		this.min = min;
		this.max = max;
		this.compressThreshold = compressThreshold;
		this.inLogging = inLogging;
		this.inLoggingStart = inLoggingStart;
		this.inLoggingEnd = inLoggingEnd;
		this.outLogging = outLogging;
		this.outLoggingStart = outLoggingStart;
		this.outLoggingEnd = outLoggingEnd;
	}

	/**
	 * Replaces any earlier session. A failed handshake closes the socket and throws WebtException.
	 */
	public void prepareSession(Socket socket, boolean accepted, TuxBuffer startBuf) throws WebtException {
		// Any earlier transceiver is cleaned up before the new one is built on the socket.
		shutdown();
		TuxTransceiver current;
		try {
			current = new TuxTransceiver(domain, socket, min, max, compressThreshold, newer,
					inLogging, inLoggingStart, inLoggingEnd, outLogging, outLoggingStart, outLoggingEnd);
		} catch (IOException e) {
			try { socket.close(); } catch (IOException ie) {}
			throw new WebtIOException(28, "session setup failed " + domainName, e);
		}
		synchronized (this) {
			transceiver = current;
			// Dialogue indexes of the old session mean nothing on the new one, so they are dropped
			// together with the swap.
			dialogues.clear();
		}
		Thread reader = new Thread(current, "JTC-" + domainName + "-reader");
		reader.setDaemon(true);
		reader.start();

		try {
			if (accepted) {
				if (startBuf != null) {
					TuxBuffer reply = new TuxControlBuffer(Tux.TPSTART_RPLY, 0);
					// The reply echoes the start message's getSvciCd value as its sequence number.
					reply.getHeader().setSequenceNumber(startBuf.getHeader().getSvciCd());
					reply.getHeader().setDomain(domain.getLocalDomainName());
					current.sendOnly(reply);
				}
			} else {
				TuxBuffer start = new TuxControlBuffer(Tux.TPSTART, 0);
				start.getHeader().setSequenceNumber(sequence.increment());
				start.getHeader().setDomain(domain.getLocalDomainName());
				// The reader takes the TPSTART_RPLY. Waiting for it here would hold the connect
				// lock and the timer thread that a dial of the other side into us needs.
				current.send(start);
			}
		} catch (WebtException e) {
			// Drops the new transceiver so no half-started session stays current.
			shutdown();
			throw e;
		}
		logger.info("session established with " + domainName + (accepted ? " (accepted)" : ""));
	}

	public void shutdown() {
		TuxTransceiver old;
		// Taken and cleared under the lock, then cleaned up outside it, so threads calling
		// synchronized methods are not blocked during cleanup.
		synchronized (this) {
			old = transceiver;
			transceiver = null;
		}
		if (old != null)
			old.cleanup();
	}

	/** Whether t is the transceiver of the session in use, not one that a newer session replaced. */
	synchronized boolean isCurrent(TuxTransceiver t) {
		return transceiver == t;
	}

	public void reserveAccpetedSocket(Socket socket) {
		domain.reserveAcceptedSocket(socket, null);
	}

	private synchronized TuxTransceiver getTransceiver() throws WebtException {
		if (transceiver == null)
			throw new WebtIOException(28, MessageUtil.getText(domainName, 8620));
		return transceiver;
	}

	private void prepareHeader(TuxHeader header, int opcode, int flag) {
		header.setMessageType(opcode);
		header.setSequenceNumber(sequence.increment());
		header.setDomain(domain.getLocalDomainName());
		header.setSvciFlags(flag);
	}

	public TuxCallDescripter tpacall(TuxBuffer buf, String svcname, int flag) throws WebtException {
		return tpacall(buf, svcname, flag, (WebtTimer) null);
	}

	public TuxCallDescripter tpacall(TuxBuffer buf, String svcname, int flag, WebtTimer timer) throws WebtException {
		// The xid comes from the caller's host transaction and the transceiver gets a timeout of
		// -1.
		return call(buf, svcname, flag, null, currentXid(flag), -1L);
	}

	public TuxCallDescripter tpacall(TuxBuffer buf, String svcname, int flag, TuxAsyncMsgListener listener,
			TuxedoXid xid) throws WebtException {
		// The caller supplies the xid; the timeout follows the flag, for example 30000 ms for a 30
		// s default, or 0 with TPNOTIME.
		return call(buf, svcname, flag, listener, xid, getTpcallTimeout(flag));
	}

	private TuxCallDescripter call(TuxBuffer buf, String svcname, int flag, TuxAsyncMsgListener listener,
			TuxedoXid xid, long timeout) throws WebtException {
		// The caller's buffer header is rewritten in place with a new sequence number, service
		// name and transaction info.
		TuxHeader header = buf.getHeader();
		prepareHeader(header, Tux.TPCALL, flag);
		// Plain calls carry conversation number -1; tpconnect puts the dialogue index there
		// instead.
		header.setConvNumber(-1);
		header.setSvciName(svcname);
		// The xid is null outside a transaction; the tx timeout goes in as whole seconds.
		header.setTxInfo(xid, (int) getTXtimeout(), domain.getLocalDomainName());
		TuxCallDescripter cd = getTransceiver().send(buf, listener, timeout);
		// Counted only after send returns, so a failed send changes no statistics; a third call to
		// one service stores 3 for it.
		synchronized (this) {
			callCount++;
			Integer count = (Integer) svcStat.get(svcname);
			svcStat.put(svcname, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
		}
		// Only descriptors without a listener count as running; tpgetrply lowers the count again.
		if (cd != null && listener == null)
			running.increment();
		return cd;
	}

	/**
	 * The xid of the caller's host transaction: the domain's XA resource is enlisted once per
	 * transaction.
	 */
	private TuxedoXid currentXid(int flag) {
		// A notx domain or a TPNOTRAN flag sends the call outside any transaction.
		if (domain.isNotx() || (flag & WebtAttribute.TPNOTRAN) != 0)
			return null;
		Transaction tx = TransactionManager.getTransaction();
		if (tx == null)
			return null;
		TuxXAResource resource = (TuxXAResource) resources.get(tx);
		try {
			// Only the first call in a transaction creates and enlists a resource; later calls
			// reuse the stored one and its xid.
			if (resource == null) {
				resource = new TuxXAResource(domain);
				tx.enlistResource(resource);
				resources.put(tx, resource);
			}
		} catch (Exception e) {
			throw new WebtException(14, "enlist failed " + domainName, e);
		}
		return resource.getEnlistedXid();
	}

	/**
	 * A negative timeout takes the default of getTpcallTimeout. A reply other than TPSUCCESS
	 * throws: diag 11 as TuxServiceFailException, any other as TuxServiceException.
	 */
	public TuxBuffer tpgetrply(TuxCallDescripter cd, int flag, long timeout) throws WebtException {
		if (cd == null)
			throw new TuxServiceException(2, MessageUtil.getText(domainName, 1017));
		TuxBuffer reply;
		try {
			reply = getTransceiver().recv(cd, timeout < 0 ? getTpcallTimeout(flag) : timeout);
		} finally {
			// Lowered in finally, so a timed-out or failed receive still lowers the running count.
			running.decrement();
		}
		synchronized (this) {
			replyCount++;
		}
		if (reply.getHeader().getMessageType() != Tux.TPSUCCESS)
			throw error(reply, 1017);
		return reply;
	}

	private TuxServiceException error(TuxBuffer reply, int msg) {
		TuxHeader header = reply.getHeader();
		// Diag code 11 selects the fail exception; both kinds keep the reply buffer, and the user
		// return code is copied in either case.
		TuxServiceException e = header.getDiagCode() == 11
				? new TuxServiceFailException(MessageUtil.getText(domainName, msg), reply)
				: new TuxServiceException(header.getDiagCode(), MessageUtil.getText(domainName, msg), reply);
		e.setUrcode(header.getReturnCode());
		return e;
	}

	public TuxCallDescripter tpconnect(TuxBuffer sndbuf, String svcname, WebtAttribute attribute, long timeout)
			throws WebtException {
		TuxTransceiver current = getTransceiver();
		int index = convids.increment();
		// The index is registered with the transceiver and added to dialogues before the request
		// goes out, so checkDialogue accepts it for later tpsend and tprecv; bit 2048 of the
		// attribute is passed on as is.
		current.register(index, attribute.isSet(2048), domain);
		dialogues.add(Integer.valueOf(index));
		TuxBuffer buf = (sndbuf != null) ? sndbuf : new TuxControlBuffer(Tux.TPCONNECT, 0);
		TuxHeader header = buf.getHeader();
		prepareHeader(header, Tux.TPCONNECT, attribute.value());
		header.setConvNumber(index);
		header.setSvciName(svcname);
		return current.send(buf, null, timeout);
	}

	public void tpsend(TuxCallDescripter cd, TuxBuffer buf, WebtAttribute attribute, long timeout)
			throws WebtException {
		// An index that was never opened or has already ended throws WebtDialogueException 9
		// before anything is sent.
		int index = checkDialogue(cd, 1021);
		TuxTransceiver current = getTransceiver();
		TuxHeader header = buf.getHeader();
		prepareHeader(header, Tux.TPSEND, attribute.value());
		header.setConvNumber(index);
		// Each send carries the transceiver's subsequence number for this dialogue and the
		// descriptor's own sequence number.
		header.setSubsequenceNumber(current.getSubseqNo(index));
		header.setConvSeqNo(cd.getSeqNo());
		current.sendOnly(buf);
	}

	/**
	 * Returns what the other side sent in the dialogue; a TPSUCCESS, TPFAIL or TPDISCON from it
	 * ends the dialogue. No reply in time throws TuxServiceException.
	 */
	public TuxBuffer tprecv(TuxCallDescripter cd, WebtAttribute attribute, long timeout) throws WebtException {
		int index = checkDialogue(cd, 1022);
		TuxBuffer buf = getTransceiver().recv(cd, timeout);
		TuxHeader header = buf.getHeader();
		int op = header.getMessageType();
		// A TPFAIL whose getSvciCd2 value differs from this index throws, and this dialogue stays
		// open.
		if (op == Tux.TPFAIL && header.getSvciCd2() != index)
			throw error(buf, 1022);
		if (op == Tux.TPSUCCESS || op == Tux.TPFAIL || op == Tux.TPDISCON)
			endDialogue(index);
		return buf;
	}

	public void tpdiscon(TuxCallDescripter cd) throws WebtException {
		int index = checkDialogue(cd, 1309);
		TuxBuffer buf = new TuxControlBuffer(Tux.TPDISCON, 0);
		prepareHeader(buf.getHeader(), Tux.TPDISCON, 0);
		buf.getHeader().setConvNumber(index);
		try {
			getTransceiver().sendOnly(buf);
		} finally {
			// The dialogue ends even when the disconnect could not be sent.
			endDialogue(index);
		}
	}

	private int checkDialogue(TuxCallDescripter cd, int msg) throws WebtException {
		int index = cd.getKey().getIntSubkey();
		if (!dialogues.contains(Integer.valueOf(index)))
			throw new WebtDialogueException(9, MessageUtil.getText(domainName, msg));
		return index;
	}

	private void endDialogue(int index) {
		dialogues.remove(Integer.valueOf(index));
		TuxTransceiver current = transceiver;
		if (current != null)
			current.unregister(index);
	}

	public TuxCallDescripter sendXAProtocol(TuxedoXid xid, int opcode) throws WebtException {
		return sendXAProtocol(xid, opcode, null);
	}

	public TuxCallDescripter sendXAProtocol(TuxedoXid xid, int opcode, TuxAsyncMsgListener listener)
			throws WebtException {
		TuxBuffer buf = new TuxControlBuffer(opcode, 0);
		prepareHeader(buf.getHeader(), opcode, 0);
		buf.getHeader().setTxInfo(xid, 0, domain.getLocalDomainName());
		// Waits up to the tx timeout; for example 60 s gives 60000 ms.
		return getTransceiver().send(buf, listener, getTXtimeout() * 1000L);
	}

	public TuxBuffer recvXAResult(TuxCallDescripter cd, int expected) throws WebtException {
		TuxBuffer reply = getTransceiver().recv(cd, getTXtimeout() * 1000L);
		// A TPFAIL reply throws with its diag code, and any other unexpected type throws with code
		// 9; both keep the reply.
		if (reply.getHeader().getMessageType() != expected)
			throw new TuxServiceException(reply.getHeader().getMessageType() == Tux.TPFAIL
					? reply.getHeader().getDiagCode() : 9, "xa reply " + expected + " expected : " + reply.getHeader(), reply);
		return reply;
	}

	/**
	 * Tells the other side, after a new session, the state of an inbound branch left from before:
	 * TPREADY (8) for a prepared branch, TPROLLBACK (12) for one never prepared. flags carries the
	 * XA result.
	 */
	public void inboundRecoverSend(TuxedoXid xid, int xaResult, int state) throws WebtException {
		TuxBuffer buf = new TuxControlBuffer(state, 0);
		// The state serves as both the control buffer opcode and the message type.
		prepareHeader(buf.getHeader(), state, xaResult);
		buf.getHeader().setTxInfo(xid, 0, domain.getLocalDomainName());
		getTransceiver().sendOnly(buf);
	}

	public void setTPtimeout(int sec) {
		// A negative value, such as -1, brings back the domain default.
		tpTimeout = sec;
	}

	public void setTXtimeout(int sec) {
		txTimeout = sec;
	}

	/** In seconds. */
	public long getTPtimeout() {
		return tpTimeout < 0 ? domain.getDefaultTimeout() : tpTimeout;
	}

	/** In milliseconds; 0 (no limit) with TPNOTIME. */
	public long getTpcallTimeout(int flag) {
		// For example tpTimeout 20 gives 20000; the product is a long, so large values do not
		// overflow int.
		return (flag & WebtAttribute.TPNOTIME) != 0 ? 0 : getTPtimeout() * 1000;
	}

	/** In seconds. */
	public long getTXtimeout() {
		return txTimeout < 0 ? domain.getDefaultTxTimeout() : txTimeout;
	}

	public int getDefaultTXBlocktimeout() {
		return (int) getTXtimeout();
	}

	public int getRunningRequest() {
		return running.get();
	}

	public synchronized int getCallCount() {
		return callCount;
	}

	public synchronized int getReplyCount() {
		return replyCount;
	}

	public synchronized HashMap getSvcStat() {
		return new HashMap(svcStat);
	}

	public int getThreadMin() {
		return min;
	}

	public int getThreadMax() {
		return max;
	}

	public boolean isNewer() {
		return newer;
	}

	public void setNewer(boolean newer) {
		this.newer = newer;
	}
}
