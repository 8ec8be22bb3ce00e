/*
 * Keeps a pool of connections for one export name. It uses a table of every registered connection,
 * keyed by connection ID and whether idle or checked out, and a stack of the idle ones. A
 * background Creator opens connections until the table reaches min, then adds rate more at a time
 * up to max while takers wait. initialze stores the sizes and starts creation through the
 * executor, so setExecutor must be called first. Takers pop and validate idle connections;
 * putConnection either re-pools or destroys them. checkConnections drains the stack, drops
 * idle-timed-out, dead or backup-server connections, and tops the pool back up to min.
 */
package tmax.webt.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtConnectionPoolInfo;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.WebtXADataSource;

/** 
 * 실제적으로  Connection pooling을 제공하기 위한 클래스.
 **/
public abstract class ManagedConnectionPool {
	/**
	 * Milliseconds. Used as the pause after every max creations in a run, and as the least
	 * remaining wait before waitFor starts creation.
	 */
	private static final int MIN_TIMEOUT = 1000;
	/**
	 * Set only at the end of initialze and cleared by destroy. While false, getConnection throws,
	 * putConnection destroys what it gets, and the wait hooks start no creation.
	 */
	private boolean active;
	private Executor executor;
	private final Journal logger;

	private final String exportName; // logging
	private final String exportName2;// message
	private final Creator creator;
	/**
	 * Its size is the pool's current count that Creator, putConnection and checkConnections
	 * compare with min and max.
	 */
	private final Hashtable connections;
	/**
	 * Holds only idle connections; a connection is taken out before use and pushed back by
	 * putConnection.
	 */
	private final ConnectionPool pool;
	private int min;
	private int max;
	/**
	 * Number of connections one creation run adds once the table is at or above min, unless more
	 * threads wait than connections are idle.
	 */
	private int rate;
	/**
	 * Milliseconds; zero or less turns the idle timeout off in isIdleTimedout.
	 */
	private long idleTime;
	private long connTimeout;
	private WebtXADataSource datasource;
	/**
	 * When true, the next checkConnections removes idle connections down to min and then clears
	 * it.
	 */
	private boolean forcedCheck = false;
	private static final int UNDECIDED = 0;
	private static final int MAIN = 1, BACKUP = 2;
	/**
	 * Server the current creation run connects to. UNDECIDED lets createConnection choose; the
	 * first connection made fixes MAIN or BACKUP for the rest of the run.
	 */
	int addr;

	/** 
	 * 다음의 파라미터를 사용하여 객체를 생성한다.
	 **/
	public ManagedConnectionPool(String exportName) {
		this.exportName = exportName;
		this.exportName2 = '[' + exportName + ']';
		this.logger = WebtLogger.getLogger(exportName);
		this.connections = new Hashtable();
		this.addr = UNDECIDED;
		this.pool = new ConnectionPool(false);
		this.creator = new Creator();
	}

	/** 
	 * ManagedConnectionPool을 초기화한다.
	 **/
	public void initialze(int min, int max, int rate, long idleTime, long connTimeout) {
		this.min = min;
		this.max = max;
		this.rate = rate;
		this.idleTime = idleTime;
		this.connTimeout = connTimeout;
		logger.debug(MessageUtil.getText(exportName2, 2500, exportName));
		// Starts the first creation run on the executor before active is set, so an executor must
		// already be set.
		createDelegated(connTimeout);
		active = true;
	}

	/** 
	 * Increment step을 반환한다.
	 **/
	public int getRate() {
		return rate;
	}

	/**
	 * Read by checkCompleted, so a new rate affects the run in progress from its next check.
	 */
	public void setRate(int rate) {
		this.rate = rate;
	}

	/**
	 * Idle time out sec 을 long형으로 반환 한다. 단위는 millisecond. 1초 = 1000(millisecond)
	 * @return idleTime
	 */
	public long getIdleTime() {
		return idleTime;
	}

