/*
 * Manages one remote domain's link. Addresses added by setMainAddress and addMirrorAddress are
 * each dialled by a timer task, or a socket reserved through reserveAcceptedSocket is adopted
 * instead. The socket then passes through connected and establish to the DomainStatusHandler,
 * which owns the status and the connection. Outbound transaction xids live in the outbounds mapper
 * and inbound ones in the inbounds mapper. establish resends recovery for inbound xids, and
 * shutdown, or failback to the main address, first rolls back the outbound ones. The lockConnect
 * monitor pairs reserveAcceptedSocket with the timer tasks; the instance monitor pairs
 * waitTxCompletion with completed and outboundComplete.
 */
package tmax.jtc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import javax.transaction.xa.XAException;

import tmax.common.util.logging.Journal;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxInnerConnection;
import tmax.jtc.jeus.TuxXAResource;
import tmax.jtc.remotexidmapper.RemoteXidMapper;
import tmax.webt.WebtException;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtTimer;

/**
 * 이 클래스는 원격 머신과의 연결 정보를 관리하는 역할을 한다. 연결 프로세스를 관리하고 서비스의 상태를 유지하는 일은 이 클래스가 맡는다.
 */
public class TuxedoRemoteDomain extends TuxedoDomain {
	/**
	 * Supplies the defaults for negative settings, resolves the backup domain and runs the timer
	 * tasks; fetched in the constructor and replaceable through setManager.
	 */
	private TuxedoManager manager;

	private DomainStatusHandler handler;

	/**
	 * Outbound xids mapped to a decision value: registerXid adds entries, completed and
	 * outboundComplete remove them, and waitTxCompletion waits for the map to drain.
	 */
	private RemoteXidMapper outbounds;

	/**
	 * Inbound xids with their xaResult and state; recoverInbound walks this map after each session
	 * is established.
	 */
	private RemoteXidMapper inbounds;

	/**
	 * Addresses in insertion order: scheduleAll dials every one, while reserveAcceptedSocket
	 * schedules only the first.
	 */
	private List mirrors;

	private String backup;

	private boolean interop;

	private boolean notx;

	private Journal logger;

	/**
	 * These counters are incremented under the instance lock but read without it.
	 */
	private int prepare;
	private int commit;
	private int rollback;
	

	public TuxedoRemoteDomain(String domainName, 
			int bufferSize,
			int tpTimeout,
			int txTimeout,
			int readTimeout,
			int min,
			int max,
			int compressThreshold,
			int inLogging,
			int inLoggingStart,
			int inLoggingEnd,
			int outLogging,
			int outLoggingStart,
			int outLoggingEnd) {
		super(domainName, bufferSize, tpTimeout, txTimeout, readTimeout);
		
		logger = WebtLogger.getLogger(domainName);
		
		try {
			// Both mappers are keyed by the domain name plus the suffix "in" or "out"; an
			// IOException from either is only logged.
			inbounds = new RemoteXidMapper(domainName, "in");
		} catch (IOException e) {
			logger.info("fail create inbounds file ", e);
		}
		
		try {
			outbounds = new RemoteXidMapper(domainName, "out");
		} catch (IOException e) {
			logger.info("fail create inbounds file", e);
		}
		
		manager = TuxedoManager.getManager();

		// 현재의 상태를 추적할 handler를 둔다
		handler = new DomainStatusHandler(this, min, max, compressThreshold, inLogging, inLoggingStart, inLoggingEnd, outLogging, outLoggingStart, outLoggingEnd);
		mirrors = new LinkedList();
	}

	/**
	 * main address를 등록한다
	 */
	public void setMainAddress(String address, int port, int interval) {
		mirrors.add(new DomainAddress(address, port, interval, true));
	}

	public void addMirrorAddress(String address, int port, int interval) {
		mirrors.add(new DomainAddress(address, port, interval));
	}

	/**
	 * 이 도메인으로 연결된 connection을 가져온다.
	 */
	public TuxInnerConnection getConnection() {
		return getConnection(null);
	}

