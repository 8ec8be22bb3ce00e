/*
 * Accepts client sockets and wraps each in an Executable worker that runs on a pooled executor.
 * Each worker reads request buffers in a loop and dispatches them by message type to XA operations
 * on XATerminator, to ping replies, to the recovery exchange or to named service calls, then
 * writes the reply back on the same socket. initialize must run before execute, because it creates
 * the XA terminator, executor, connection counter and monitor that the workers use. When a failed
 * call's EJB is not deployed, the worker and EJB name are recorded in shared sets, and a
 * background ServiceMonitor notifies those workers once a recorded EJB appears.
 */
package tmax.jtmax.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.management.ObjectName;
import javax.transaction.xa.Xid;

import tmax.common.util.logging.Journal;
import tmax.jtmax.JtmaxService;
import tmax.jtmax.util.concurrent.JTmaxPooledExecutor;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceFailException;
import tmax.webt.external.WebtMBeanServerRegister;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtInputStream;
import tmax.webt.io.WebtLogger;
import tmax.webt.io.WebtOutputStream;
import tmax.webt.jeus.TmaxXid;
import tmax.webt.util.SynchronizedInt;
import tmax.webt.util.WebtConnectionID;

/**
 * A class to manage the works in JTmax. It manages the request on the socket
 * given by remote clients. This class is a main working socket threads in JTmax
 * engine.
 */
public class WorkManager {
	private String contextName;

	/**
	 * Shared by every worker: Executable's constructor sets it and shutdown clears it, and each
	 * worker loop checks it only after its current read returns.
	 */
	private volatile boolean running;

	private JeusServices services;

	/**
	 * Source of connection numbers for both Executable and ServiceMonitor, so their ids never
	 * collide; it is created in initialize.
	 */
	private SynchronizedInt counter;

	private JTmaxPooledExecutor executor;

	private XATerminator xaResource;

	/**
	 * Incremented under the WorkManager lock in Executable.execute, read without a lock by
	 * getTotalRequests.
	 */
	private int totalRequests;

	private Journal logger;

	/**
	 * Raised once per execute call and lowered by threadStop when a worker loop ends, so it counts
	 * live connections rather than busy threads.
	 */
	private SynchronizedInt activeThreadCnt;

	/**
	 * Holds only the most recently created worker; each execute call overwrites it.
	 */
	private Executable worker;
	
	private ServiceMonitor monitor = null;
	private long monitoringIrtPeriod;
	private Thread monitorThread;

	/**
	 * Reply and XA operation counters, each updated under the WorkManager lock.
	 */
	private int workmanager_reply;
	private int workmanager_prepare;
	private int workmanager_commit;
	private int workmanager_rollback;
	/**
	 * Maps a service name to its Integer call count; guarded by locking the map itself.
	 */
	private HashMap callcount = new HashMap();

	private String containerName;
	/**
	 * EJB names found not deployed and the workers that were told so; both sets are guarded by the
	 * irtEjbSet lock and are cleared together by the monitor.
	 */
	private HashSet irtEjbSet = new HashSet();
	private HashSet irtWorkerSet = new HashSet();

	/**
	 * Constructor of WorkManager
	 * 
	 * @param name :
	 *            JTmax context name
	 * @param services :
	 *            JTmax service table
	 */
	public WorkManager(String name, JeusServices services) {
		this.contextName = name;
		this.services = services;
		this.logger = WebtLogger.getLogger(contextName);
		this.activeThreadCnt = new SynchronizedInt(0);
	}