	/**
	 * Idle time out sec 을 long형으로 지정 해준다.
	 * 단위는 millisecond.
	 * 1초 = 1000(millisecond)
	 * 
	 * @param idleTime
	 *            the idleTime to set
	 */
	public void setIdleTime(long idleTime) {
		// Takes effect at the next checkConnections pass.
		this.idleTime = idleTime;
	}

	public boolean getForcedCheck() {
		return forcedCheck;
	}

	public void setForcedCheck(boolean forcedCheck) {
		this.forcedCheck = forcedCheck;
	}

	/** 
	 *Connection을 생성한다.
	 **/
	protected abstract WebtManagedConnection createConnection() throws WebtException;

	protected abstract WebtManagedConnection createConnection(long timeout) throws WebtException;

	protected abstract WebtManagedConnection prepareConnection(WebtManagedConnection incon);

	/** 
	 * Pooling 할 connection에 대해 pooling 전에 필요한  작업을 수행한다.
	 **/
	protected abstract WebtManagedConnection preparePooling(WebtManagedConnection incon);

	protected abstract WebtManagedConnection destroyConnection(WebtManagedConnection incon);

	/** 
	 * main 또는 backup tmax로 Connection을 생성한다.
	 **/
	protected abstract WebtManagedConnection createConnectionToMainBackup(boolean connectToMain)
			throws WebtException;

	/** 
	 * Connection을  생성한다.
	 **/
	public void createDirect(long timeout) {
		logger.debug(MessageUtil.getText(exportName2, 2501, String.valueOf(timeout)));
		// Runs creation in the caller's thread, and only when no run is already going and
		// checkCompleted says more connections are needed.
		if (creator.checkExecutor(timeout)) {
			creator.run();
		}
	}

	/** 
	 * Executor를 이용하여 Connection을 생성한다.
	 **/
	public void createDelegated(long timeout) {
		logger.debug(MessageUtil.getText(exportName2, 2502, String.valueOf(timeout)));
		// Same decision as createDirect, but the run goes to the executor, so the caller returns
		// at once.
		if (creator.checkExecutor(timeout)) {
			executor.execute(creator);
		}
	}

	/** 
	 * 기본 timeout으로 Connection을 생성한다.
	 **/
	public void createDirect() {
		createDirect(20 * 1000);
	}

	/** 
	 * 기본 timeout으로 Executor를 이용하여 Connection을 생성한다.
	 **/
	public void createDelegated() {
		createDelegated(20 * 1000);
	}

	/** 
	 * Connection 생성에 사용할 Executor를 지정한다.
	 **/
	public void setExecutor(Executor executor) {
		logger.debug(MessageUtil.getText(exportName2, 2503, executor));
		this.executor = executor;
	}

	/** 
	 * all connection들이 pool에 있고 대기 중인 요청이 없는지 검사한다.
	 **/
	public boolean isAllReady() {
		logger.dev("isAllReady in");

		// Equal sizes mean no registered connection is checked out.
		if (connections.size() != pool.size()) {
			logger.dev("connections.size :" + connections.size() + ", pool size :" + pool.size());
			return false;
		}

		if (pool.waiting() > 0) {
			logger.dev("pool.waiting :" + pool.waiting());
			return false;
		}

		return true;
	}

	/**
	 * One Runnable shared by direct and delegated creation; its creating flag, read and written
	 * under its own lock, keeps a second run from starting while one is active.
	 */
	private class Creator implements Runnable {
		private WebtTimer timer;
		private boolean creating;
		private long prevElapsed;

		private Creator() {
			this.timer = new WebtTimer();
		}

		public void run() {
			create();
		}