	/**
	 * 이 도메인으로 연결된 connection을 가져온다. 실패하면 backup 도메인을 사용한다.
	 */
	public TuxInnerConnection getConnection(WebtTimer timer) {
		// The timeout is in milliseconds: with no timer, the default tp timeout in seconds is
		// scaled, so 30 becomes 30000; with a timer, its elapsed() value is used.
		long timeout;
		if (timer == null)
			timeout = getDefaultTimeout() * 1000;
		else
			timeout = timer.elapsed();

		try {
			// With status 3 this domain's own handler is used even when a backup is set; otherwise
			// a configured backup domain is tried before this one.
			if(handler.getStatus() == 3)
				return this.handler.acquireConnection(timeout);

			if (backup != null)
				return manager.getDomain(backup).acquireConnection(timeout);
			
			return handler.acquireConnection(timeout);
			
		} catch (WebtException e) {
			// A WebtException from either call falls back to the backup when one is set, so a
			// backup that threw is called once more; without a backup the exception is rethrown.
			if (backup != null) {
				return manager.getDomain(backup).acquireConnection(timeout);
			} else
				throw e;
		}
	}

	public int getStatus() {
		return handler.getStatus();
	}

	public String getStatusString() {
		return handler.getStatusString();
	}

	public TuxedoLocalDomain getLocalDomain() {
		return manager.getLocalDomain();
	}

	public String getLocalDomainName() {
		return manager.getLocalDomainName();
	}

	/**
	 * A negative value means the manager-wide default applies; zero and positive values are kept
	 * as they are.
	 */
	public int getDefaultTimeout() {
		return (tpTimeout < 0) ? manager.getTpTimeout() : tpTimeout;
	}

	public int getDefaultTxTimeout() {
		return (txTimeout < 0) ? manager.getTxTimeout() : txTimeout;
	}

	public int getDefaultReadTimeout() {
		return (readTimeout < 0) ? manager.getReadTimeout() : readTimeout;
	}

	public int getBufferSize() {
		return (bufferSize < 0) ? manager.getBufferSize() : bufferSize;
	}

	public boolean isInterop() {
		return interop;
	}

	public void setInterop(boolean interop) {
		this.interop = interop;
	}

	public void setBackupInfo(String backup) {
		this.backup = backup;
	}

	public void checkBackup() {
		// Drops a backup name the manager no longer resolves, so getConnection never calls into a
		// missing domain.
		if (this.backup != null && manager.getDomain(backup) == null)
			this.backup = null;
	}
	
	public String getBackup(){
		return this.backup;
	}
	
	public void setNotx(boolean notx) {
		this.notx = notx;
	}

	public boolean isNotx() {
		return notx;
	}
	
	public void checkConnection(long timeout) {
		// The connection is discarded; only the acquire attempt and any exception it throws matter
		// here.
		handler.acquireConnection(timeout);
	}
	
	public TuxInnerConnection acquireConnection() {
		return handler.acquireConnection(getDefaultTimeout()*1000);
	}

	public TuxInnerConnection acquireConnection(long timeout) {
		return handler.acquireConnection(timeout);
	}

	public void scheduleAll(boolean initial, boolean isDirect) {
		// 아직 connect상태인 경우에만 schedule한다
		if(!handler.connecting())
			return;

		// Each address gets its own task, and handler.connected decides which of the racing tasks
		// keeps its socket.
		Iterator it = mirrors.listIterator();
		while (it.hasNext()) {
			DomainAddress address = (DomainAddress) it.next();
			schedule(address, initial, isDirect);
		}
	}