	/**
	 * Initialize WorkManager. Create the XATerminator and the
	 * JTmaxPooledExecutor.
	 * 
	 * @param minThread
	 *            minimum number of thread for worker
	 * @param maxThread
	 *            maximum number of thread for worker
	 * @param period
	 *            unused
	 * @param irtPeriod
	 *            interval of EJB availability checking, 0 or less disables it
	 */
	public void initialize(int minThread, int maxThread,  long period, long irtPeriod) throws StartingException {
		xaResource = new XATerminator(contextName);
		executor = new JTmaxPooledExecutor("JTMAX", maxThread, true);
		
		containerName =	WebtMBeanServerRegister.getContainerName();
		
		monitoringIrtPeriod = irtPeriod; 
		// Created even when irtPeriod is 0 or less; its thread is then never started, because
		// execute checks monitoringIrtPeriod.
		monitor = new ServiceMonitor(irtPeriod);
		
		counter = new SynchronizedInt(0);
		// minThread threads are started up front, while maxThread only caps the pool.
		executor.createThreads(minThread);
		running = true;

		if (logger.isLoggable(700)) {
			logger.log("JTmaxPooledExecutor > min=" + minThread + ",max="
					+ maxThread);
		}
		
	}

	/**
	 * Execute the work
	 * 
	 * @param socket
	 *            listen socket for a new work
	 */
	public void execute(Socket socket) throws IOException, InterruptedException {
		// Before the worker is queued, recover reports pending in-doubt transactions on this
		// socket, so the client gets recovery messages before any reply.
		worker= new Executable(socket, this);
		this.worker.recover();

		activeThreadCnt.increment();
		// The single monitor is rebound to the newest socket, and its thread is started only
		// once.
		if(monitoringIrtPeriod > 0) {
			monitor.setSocket(socket);
			if (monitorThread == null) {
				monitorThread = new Thread(monitor);
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}
		// The pool thread then runs worker.run for the life of the connection.
		executor.execute(worker);

		if (logger.isLoggable(700)) {
			logger.log("JTmaxPooledExecutor[size:" + activeThreadCnt.get()
					+ "] add > [" + worker.getConnID() + "]");
		}
	}

	/**
	 * Returns current Active threads count which are running servcie.
	 */
	public int getCurrentActiveThreadCnt() {
		return activeThreadCnt.get();
	}

	/**
	 * Returns current total threads count
	 */
	public int getThreadCnt() {
		return executor.getTotalThreadCount();
	}

	public int getTotalRequests() {
		return totalRequests;
	}

	public void shutdown() {
		running = false;
		executor.shutdownNow();
	}
	
	public int getReply()
	{
		return workmanager_reply;
	}
	public int getCommit()
	{
		return workmanager_commit;
	}
	public int getPrepare()
	{
		return workmanager_prepare;
	}
	public int getRollback()
	{
		return workmanager_rollback;
	}
	
	/**
	 * Returns 0 for a service name that has never completed a call.
	 */
	public int getCallCount(String svcname)
	{
		synchronized (callcount) {
			if(callcount.containsKey(svcname)) {
				return ((Integer)callcount.get(svcname)).intValue();
			} else
				return 0;
		}
	}

	/**
	 * Executable class means worker runnable
	 */
	public class Executable implements Runnable {
		public final static int WAIT = 0;

		public final static int WORK = 1;

		public final static int OCCUPIED = 2;

		public final static int DEAD = 0xFF;

		/**
		 * Numbered from the shared counter, so every connection of this context gets a distinct
		 * id.
		 */
		private WebtConnectionID connectionID;

		private Socket socket;

		private WebtInputStream input;

		private WebtOutputStream output;

		private WorkManager parent;

		/**
		 * Constructor of Executable
		 * 
		 * @param socket
		 *            listening socket for accepting a new request
		 * @param parent
		 *            WorkManager
		 */
		public Executable(Socket socket, WorkManager parent) throws IOException {
			this.socket = socket;
			connectionID = new WebtConnectionID(contextName, counter
					.increment());
			this.input = new WebtInputStream(connectionID, socket
					.getInputStream());
			this.output = new WebtOutputStream(connectionID, socket
					.getOutputStream());
			// Sets the WorkManager's shared running flag; Executable has no flag of its own.
			running = true;
			this.parent = parent;
		}

		/**
		 * A null result from xaRecover means recovery failed or found nothing, and then no message
		 * is sent.
		 */
		public void recover() {
			Xid[] xids = xaResource.xaRecover();
			if (xids == null)
				return;

			Hashtable tmaxXid = getTmaxXID(xids);
			processRecover(tmaxXid);
		}

		/**
		 * send recover message to client, one message per format id.
		 */
		private void processRecover(Hashtable tmaxXid) {
			// Sends one control message per format-id group. Each Xid adds a record to the body:
			// decision int, serialized xid, then a zero int, which is the layout xaRecoverReply
			// reads back. The return code holds the record count, so a group of 2 Xids gets return
			// code 2. If a write fails, the rest of the groups are dropped and the current group
			// is not sent.
			Enumeration e = tmaxXid.keys();
			while (e.hasMoreElements()) {
				Vector xidGroup = (Vector) tmaxXid.get(e.nextElement());

				WebtControlBuffer msg = new WebtControlBuffer(173);
				msg.getHeader().setMagic(0x90352082);

				ByteArrayOutputStream value = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(value);

				int i = 0;
				while (i < xidGroup.size()) {

					// xid에서 nodeid를 확인후 setEtc해준다.
					TmaxXid xid = (TmaxXid) xidGroup.get(i);
					// Every Xid in a group shares the format id, so overwriting it on each pass
					// leaves the group's id.
					msg.getHeader().setEtc(xid.getFormatId());

					try {
						out.writeInt(xid.getDecision());
						xid.serialize(out);
						out.writeInt(0);
					} catch (IOException e2) {
						logger.info("write recover msg", e2);
						return;
					}
					i++;
				}
				msg.getHeader().setReturnCode(xidGroup.size());
				msg.setBytes(value.toByteArray());

				sendResult(msg);
			}

		}

		/**
		 * Groups Xids into a Hashtable keyed by Integer format id. An Xid whose global id or
		 * branch qualifier is not exactly 4 bytes is skipped.
		 */
		private Hashtable getTmaxXID(Xid[] xids) {
			Hashtable tmaxXid = new Hashtable();
			for (int i = 0; i < xids.length; i++) {

				logger.info("recover xid[" + i + "]" + xids[i]);

				Integer format = new Integer(xids[i].getFormatId());
				byte[] gtid = xids[i].getGlobalTransactionId();
				byte[] bqno = xids[i].getBranchQualifier();
				if (gtid.length != 4 || bqno.length != 4) {
					continue;
				}
				TmaxXid tXid = new TmaxXid(xids[i].getFormatId(), parseInt(gtid),
						parseInt(bqno));
				Vector nclhnoGroup = (Vector) tmaxXid.get(format);
				if (nclhnoGroup == null) {
					nclhnoGroup = new Vector();
					tmaxXid.put(format, nclhnoGroup);
				}
				nclhnoGroup.add(tXid);
			}
			return tmaxXid;
		}

		/**
		 * Reads the first 4 bytes as a big-endian int: {0x00,0x00,0x01,0x02} gives 258.
		 */
		private int parseInt(byte[] src) {
			return ((src[0] & 0xFF) << 24) + ((src[1] & 0xFF) << 16)
					+ ((src[2] & 0xFF) << 8) + (src[3] & 0xFF);
		}

		public void run() {
			// The loop ends when running is cleared or anything is thrown; either way the socket
			// is then closed and the worker exits.
			while (running) {
				try {
					WebtBuffer request = input.readBuffer();
					int magic = request.getHeader().getMagic();
					// A null reply means either that no answer is due or that execute already sent
					// one itself on the not-ready path.
					WebtBuffer reply = execute(request);

					if (reply == null)
						continue;

					// The request's magic is copied onto the reply, because service may return a
					// new buffer without it.
					reply.getHeader().setMagic(magic);
					sendResult(reply);
				} catch (Throwable t) {
					if (logger.isLoggable(700))
						logger.log("failure occurred", t);

					break;
				}
			}

			try {
				socket.close();
			} catch (Throwable e) {
			}

			// Called once per worker exit, balancing the increment made in WorkManager.execute.
			parent.threadStop();

			if (logger.isLoggable(700))
				logger.log(connectionID + " shutdowned");
		}

		/**
		 * A WebtIOException is rethrown, which ends the run loop and closes the socket; any other
		 * WebtException becomes an error reply. Call counts are raised only when service returns
		 * normally, keyed by the header's service name, even for XA or ping messages.
		 */
		public WebtBuffer execute(WebtBuffer request) throws WebtException {
			synchronized (WorkManager.this) {
				totalRequests++;
			}
			WebtBuffer reply = null;

			WebtHeader reqHeader = request.getHeader();

			logger.debug("[Executable/execute] request : "
					+ reqHeader.toString());

			int magic = reqHeader.getMagic();

			try {
				reply = service(request);
				if (reply != null) {
					logger.debug("[Executable/execute] reply : "
							+ reply.toString());
					synchronized (WorkManager.this) {
						workmanager_reply++;
					}
					
				}
				// call count per service statistics
				synchronized (callcount) {
					if (callcount.containsKey(reqHeader.getSvciNameString())) {
						callcount.put(reqHeader.getSvciNameString(), new Integer(
								((Integer) callcount.get(reqHeader.getSvciNameString()))
										.intValue() + 1));
					} else {
						callcount.put(reqHeader.getSvciNameString(), new Integer(1));
					}
				}
				return reply;

			} catch (WebtIOException we) {
				throw we;

			} catch (WebtException we) {
				if (logger.isLoggable(700))
					logger.log("service failed", we);

				// urcode is the SQLException error code found directly, inside an EJBException's
				// caused-by, or in RemoteException → EJBException → cause; otherwise 0. Example:
				// RemoteException wrapping EJBException wrapping an SQLException with code 1 gives
				// urcode 1.
				int urcode = 0;
				Throwable rootCause = we.getRootCause();
				if (rootCause instanceof java.sql.SQLException) {
					urcode = ((java.sql.SQLException) rootCause).getErrorCode();
				} else if (rootCause instanceof javax.ejb.EJBException) {
					Exception e = ((javax.ejb.EJBException)rootCause).getCausedByException();
					if (e instanceof java.sql.SQLException) {
						urcode = ((java.sql.SQLException) e).getErrorCode();					
					}				
				} else if (rootCause instanceof java.rmi.RemoteException) {
						Throwable e = ((java.rmi.RemoteException) rootCause).getCause();	
						if (e instanceof javax.ejb.EJBException) {
							e = e.getCause();
							// EJBException cause의 노티파이가 필요한 경우. 다음과 같은 구조로 추가해 주시면 됩니다.
							if (e instanceof java.sql.SQLException) {
								urcode = ((java.sql.SQLException) e).getErrorCode();
							} if ( e instanceof WebtServiceFailException ) {
								// A WebtServiceFailException at that depth becomes the reply at
								// once, carrying its own buffer and flag value 11.
								return returnErrorResult(request, 
										11, (WebtServiceFailException)e);
							}							
						} 
				}
				// An unknown service name has no service to check; it gets the error reply below.
				JtmaxService service = null;
				try { service = services.getService(request.getHeader().getSvciNameString()); } catch (WebtException unknown) { }
				if(service instanceof JtmaxEJBService){
					JtmaxEJBService ejbService = (JtmaxEJBService)service;
					String ejbName = ejbService.getEjbName();
					
					// EJB not deployed: reply "not ready" and remember it for the monitor
					if(monitoringIrtPeriod > 0 && !ejbExists(ejbName)){
						// Because the reply is written while the irtEjbSet lock is held, the
						// monitor's notify-and-clear step runs either before this worker is
						// recorded or after its reply is sent. Returning null keeps run from
						// sending a second reply.
						WebtBuffer result= returnErrorResult(request, we.getTPError(), urcode, true);
						
						result.getHeader().setMagic(magic);
						synchronized(irtEjbSet){
							irtEjbSet.add(ejbName);
							irtWorkerSet.add(this);
							sendResult(result);
						}
						return null;
					}
				}
								
				return returnErrorResult(request, we.getTPError(), urcode, false);
			}
		}

		// error reply built from the buffer carried by the service failure
		private WebtBuffer returnErrorResult(WebtBuffer request, int tperror, WebtServiceFailException e) {
			// The exception's receive buffer is reused, so its payload goes back. Only the header
			// is rewritten: type plus 2000, plus the request's sequence, service name and xid
			// fields.
			WebtBuffer response = e.getReceiveBuffer();
			WebtHeader resHeader = response.getHeader();		
			resHeader.setMessageType(request.getHeader().getMessageType()+ 2000);
			resHeader.setSvciFlags(tperror);
			resHeader.setReturnCode(e.getUrcode());
			resHeader.setSequenceNumber(request.getHeader().getSequenceNumber());
			resHeader.setSvciName(request.getHeader().getSvciName());
			resHeader.setXidNclhno(request.getHeader().getXidNclhno());
			resHeader.setXidSeqno(request.getHeader().getXidSeqno());
			resHeader.setXidBqualno(request.getHeader().getXidBqualno());
		
			return response;
		}

		private WebtBuffer service(WebtBuffer request) {
			WebtHeader reqHeader = request.getHeader();
			int msgtype = reqHeader.getMessageType();
			int flags = reqHeader.getSvciFlags();
			int xid1 = reqHeader.getXidNclhno();
			int xid2 = reqHeader.getXidSeqno();
			int xid3 = reqHeader.getXidBqualno();

			// The three header xid fields identify the transaction for every XA case below.
			TmaxXid xid = new TmaxXid(xid1, xid2, xid3);

			logger.debug("[Executable/service] request msgType : " + msgtype);

			int xaResult;
			WebtBuffer buf;

			switch (msgtype) {
			case 1173: // recover reply
				this.xaRecoverReply(request);
				return null;
			case 174: // recover request
				recover();
				return null;
			case 116: // one-phase commit
				xaResult = xaResource.xaCommit(xid, true);
				buf = returnXAResult(reqHeader, xaResult);
				synchronized (WorkManager.this) {
					workmanager_commit++;
				}
				return buf;
			case 113: // commit
				xaResult = xaResource.xaCommit(xid, false);
				buf = returnXAResult(reqHeader, xaResult);
				synchronized (WorkManager.this) {
					workmanager_commit++;
				}
				return buf;
			case 112: // prepare
				xaResult = xaResource.xaPrepare(xid);
				buf = returnXAResult(reqHeader, xaResult);
				synchronized (WorkManager.this) {
					workmanager_prepare++;
				}
				return buf;
			case 114:
			case 115: // rollback
				xaResult = xaResource.xaRollback(xid);
				buf = returnXAResult(reqHeader, xaResult);
				synchronized (WorkManager.this) {
					workmanager_rollback++;
				}
				return buf;
			case 203: // ping
				return returnPingResult(request);
			case 3:
			case 4: // service call
				// Only when both flag bits are set is the service call enclosed in xaStart/xaEnd;
				// a nonzero xaStart result becomes error 14.
				if ((flags & 0x2000000) != 0
						&& (flags & 0x8000000) != 0) {
					if (xaResource.xaStart(xid) != 0)
						throw new WebtException(14, "xa_start failed : " + xid);
				}
				WebtBuffer temp = executeService(request);
				if ((flags & 0x2000000) != 0
						&& (flags & 0x8000000) != 0) {
					xaResource.xaEnd(xid);
				}
				return temp;
			case 2173: // recover reply failed
				logger
						.info("recover reply fail. when next msg call, will try recover");
				return null;
			default:
				throw new WebtException(10, " invalid msg type : "
						+ msgtype);
			}
		}

		private void xaRecoverReply(WebtBuffer request) {
			// Reads records until fewer than 4 bytes remain. Decisions 113 and 116 are committed
			// two-phase, and 114 and 115 are rolled back, matching the message types that service
			// uses for those operations.
			if(request.getBytes().length <= 0) return;
			
			ByteArrayInputStream in = new ByteArrayInputStream(request.getBytes());
			DataInputStream ins = new DataInputStream(in);

			try {
				while (true) {
					if (ins.available() < 4) {
						return;
					}
					int decision = ins.readInt();
					
					TmaxXid xid = new TmaxXid(0, 0, 0);
					xid.deserialize(ins);
					
					// Skips the trailing zero int that processRecover writes after each record.
					ins.readInt();

					switch (decision) {
					case 113:
					case 116:
						xaResource.xaCommit(xid, false);
						break;
					case 114:
					case 115:
						xaResource.xaRollback(xid);
						break;
					default:
						logger.info("Unkown xa decision [" + xid.toString() + ":"
								+ decision + "]");
						break;
					}
					
				}

			} catch (IOException e) {
				logger.info("xa recover reply error", e);
			}
		}

		private WebtBuffer returnPingResult(WebtBuffer request) {
			// The request is echoed back, with type 203 becoming 1203.
			request.getHeader().setMessageType( 1203 );
			return request;
		}

		private WebtBuffer executeService(WebtBuffer request) throws WebtException {
			WebtBuffer result;
			WebtHeader reqHeader = request.getHeader();

			String serviceName = reqHeader.getSvciNameString();

			logger.debug("[Executable/executeService] serviceName : "
					+ serviceName);

			JtmaxService service = services.getService(serviceName);

			if (service == null) {

				if (logger.isLoggable(700))
					logger.log("service not found : " + serviceName);

				throw new WebtException(6, "service not found : " + serviceName);
			}

			// The header is copied before the call, because the service may change the request's
			// header or return the same buffer.
			WebtHeader header = request.getHeader().copy();

			result = (WebtBuffer) service.service(request);

			// 결과 반환시 필요한것은 msg type con
			result.getHeader().setMessageType(header.getMessageType() + 1000);
			// A reply in a new buffer still answers this request's sequence and service name.
			result.getHeader().setSequenceNumber(header.getSequenceNumber());
			result.getHeader().setSvciName(header.getSvciName());

			return result;
		}

		/**
		 * Builds a control buffer from the request header. Results 0 and 3 get type plus 1000 and
		 * flags 0; anything else gets type plus 2000 and flags 11. The XA result is stored as the
		 * return code, so a successful commit of type 113 replies 1113.
		 */
		private WebtBuffer returnXAResult(WebtHeader reqHeader, int xaResult) {
			WebtBuffer reply = new WebtControlBuffer(reqHeader);
			WebtHeader header = reply.getHeader();

			// XA_OK (0) and XA_RDONLY (3) are success results
			if (xaResult == 0 || xaResult == 3) {
				header.setMessageType(header.getMessageType()
						+ 1000);

				header.setSvciFlags(0);
				header.setReturnCode(xaResult);
				
				
			} else {
				header.setMessageType(header.getMessageType()
						+ 2000);

				header.setSvciFlags(11);
				header.setReturnCode(xaResult);
				
			}
			return reply;
		}

		/**
		 * With cssvr_noready set, the request buffer itself is returned, payload included, with
		 * the reserved bit added. Otherwise a new control buffer with service length 0 is built,
		 * so no payload is sent.
		 */
		private WebtBuffer returnErrorResult(WebtBuffer request, int tperrno,
				int urcode, boolean cssvr_noready) {
			if(cssvr_noready){
				WebtHeader header = request.getHeader();		
				int msgtype = header.getMessageType();
				int reserved = header.getReserved();
				
				request.getHeader().setMessageType(msgtype + 2000);
				request.getHeader().setSvciFlags(tperrno);
				request.getHeader().setReturnCode(urcode);
				
				// mark the server as not ready
				reserved = reserved | 0x20000000;
				request.getHeader().setReserved(reserved);
				return request;
			} else {
				WebtBuffer response = new WebtControlBuffer(request.getHeader());
				WebtHeader resHeader = response.getHeader();
				
				resHeader.setMessageType(resHeader.getMessageType()
						+ 2000);
				resHeader.setSvciFlags(tperrno);
				resHeader.setReturnCode(urcode);
				resHeader.setSvciLen(0);
				
				return response;
			}
		}

		
		
		/**
		 * Used both by this worker's thread and by the monitor thread, and both write to the same
		 * output stream.
		 */
		private void sendResult(WebtBuffer response) throws WebtException {
			WebtHeader resHeader = response.getHeader();

			logger.debug("[Executable/sendResult] " + resHeader.toString());

			output.writeBuffer(response);

			if (logger.isLoggable(700)) {
				logger.log("[Executable/sendResult] ("
						+ response.getServiceName() + ") end. XID = "
						+ resHeader.getXidNclhno() + ":"
						+ resHeader.getXidSeqno() + ":"
						+ resHeader.getXidBqualno());
			}
		}

		/**
		 * Return Conection ID
		 * 
		 * @return connection ID (group name + connection ID)
		 */
		public String getConnID() {
			return connectionID.getGroupName() + connectionID.getConnectionID();
		}
	}

	private class ServiceMonitor implements Runnable {

		private final int MIN_INTERVAL = 5000;

		private String containerName;

		private long interval;

		private WebtConnectionID connectionID;

		private WebtInputStream input;

		private WebtOutputStream output;

		/**
		 * A value of 0 or less gives 0; a positive value is raised to at least 5000, so 2000
		 * becomes 5000 while 8000 stays 8000.
		 */
		private ServiceMonitor(long interval) {
			if (interval <= 0) {
				this.interval = 0;
			} else {
				this.interval = Math.max(MIN_INTERVAL, interval);
			}
		}
		
		private void setSocket(Socket socket) throws IOException {
			// The monitor keeps its own stream objects on the newest socket.
			connectionID = new WebtConnectionID(contextName, counter
					.increment());
			this.input = new WebtInputStream(connectionID, socket
					.getInputStream());
			this.output = new WebtOutputStream(connectionID, socket
					.getOutputStream());
		}

		public void run() {
			try {
				for (;;) {
					// An interrupt during the sleep ends the monitor.
					Thread.sleep(interval);
					changeStatus();
				}
			} catch (InterruptedException ie) {
				// stop monitoring
			}
		}

		public void changeStatus() {
			HashSet irtEjbSet_copied;
			synchronized (irtEjbSet) {
				// Iterating a snapshot lets each MBean query run without holding the irtEjbSet
				// lock.
				irtEjbSet_copied = (HashSet) irtEjbSet.clone();
			}
			Iterator iter = irtEjbSet_copied.iterator();
			while(iter.hasNext()){
				String ejbname = (String) iter.next();
				try {
					boolean objExists = ejbExists(ejbname);
					// Once any recorded EJB is deployed, a 179 message is sent to each connection
					// told not-ready and every recorded name is cleared, including ones not yet
					// deployed.
					if(objExists){
						// One buffer is built and then written to every recorded worker.
						WebtBuffer buffer = new WebtControlBuffer(179);
						synchronized(irtEjbSet){
							Iterator workers = irtWorkerSet.iterator();
							while (workers.hasNext()) {
								try {
									((Executable) workers.next()).sendResult(buffer);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							irtWorkerSet.clear();
							irtEjbSet.clear();
							// Stops after the first deployed EJB, since both sets have just been
							// emptied.
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public int getMaximumCnt() {
		return executor.getMaximumPoolSize();
	}
	
	public void threadStop() {
		activeThreadCnt.decrement();
	}
	

	/**
	 *  Check existence of EJB Object
	 */	 
	public boolean ejbExists(String ejbname) {
		// MBean을 사용하여 검증(MBean이 존재하는 것은 EJB가 deploy 되었다는 의미)
		try {
		
			// Matches EJB module MBeans for this container and EJB name. Only exactly one match
			// counts as deployed: zero or two matches give false, as does a malformed name or any
			// query failure.
			ObjectName target = new ObjectName(
					"JEUS:j2eeType=EJBModule,J2EEServer="
							+ containerName + ",name="
							+ ejbname + ",*");

			Set objnames = WebtMBeanServerRegister.getMBeanServer()
					.queryNames(target, null);

			return (objnames.size() == 1);// 검색된 MBean갯수가 1개인 경우만 true

		} catch (Exception e) {
			return false;
		}

	}
}