		private void create() {
			WebtManagedConnection con;
			int created = 0;
			// Each run starts undecided, so the first connection chooses the server and later ones
			// in the run follow it.
			addr = UNDECIDED;
			while (checkCompleted(created)) {
				try {
					con = null;

					switch (addr) {
					case MAIN:
						con = createConnectionToMainBackup(true);
						break;
					case BACKUP:
						con = createConnectionToMainBackup(false);
						break;
					default:
						con = createConnection();
						break;
					}

					// Loops back to checkCompleted without counting, so the run keeps trying while
					// that check allows.
					if (con == null) {
						continue;
					}
					if (con.isConnectedToMain()) {
						addr = MAIN;
					} else {
						addr = BACKUP;
					}

					// Registered before being pushed, so a taker that pops it finds it in the
					// table when it is returned.
					connections.put(con.getConnectionID(), con);
					con.setInPool(true);
					pool.push(con);

					created += 1;

					// Fail back: once the idle stack reaches min, a datasource is known, fail back
					// is on, the run is on backup and the main server answers a ping, a scan of
					// the stack looks for a connection to main. If one is found, checkConnections
					// with failback true removes the backup connections.
					if (pool.size() >= min && datasource != null
							&& WebtProperties.ENABLE_FAILBACK && addr != MAIN
							&& datasource.pingMain()) {
						// fail back
						WebtManagedConnection temp;
						for (int i = 0; i < pool.size(); i++) {
							temp = (WebtManagedConnection) pool.get(i);
							if (temp.isConnectedToMain()) {
								pool.checkConnections(
										WebtProperties.ENABLE_CHECKALIVE, true,
										datasource);
								break;
							}
						}
					}
				} catch (Throwable wce) {
					// Any Throwable is only logged; checkCompleted then decides whether another
					// attempt is made.
					logger.debug(MessageUtil.getText(exportName2, 1000, null), wce);
				}
				// After every max connections created in this run, calls the timer's elapsWhile
				// with MIN_TIMEOUT. For example, with max 10 this happens at 10, 20 and so on.
				if (created != 0 && (created % max) == 0) {
					timer.elapsWhile(MIN_TIMEOUT);
				}
			}
		}

		/**
		 * Returns true while the run should go on, and records that in creating. Below min it
		 * always goes on. Otherwise the timer's elapsed value must not exceed the one from the
		 * previous check, and the table must be below max. The run also stops once rate
		 * connections are made and no more threads wait than connections are idle. Example: min 2,
		 * max 10, rate 3, 5 registered and no waiters: it stops after 3.
		 */
		private synchronized boolean checkCompleted(int created) {
			int current = connections.size();
			long elapsed = timer.elapsed();
			if (current < min) {
				creating = true;
				return true;
			}
			if (elapsed <= prevElapsed && current < max) {
				if (created >= rate && !pool.isWaiting()) {
					creating = false;
					return false;
				}
				prevElapsed = elapsed;
				creating = true;
				return true;
			} else {
				creating = false;
				return false;
			}
		}

		/**
		 * Synchronized with checkCompleted so that only one creation run is active at a time. When
		 * a run is already going, this extends its timer, resets its previous-elapsed mark so that
		 * the run goes on for the new request, and returns false, so the caller starts nothing.
		 */
		private synchronized boolean checkExecutor(long timeout) {
			if (creating) {
				timer.start(Math.max(timer.elapsed(), timeout));
				prevElapsed = Integer.MAX_VALUE;
				return false;
			}
			// A fresh start decides at once through checkCompleted(0), which sets creating when it
			// returns true, so a concurrent caller sees the run and only extends it.
			timer.start(timeout);
			prevElapsed = Integer.MAX_VALUE;
			return checkCompleted(0);
		}
	}

	/**
	 * 사용이 끝난 Connection을 pool에 반환한다.
	 * 
	 * @param incon
	 */
	public void putConnection(WebtManagedConnection incon) {
		logger.debug(MessageUtil.getText(exportName2, 2504, incon));
		// Destroys instead of pooling when the pool is inactive, the connection is closed, its
		// transaction is not cleared, the table holds more than max, it is no longer registered
		// (as after destroy) or it is marked for removal.
		if (!active || incon.isClosed() || !incon.isTransactionCleared()
				|| connections.size() > max
				|| !connections.containsKey(incon.getConnectionID())
				|| incon.getWillRemove()) {
			removeConnection(incon);
			return;
		}
		// Service name and message type are reset so the next taker starts from a clean state.
		preparePooling(incon);
		incon.setInPool(true);
		incon.setSvcname("");
		incon.setMsgtype(0);
		pool.push(incon);
	}