	public void schedule(final DomainAddress address, boolean initial, boolean isDirect) {
		// The interval is configured in seconds.
		long interval = (long) address.getInterval() * 1000;
		
		TimerTask connector = new TimerTask() {
			public void run() {
				// Holding lockConnect keeps a task from running until reserveAcceptedSocket has
				// stored its socket and gone into wait, and lets the notifyAll below reach that
				// waiter.
				synchronized(lockConnect)
				{
					try {
						// A reserved accepted socket takes priority over dialing out, and any
						// CONNECTED link is shut down first, unless both sides dialled at once: then
						// the greater domain name keeps its session and closes the accepted one.
						if(acceptedSocket != null && getStatus() == DomainStatus.CONNECTED.value()
								&& domainName.compareTo(getLocalDomainName()) < 0){
							logger.info("accepted connection closed (the session to " + domainName + " is kept)");
							closeSocket(acceptedSocket);
							acceptedSocket = null;
							acceptedStartBuffer = null;
						}else if(acceptedSocket != null){
							logger.dev("before accepted socket create "+address);
							
							if(getStatus() == DomainStatus.CONNECTED.value()){
								logger.info("connection will be closed (because new connection is accepted)");
								shutdown();
							}
							
							// The status is forced through CLOSED into CONNECTING, whatever it
							// was, so the accepted socket is handed over as a fresh connection
							// attempt.
							handler.changeStatus(DomainStatus.CLOSED);
							handler.changeStatus(DomainStatus.CONNECTING);
							
							// acceptedStartBuffer is cleared only after connected returns, so
							// establish still passes it to prepareSession.
							connected(address, acceptedSocket, true);
							// Clearing the socket is what lets reserveAcceptedSocket leave its
							// wait loop.
							acceptedSocket = null;
							acceptedStartBuffer = null;
						}else if(handler.getStatus() == DomainStatus.CLOSED.value() || 
								(handler.getStatus() == DomainStatus.CONNECTING.value() && address.getPort() != 99999)) {
							
							// Reached only with status CLOSED, or CONNECTING on a port other than
							// 99999; in any other status the task ends without dialling.
							logger.dev("before socket create "+address);
							InetAddress iadr = InetAddress.getByName(address.getAddress());
							Socket socket = new Socket(iadr, address.getPort());
							// Reads on this socket give up after five seconds.
							socket.setSoTimeout(5000);
							
							connected(address, socket, false);
						}
						
						// The task is cancelled after any branch completes, including when no
						// branch matched, so it does not fire again.
						cancel();
					} catch (Exception ioe) {
						// Any exception, such as an unresolved host or a refused connect, retries
						// just this address after its normal interval instead of the one-second
						// initial delay.
						schedule(address, false, false);
					}
					logger.dev("notify all");
					// Wakes reserveAcceptedSocket whatever happened; it schedules again if its
					// socket is still unclaimed.
					lockConnect.notifyAll();
				}
			}
		};

		// initial상태거나 interval이 0보다 작은 경우에는 1초 후에 connect한다
		long timeout = (initial || interval < 0) ? 1000 : interval;
		
		// main address가 아닌 경우, 2초의 보정시간을 더해준다
		if(!address.isMainAddress())
			timeout += 2000;
		
		// acceptedSocket 존재 및 isDirect에 대한 처리
		if(isDirect)
			timeout = 1;
		
		
		// Delay examples: interval 30 on a mirror, not initial, gives 30000 + 2000 = 32000 ms; at
		// start, the main address waits 1000 ms and a mirror 3000 ms; isDirect overrides all of
		// these to 1 ms.
		manager.schedule(connector, timeout);
		if(logger.isLoggable(500))
			logger.debug(address + " is scheduled for " + timeout + " msec");
	}

	/**
	 * closed이면 다시 connection작업을 수행한다
	 */
	public void closed() {
		// Every address is re-dialled with the short initial delay, but only when handler.closed()
		// returns true.
		if (handler.closed())
			scheduleAll(true, false);
	}

	/**
	 * 접속이 성공한 경우에 이 메소드를 통해 핸들러에게 접속이 되었음을 알린다.
	 */
	public void connected(DomainAddress address, Socket socket, boolean isAccepted) {
		/*
		 * 이미 성공적으로 접속된 connection이 존재하는 경우에는, navigate만 해주는 connection을 접속시킨 후 즉시 끊는다
		 */
		if (!handler.connected(address)) {
			// The handler refused this address, so the new socket is closed and nothing is
			// established.
			logger.debug(MessageUtil.getText(domainName, 8507, address, handler.getCurrentAddress()));

			closeSocket(socket);
			return;
		}

		// When the status is 3 and the main address connects, outstanding outbound transactions
		// are rolled back and drained, and handler.failback runs, before the new session is set
		// up.
		if (handler.getStatus() == 3 && address.isMainAddress()) {
			logger.debug(MessageUtil.getText(domainName, 8508, address));
			waitTxCompletion();
		}

		establish(address, socket, isAccepted);
	}