	/** 
	  * removeConnection
	  * 
	  * @param incon
	  **/
	public void removeConnection(WebtManagedConnection incon) {
		logger.debug(MessageUtil.getText(exportName2, 2505, incon));
		// Destroys first, then drops from the table, so the count falls only after the connection
		// is gone.
		destroyConnection(incon);
		unregisterConnection(incon);
	}

	/** 
	 * Connection을 등록 해제한다.
	 **/
	public void unregisterConnection(WebtManagedConnection incon) {
		connections.remove(incon.getConnectionID());
		// With no connections left, the next server choice is open again.
		if (connections.size() == 0) {
			addr = UNDECIDED;
		}
	}

	/** 
	 * Connection을 기본 시간만큼 기다려 얻는다.
	 **/
	public WebtManagedConnection getConnection() throws WebtException {
		return getConnection(20 * 1000);
	}

	/** 
	 * wait/delay를 적용하여 Connection을 얻는다.
	 **/
	public WebtManagedConnection getConnection(long timeout) throws WebtException {
		WebtManagedConnection incon;

		logger.debug(MessageUtil.getText(exportName2, 2508, String.valueOf(timeout)));
		// Code 24 when the pool was never initialised or has been destroyed.
		if (!active) {
			if (logger.isLoggable(700)) {
				logger.log(MessageUtil.getText(exportName2, 9001));
			}
			throw new WebtServiceException(24,
					MessageUtil.getText(exportName2, 9001));
		}
		try {
			// Tries an idle connection without blocking; only if none is usable does it wait,
			// which may also start creation.
			incon = peekConnection();
			if (incon != null) {
				return prepareConnection(incon);
			}
			return waitConnection(timeout);
		} catch (InterruptedException ioe) {
			if (logger.isLoggable(700)) {
				logger.log(MessageUtil.getText(exportName2, 2509));
			}
			throw new WebtServiceException(15,
					MessageUtil.getText(exportName2, 2509));
		}
	}

	/** 
	 * 주어진 시간동안 Connection을 확인한다.
	 **/
	public WebtManagedConnection checkConnection(long timeout) {
		logger.debug(MessageUtil.getText(exportName2, 2510, String.valueOf(timeout)));
		WebtManagedConnection incon;
		WebtTimer timer;

		// Unlike getConnection, this returns null on timeout, on interruption or once the pool is
		// inactive, instead of throwing.
		timer = new WebtTimer(timeout);
		while (active && timer.remaining() > 0) {
			try {
				incon = peekConnection(timer);
				if (incon != null) {
					return prepareConnection(incon);
				}
			} catch (InterruptedException ioe) {
				return null;
			}
			timer.elapsed();
		}
		return null;
	}

	/** 
	 *Connection을 확인한다.
	 **/
	public WebtManagedConnection checkConnection() {
		logger.debug(MessageUtil.getText(exportName2, 2511));
		if (!active) {
			return null;
		}
		// Never waits; any exception, including one from prepareConnection, is turned into null.
		try {
			WebtManagedConnection incon = peekConnection();
			if (incon == null) {
				return null;
			}
			return prepareConnection(incon);
		} catch (Exception ioe) {
			return null;
		}
	}

	/** 
	 * Connection을 주어진 시간동안 기다린다.
	 * 
	 * @param timeout
	 * @throws InterruptedException
	 * @throws WebtException
	 */
	private WebtManagedConnection waitConnection(long timeout)
			throws InterruptedException, WebtException {
		WebtTimer timer;
		WebtManagedConnection incon;

		timer = new WebtTimer(timeout);
		while (active && timer.remaining() > 0) {
			incon = peekConnection(timer);
			if (incon != null) {
				return prepareConnection(incon);
			}
			timer.elapsed();
		}

		if (logger.isLoggable(700)) {
			logger.log(MessageUtil.getText(exportName2, 9000));
		}
		// Code 13 when the time ran out on an active pool, 15 when the pool was deactivated during
		// the wait.
		throw new WebtServiceException(
				active ? 13 : 15,
				MessageUtil.getText(exportName2, 9000));
	}

	/** 
	 * pool에서 사용 가능한 Connection을 꺼낸다.
	 */
	private WebtManagedConnection peekConnection() {
		WebtManagedConnection con = null;
		boolean checkLive = false;
		int checkFirstCount = 0;
		// Non-blocking. A continue with con set ends the loop, because the loop only runs while
		// con is null.
		while (con == null && !pool.isEmpty()) {
			con = (WebtManagedConnection) pool.check();
			if (con == null) {
				continue;
			}
			// In check-first mode a connection must pass both checkAvailable and checkLive. Ping
			// failures with reason 13 are counted. Once the count reaches
			// CHECK_FIRST_CONNECTION_COUNT, every idle connection is dropped and only checkLive is
			// used for the rest of this call.
			if (WebtProperties.CHECK_FIRST_CONNECTION) {
				if (!checkLive) {
					if (con.checkAvailable() && con.checkLive()) {
						continue;
					} else {
						if (con.getPingFailReason() == 13) {
							checkFirstCount++;
							if (checkFirstCount >= WebtProperties.CHECK_FIRST_CONNECTION_COUNT) {
								// This empties the stack, so unless another thread pushes
								// meanwhile, the loop ends and null is returned.
								removeAllConnection(); // initialize and connection refresh
								checkLive = true;
							}
						}
						removeConnection(con);
						con = null; // get new connection instance
						continue;
					}
				} else {
					if (!con.checkLive()) {
						removeConnection(con);
						con = null;
						continue;
					} else {
						continue;
					}
				}
			} else {
				if (!con.checkAvailable()) {
					removeConnection(con);
					con = null;// get new connection instance
				}
			}
		}
		if (con != null) {
			// Marks the connection as taken so it is no longer counted as pooled.
			con.setInPool(false);
		}
		return con;
	}

	/** 
	 * Connection을 모두 해제한다.
	 **/
	private void removeAllConnection() {
		// Every idle connection is popped and destroyed; in check-first mode this is done without
		// TPEND, as noted below.
		WebtManagedConnection con[] = pool.popAll();
		for (int i = 0; i < con.length; i++) {
			if (WebtProperties.CHECK_FIRST_CONNECTION) {
				con[i].setWithoutTpend(true);
			}
			removeConnection(con[i]);
		}
		WebtManagedConnection wmc;
		// Checked-out connections are flagged so putConnection destroys them on return. The copy
		// keeps concurrent puts and removes on the table from disturbing the iteration.
		Iterator it = ((Hashtable) connections.clone()).values().iterator();
		for (; it.hasNext();) {
			wmc = (WebtManagedConnection) it.next();
			wmc.setWillRemove(true); // only chk first
		}
	}

	/**
	 * Blocking variant: pop registers this thread as a waiter and may trigger creation through
	 * waitFor. Unavailable connections are destroyed and the pop is retried while time remains.
	 */
	private WebtManagedConnection peekConnection(WebtTimer timer) throws InterruptedException {
		WebtManagedConnection con = null;
		while (con == null && timer.remaining() > 0) {
			con = (WebtManagedConnection) pool.pop(timer);
			if (con != null && !con.checkAvailable()) {
				removeConnection(con);
				con = null;
			}
			timer.elapsed();
		}
		if (con != null) {
			con.setInPool(false);
		}
		return con;
	}

	/** 
	 * 입력받은 connection이  idle time을 초과하였는지 검사한다.
	 **/
	private boolean isIdleTimedout(WebtManagedConnection incon) {
		// Example: with idleTime 60000 and a last access 61 s ago this gives true; with idleTime 0
		// it is never true.
		return idleTime > 0 && System.currentTimeMillis() - incon.getLastAccessTime() >= idleTime;
	}