	/**
	 * Synchronized so wait() releases the monitor that completed() and outboundComplete() need for
	 * their notifyAll().
	 */
	private synchronized void waitTxCompletion() {
		if(logger.isLoggable(500))
			logger.log(MessageUtil.getText(domainName, 8505, String.valueOf(outbounds.size())));
		
		// Rolling back first means the loop below mostly waits for the completed callbacks that
		// those rollbacks cause.
		rollbackAll();

		WebtTimer timer = new WebtTimer(getDefaultTxTimeout() * 1000);
		// The wait lasts at most the tx timeout (60 s gives 60000 ms); interrupts are swallowed,
		// and failback runs even if xids remain when time runs out.
		while (!outbounds.isEmpty() && timer.remaining() > 0) {
			try {
				wait(timer.remaining());
			} catch (InterruptedException ie) {
			}

			timer.elapsed();
		}

		handler.failback();
	}

	/**
	 * 소켓이 성립된 connection과 address를 핸들러에게 넘겨주어 domainconnection을 establish한다
	 */
	private void establish(DomainAddress address, Socket socket, boolean isAccepted) {
		try {
			// The handler's current connection is prepared with the new socket and, on the
			// accepted path, the start buffer that came with it.
			TuxInnerConnection connection = handler.peekConnection();
			connection.prepareSession(socket, isAccepted, acceptedStartBuffer);
			handler.success(address);

			// 남아있는 inbound 트랜잭션을 복구한다
			recoverInbound();
			logger.dev("establish end");
		} catch (WebtException e) {
			// A failure in prepareSession or in inbound recovery marks the address failed, even
			// after success was already recorded.
			handler.failed(address);
		} catch (XAException e) {
			handler.failed(address);
		}
	}

	private void recoverInbound() throws XAException {
		// Each inbound xid that has an ExternalXid gets a recovery message with its format id and
		// the state read from the first four gtrid bytes; entries without one are skipped.
		Iterator it = inbounds.keySetIterator();
		while (it.hasNext()) {
			TuxedoXid key = (TuxedoXid) it.next();
			ExternalXid state = inbounds.getEx(key);
			if(state == null)
				continue;
			
			int stateIndex = readValue(state.getGlobalTransactionId());
			
			logger.info("TuxedoRemoteDomain recover inbound {"+state.getFormatId()+":"+stateIndex+"} "+key.toString());
			getConnection().inboundRecoverSend(key, state.getFormatId(), stateIndex);
		}
	}

	private int readValue(byte[] target) {
		// Builds a big-endian int from the first four bytes. The top byte is not masked, so its
		// sign carries through: {0,0,1,2} gives 258 and {0xFF,0xFF,0xFF,0xFE} gives -2.
		return (target[0] << 24)+ ((target[1] & 0xFF) << 16)+ ((target[2] & 0xFF) << 8)+ (target[3] & 0xFF);
	}

	public synchronized void registerXid(TuxedoXid jxid, ExternalXid exid) throws XAException {
		if (logger.isLoggable(500)) {
			logger.debug(MessageUtil.getText(domainName, 8509, jxid));
		}

		// Stored with decision 0.
		outbounds.put(jxid, 0, 0);
	}
	
	public synchronized void registerXid(TuxedoXid jxid, int descision) throws XAException {
		if (logger.isLoggable(500)) {
			logger.debug(MessageUtil.getText(domainName, 8509, jxid));
		}

		// The decision stored here is what getDescision returns later.
		outbounds.put(jxid, descision, 0);
	}

	public synchronized void completed(TuxedoXid jxid) {
		if (logger.isLoggable(500)) {
			logger.debug(MessageUtil.getText(domainName, 8510, jxid));
		}

		outbounds.remove(jxid);
		// Wakes waitTxCompletion so it checks again whether outbounds has drained.
		notifyAll();
	}

	private void closeSocket(Socket socket) {
		try {
			socket.close();
		} catch (IOException ie) {
		}
	}

	/**
	 * 외부의 shutdown명령에 의해서 shutdown한 경우에 이 메소드를 통해 알린다.
	 */
	public void shutdowned() {
		// Only the handler is shut down; tracked outbound xids stay in place, unlike in shutdown.
		handler.shutdown();
	}

	/**
	 * 진행 중인 outbound 트랜잭션을 rollback한 후 shutdown한다
	 */
	public synchronized void shutdown() {
		// Outbound xids are rolled back before the handler shuts down.
		rollbackAll();

		handler.shutdown();
	}