	/** 
	 * Connection 상태를 확인하여 유효성을 확인한다.
	 **/
	public void checkConnections(boolean checkAlive, boolean failback, WebtXADataSource datasource) {
		logger.debug(MessageUtil.getText(exportName2, 2512, new Boolean(checkAlive),
				new Boolean(failback)));
		// Stored so that Creator can attempt fail back after later creation runs.
		this.datasource = datasource;
		pool.checkConnections(checkAlive, failback, datasource);
	}

	/** 
	 * Connection 상태를 즉시에 확인하여 유효성을 확인한다.
	 **/
	public void checkConnectionsNow(boolean checkAlive, boolean failback, WebtXADataSource datasource) {
		logger.debug(MessageUtil.getText(exportName2, 2513, new Boolean(checkAlive),
				new Boolean(failback)));
		this.datasource = datasource;
		pool.checkConnections(checkAlive, failback, datasource);
	}

	public void setProvisionPolicy(boolean fair) {
		pool.setProvisionPolicy(fair);
	}

	public WebtConnectionPoolInfo getConnectionPoolInfo() {
		return new WebtConnectionPoolInfo(exportName, min, max, rate, idleTime);
	}

	/**
	 * Idle connections only; current counts all registered ones, and waiting counts threads
	 * blocked in a pop.
	 */
	public int free() {
		return pool.size();
	}

	public int current() {
		return connections.size();
	}

	public int waiting() {
		return pool.waiting();
	}

	/** 
	* 현재 ConnectionPool 내의 모든 Connection을 refresh 한다.
	**/
	public void refresh() {
		// Only idle connections are destroyed; checked-out ones stay registered and are re-pooled
		// when returned. A new run then refills the pool.
		pool.destroyAll();
		createDelegated(20 * 1000);
	}

	/** 
	* 현재 ConnectionPool 내의 모든 Connection을 destroy 한다.
	**/
	public void destroy() {
		// Cleared first so that returned connections are destroyed and waiters stop with code 15.
		active = false;
		/* Connection을 destroy */
		connections.clear();
		addr = UNDECIDED;
		pool.destroyAll();
		// Interrupts threads still blocked in a pop.
		pool.shutdown();
	}

	public List webtConAddressPortInfo() {
		List list;
		WebtManagedConnection incons[];
		WebtManagedConnection incon;
		WebtConnectionInfo info;

		// Describes only idle connections, taken from a snapshot array.
		list = new ArrayList(pool.size());
		incons = (WebtManagedConnection[]) pool
				.toArray(new WebtManagedConnection[pool.size()]);
		for (int i = 0; i < incons.length; i++) {
			incon = (WebtManagedConnection) incons[i];
			info = new WebtConnectionInfo(incon.getConnectionID(),
					incon.getCurrentAddress(), incon.getCurrentPort());
			info.setLastAccessTime((incon.getLastAccessTime()));
			info.setUseStartTime((incon.getStartTime()));
			list.add(info);
		}
		return list;
	}

	/** 
	 * 현재 ConnectionPool에 저장된 설정 값들을 문자열로 return 한다.
	 **/
	public String getConfiguration() {
		StringBuffer buf = new StringBuffer(256);
		buf.append("\n\tconnection provisioning    : ").append(pool.getPolicy());
		buf.append("\n\tinitial pool size          : ").append(min);
		buf.append("\n\tmax pool size              : ").append(max);
		buf.append("\n\tincrement step             : ").append(rate);
		buf.append("\n\tconnection idle time       : ").append(idleTime);
		return buf.toString();
	}

	/** 
	 * Connection을 관리하는 클래스
	 **/
	private class ConnectionPool extends StackList {

		/**
		 * Threads currently blocked in pop or pop2; the count feeds waiting and isWaiting.
		 */
		private final List waiters;

		/** 
		 * 입력된 정책으로 stack을 생성한다.
		 **/
		public ConnectionPool(boolean fifo) {
			super(fifo);
			waiters = Collections.synchronizedList(new LinkedList());
		}

		/**
		 * Repeated non-blocking check until the stack is empty.
		 */
		public WebtManagedConnection[] popAll() {
			WebtManagedConnection con;
			Vector cons = new Vector();
			while (true) {
				con = (WebtManagedConnection) check();
				if (con == null) {
					break;
				}
				cons.add(con);
			}
			return (WebtManagedConnection[]) cons.toArray(new WebtManagedConnection[0]);
		}

		public void push(Object item) {
			super.push(item);
		}

		public void push(Object item, int init) {
			super.push(item, init);
		}

		/**
		 * The thread is listed only while blocked, so shutdown can interrupt it; finally removes
		 * it even when interrupted.
		 */
		public Object pop2() throws InterruptedException {
			Thread thread = Thread.currentThread();
			waiters.add(thread);
			try {
				return super.pop2();
			} finally {
				waiters.remove(thread);
			}
		}

		public Object pop(WebtTimer timer) throws InterruptedException {
			Thread thread = Thread.currentThread();
			waiters.add(thread);
			try {
				return super.pop(timer);
			} finally {
				waiters.remove(thread);
			}
		}

		public Object check() {
			return super.check();
		}

		public int waiting() {
			return waiters.size();
		}

		/**
		 * Example: 2 idle and 3 waiters gives true, which keeps a creation run going past rate.
		 */
		public boolean isWaiting() {
			return size() < waiters.size();
		}

		public void checkConnections(boolean checkAlive, boolean failback, WebtXADataSource datasource) {
			int checkCount = 0;
			int checkFirstCount = 0;
			// All idle connections are taken out at once and each is either destroyed or pushed
			// back below.
			WebtManagedConnection[] pooled = removeAllConnections();
			WebtManagedConnection incon;
			boolean failbackCheck = false;

			if (failback) {
				Hashtable connections_copied = (Hashtable) connections.clone();
				for (Iterator cit = connections_copied.values().iterator(); cit.hasNext();) {
					incon = (WebtManagedConnection) cit.next();
					if (failback && !incon.isConnectedToMain()) {
						if (!failbackCheck) {
							// Main is pinged only once, and only when a connection not on main is
							// found. If it fails, failback turns false, so the second loop also
							// skips fail-back removal.
							failback = datasource.pingMain();
							failbackCheck = true;
						}
						if (failback) {
							// Checked-out backup connections are only flagged; putConnection
							// destroys them when they come back.
							incon.setWithoutTpend(true); // this will allow modifying only members(without TPEND to
															// server)
							incon.setWillRemove(true);
						}
					}
				}// for
			}
			for (int i = 0; i < pooled.length; i++) {

				incon = pooled[i];
				if (failback && !incon.isConnectedToMain()) {
					logger.debug(MessageUtil.getText(exportName2, 2514, incon));

					incon.setWithoutTpend(true); // this will allow modifying only members(without TPEND to server)
					removeConnection(incon);
				}
				else if (connections.size() > min && isIdleTimedout(incon)) {
					logger.debug(MessageUtil.getText(exportName2, 2515, incon));
					incon.setWithoutTpend(true); // this will allow modifying only members(without TPEND to server)
					removeConnection(incon);
				} else if (connections.size() > min && getForcedCheck()) {
					logger.debug(MessageUtil.getText(exportName2, 2516, incon));
					incon.setWithoutTpend(true); // this will allow modifying only members(without TPEND to server)
					removeConnection(incon);
				}
				else if (WebtProperties.CHECK_FIRST_CONNECTION) {
					// Only the first CHECK_FIRST_CONNECTION_COUNT idle connections get the full
					// check; later ones get only checkLive. A -1 result ends the loop because
					// checkFirstConnection has already removed the rest.
					if (checkCount < WebtProperties.CHECK_FIRST_CONNECTION_COUNT) {
						checkFirstCount = checkFirstConnection(i, checkFirstCount, pooled);
						if (checkFirstCount < 0) {
							i = pooled.length;
						} else {
							checkCount++;
						}
					} else {
						if (!incon.checkLive()) {
							incon.setWithoutTpend(true);
							removeConnection(incon);
						} else {
							push(incon);
						}
					}
				} else if (!incon.checkAvailable(checkAlive)) { // check alive
					logger.debug(MessageUtil.getText(exportName2, 2516, incon));
					incon.setWithoutTpend(true);
					removeConnection(incon);
				} else {
					incon.setMtime();
					push(incon);
				}
			}// for
			setForcedCheck(false);
			// Tops the pool back up to min, using connTimeout for the run.
			if (active && connections.size() < min) {
				createDelegated(connTimeout);
			}
		}