	private void rollbackAll() {
		if(logger.isLoggable(700))
			logger.log(MessageUtil.getText(domainName, 8503));

		// A single resource serves every rollback in the loop.
		TuxXAResource resource = new TuxXAResource(this);
		// A snapshot: a successful rollback removes its xid from outbounds through completed().
		Iterator it = new ArrayList(outbounds.keySet()).iterator();
		while (it.hasNext()) {
			TuxedoXid jxid = (TuxedoXid) it.next();

			if(logger.isLoggable(700))
				logger.log(MessageUtil.getText(domainName, 8500, jxid.toString()));
			
			try {
				// An XAException is logged and the loop moves on, so that xid stays in outbounds.
				resource.rollback(jxid);
				if(logger.isLoggable(700))
					logger.log(MessageUtil.getText(domainName, 8502));
			} catch (XAException xe) {
				if(logger.isLoggable(700))
					logger.log(MessageUtil.getText(domainName, 8501, jxid.toString()));
			}
			
			if(logger.isLoggable(700))
				logger.log(MessageUtil.getText(domainName, 8504, jxid.toString()));
			
		}
	}

	public void setManager(TuxedoManager manager) {
		this.manager = manager;
	}

	public void outboundComplete(int opcode, TuxedoXid jxid) {
		TuxedoXid tx;
		synchronized (this) {
			// Removal and wakeup happen under the instance lock; the manager is told, outside the
			// lock, only when this domain was not tracking the xid.
			tx = outbounds.remove(jxid);
			notifyAll();
		}
		if(tx == null)
			manager.outboundComplete(jxid, opcode);
	}

	/**
	 * 해당 jxid를 가진 outbound 트랜잭션을 복구한다. 복구를 시작했으면 true를 반환한다.
	 */
	public boolean outboundRecover(TuxedoXid jxid) {
		// The manager gets the first claim. Otherwise a locally tracked xid is resolved on a new
		// thread, so true means recovery started, not that it finished.
		if(manager.outboundRecover(this, jxid))
			return true;
	
		if(outbounds.containsKey(jxid)){
			recover(jxid);
			return true;
		}
		
		return false;
	}

	public void recover(TuxedoXid jxid) {
		RecoveryThread recover = new RecoveryThread(jxid, this);
		recover.start();
	}

	public boolean checkActiveInboundJxid(TuxedoXid jxid) {
		logger.dev("check Active inbounds " + jxid.toString());
		return inbounds.containsKey(jxid);
	}
	
	public boolean checkActiveOutboundJxid(TuxedoXid jxid) {
		return outbounds.containsKey(jxid);
	}

	public TuxedoXid[] getActiveOutboundJxids() {
		// Returns a fresh array of the current keys.
		return (TuxedoXid[]) outbounds.keySet().toArray(new TuxedoXid[0]);
	}

	public void inboundXidAdd(TuxedoXid xid, int xaResult, int state) throws XAException {
		logger.dev("inbounds add " + xid.toString()+ ", xaResult : " + xaResult + ", state : " + state);
		inbounds.put(xid, xaResult, state);
	}

	public void inboundXidRemove(TuxedoXid xid) {
		logger.dev("inbounds remove " + xid.toString());
		inbounds.remove(xid);
	}
	
	public int inboundXidGet(TuxedoXid xid) {
		int value = inbounds.get(xid);
		return value;
	}


	/**
	 * Resolves one outbound xid on its own thread with a new TuxXAResource.
	 */
	private class RecoveryThread extends Thread {
		private TuxedoXid jxid;
		private TuxedoRemoteDomain remote;
		private TuxXAResource resource;

		public RecoveryThread(TuxedoXid jxid, TuxedoRemoteDomain remote) {
			this.jxid = jxid;
			this.remote = remote;

			resource = new TuxXAResource(this.remote);
		}

		public void run() {
			try {
				// The decision comes from the xid itself: 9 is committed with commit(jxid, false),
				// and every other value is rolled back. Any Throwable is logged and dropped.
				switch (jxid.getDecision()) {
				case 9:
					resource.commit(jxid, false);
					break;

				default:
					resource.rollback(jxid);
					break;
				}
			} catch (Throwable t) {
				if(logger.isLoggable(700))
					logger.log("failed to copmlete transaction " + jxid, t);
			}
		}
	}

	public int getDescision(TuxedoXid xid) {
		int descision = outbounds.get(xid);
		return descision;
	}