		/**
		 * A failed check with ping reason 13 or 28 is counted. At CHECK_FIRST_CONNECTION_COUNT,
		 * this and every later idle connection are destroyed, every registered one is flagged for
		 * removal and -1 is returned. Other failures only remove the connection. A passing
		 * connection is pushed back.
		 */
		private int checkFirstConnection(int i, int checkFirstCount,
				WebtManagedConnection[] pooled) {
			if (!pooled[i].checkAvailable(true)) {
				pooled[i].setWithoutTpend(true);
				if (pooled[i].getPingFailReason() == 13
						|| pooled[i].getPingFailReason() == 28) {
					checkFirstCount++;

					if (checkFirstCount >= WebtProperties.CHECK_FIRST_CONNECTION_COUNT) {
						for (; i < pooled.length; i++) {
							pooled[i].setWithoutTpend(true);
							removeConnection(pooled[i]);
						}
						WebtManagedConnection wmcit;
						for (Iterator it = ((Hashtable) connections.clone()).values().iterator(); it.hasNext();) {
							wmcit = (WebtManagedConnection) it.next();
							wmcit.setWithoutTpend(true);
							wmcit.setWillRemove(true);
						}
						return -1;
					}
					removeConnection(pooled[i]);
				} else {
					removeConnection(pooled[i]);
				}
			} else {
				WebtManagedConnection incon = pooled[i];
				incon.setMtime();
				push(incon);
			}
			return checkFirstCount;
		}

		/* Connection을 destroy */
		public void destroyAll() {
			// Destroys only idle connections.
			WebtManagedConnection incons[] = popAll();
			for (int i = 0; i < incons.length; i++) {
				removeConnection(incons[i]);// 현재의 Connection pool에서 제거
			}
		}

		public synchronized void shutdown() {
			Thread threads[] = (Thread[]) waiters.toArray(new Thread[0]);
			for (int i = 0; i < threads.length; i++) {
				threads[i].interrupt();
			}
			waiters.clear();
			// Wakes any thread waiting on this object's monitor.
			notifyAll();
		}

		protected final void waitForInfinite() throws InterruptedException {
			// A taker about to block starts a creation run when the table is below max, so demand
			// grows the pool.
			if (active && connections.size() < max) {
				createDelegated(20 * 1000);
			}
			super.waitForInfinite();
		}

		protected final void waitFor(WebtTimer timer) throws InterruptedException {
			// Creation starts only when more than MIN_TIMEOUT remains. For example, with 800 ms
			// left none starts, and the run gets the remaining time.
			if (active && connections.size() < max && timer.remaining() > MIN_TIMEOUT) {
				createDelegated(timer.remaining());
			}
			super.waitFor(timer);
		}

		private synchronized WebtManagedConnection[] removeAllConnections() {
			try {
				// Snapshot and clear happen under this object's lock, so nothing is pushed between
				// them.
				return (WebtManagedConnection[]) toArray(new WebtManagedConnection[size()]);
			} finally {
				clear();
			}
		}

		public String toString() {
			return "MCP" + exportName2;
		}

	}// ConnectionPool

	public Hashtable getConnections() {
		// Returns the live table itself, so changes made through it alter the pool's counts.
		return connections;
	}
}