	public List getMirros() {
		// Returns the live list, so changes made by callers affect later scheduling.
		return mirrors;
	}

	public DomainStatusHandler getHandler() {
		return handler;
	}

	
	public int getRunningRequestCount(){
		return getHandler().getInnerConnection().getRunningRequest();
	}

	/**
	 * @return Returns the prepare.
	 */
	public int getPrepareCount() {
		return prepare;
	}

	/**
	 * @return Returns the commit.
	 */
	public int getCommitCount() {
		return commit;
	}

	/**
	 * @return Returns the rollback.
	 */
	public int getRollbackCount() {
		return rollback;
	}

	synchronized public void incrementPrepareCount() {
		this.prepare++;
	}

	synchronized public void incrementCommitCount() {
		this.commit++;
	}

	synchronized public void incrementRollbackCount() {
		this.rollback++;
	}
	
	public String toString() {
		// Appends one line per address with its index after the base description.
		StringBuffer buf = new StringBuffer(1024);
		for (int i = 0; i < this.mirrors.size(); i++) {
			buf.append("\n[" + i + "]addr               : ").append(this.mirrors.get(i));
		}
		buf.append("\n");
		return super.toString() + buf;
	}

	/**
	 * Identity rests on the domain name alone: two instances with the same name but different
	 * addresses are equal, and hashCode agrees with equals.
	 */
	public int hashCode() {
		return domainName.hashCode();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof TuxedoRemoteDomain))
			return false;
		
		TuxedoRemoteDomain another = (TuxedoRemoteDomain) obj;
		return domainName.equals(another.domainName);
	}
	
	public String getName() {
		// The domain name joined to the handler's current address.
		return domainName+":"+this.handler.getCurrentAddress();
	}

	// accepted socket interop
	private Socket acceptedSocket;
	private TuxBuffer acceptedStartBuffer;
	/**
	 * Guards acceptedSocket and acceptedStartBuffer, and is shared by reserveAcceptedSocket and
	 * the timer tasks.
	 */
	private Object lockConnect = new Object();
	
	public void reserveAcceptedSocket(Socket socket, TuxBuffer startBuffer){
		// Blocks the caller until a timer task claims the socket. Each round schedules the first
		// address with a 1 ms delay and then waits, which releases lockConnect so that task can
		// run. Any task's notifyAll makes it check again, and it schedules once more while the
		// socket is unclaimed. Interrupts are ignored, and with no addresses nothing is scheduled.
		synchronized(lockConnect){
			acceptedSocket = socket;
			acceptedStartBuffer = startBuffer;
			
			do{
				try {
					logger.info("wait reserveAcceptedSocket");
					Iterator it = mirrors.listIterator();
					if(it.hasNext()) {
						DomainAddress address = (DomainAddress) it.next();
						schedule(address, false, true);
					}
					
					lockConnect.wait();
					logger.info("wait end reserveAcceptedSocket " + acceptedSocket );
				} catch (InterruptedException e) {
				}
			}while(acceptedSocket != null);
			
			logger.info("out reserveAcceptedSocket");
		}
	}

	private boolean newer = false;
	public boolean isNewer() {
		return handler.isNewer();
	}
	
	public void setNewer(boolean newer) {
		handler.setNewer(newer);
	}
	
	// 서비스별 마지막 TPENOENT 발생 시각
	private Map lastNoentTimeMap = Collections.synchronizedMap(new HashMap());
	
	public void setLastNoentTime(String service) {
		// Overwrites any earlier time for the service with the current time.
		long currentTime = System.currentTimeMillis();
		
		lastNoentTimeMap.put(service,new Long(currentTime));
	}
	
	public boolean getAvailable(String service, long noentTime) {
		// Times are in milliseconds. Example: a TPENOENT recorded at 1000 with noentTime 5000
		// gives false at 4000 (3000 < 5000); at 6000 the entry is removed and true is returned. A
		// null service, a non-positive window or no record also give true.
		if (service == null) return true;
		
		if (noentTime <= 0) return true;
		
		Long lastNoentTime = (Long) lastNoentTimeMap.get(service);
		
		if (lastNoentTime == null) return true;
		
		long currentTime = System.currentTimeMillis();
		
		if ((currentTime - lastNoentTime.longValue()) < noentTime) return false;
			
		lastNoentTimeMap.remove(service);
		
		return true;
	}

}
