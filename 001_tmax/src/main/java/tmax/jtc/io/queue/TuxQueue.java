/*
 * Matches received buffers to pending calls and runs inbound requests for one remote domain,
 * either for a dialogue index or with convid -1 from the two-argument constructor. expectMessage
 * records a TuxCallDescripter for an outbound call. enqueue then dispatches each received buffer
 * by message type, either passing replies to the matching descriptor through handleOutboundMessage
 * or running requests through InboundWork on the local domain's work pool. Replies of types 2, 3,
 * 5 and 6 that have no descriptor are parked in rcvdatas, where get(long) waits on this object's
 * monitor.
 */
package tmax.jtc.io.queue;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import tmax.common.util.logging.Journal;
import tmax.jtc.TuxAsyncMsgListener;
import tmax.jtc.TuxServiceException;
import tmax.jtc.TuxedoLocalDomain;
import tmax.jtc.TuxedoManager;
import tmax.jtc.TuxedoRemoteDomain;
import tmax.jtc.io.Key;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxCallDescripter;
import tmax.jtc.io.TuxControlBuffer;
import tmax.jtc.io.TuxHeader;
import tmax.jtc.io.TuxTransceiver;
import tmax.jtc.util.TuxFieldTable;
import tmax.jtmax.JtmaxService;
import tmax.jtmax.engine.JTmaxXATerminator;
import tmax.webt.WebtException;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtProperties;
import tmax.webt.util.WebtTimer;

public final class TuxQueue {

	/**
	 * Pending outbound calls keyed by descriptor key. Entries are added by expectMessage and
	 * removed on arrival, in get, by checkTimeout or by shutdown.
	 */
	private final Hashtable table;

	/**
	 * Replies that found no descriptor; added under this object's monitor in handleOutboundMessage
	 * and drained by get(long).
	 */
	private final Queue rcvdatas;

	private TuxedoLocalDomain local;

	private TuxedoRemoteDomain remote;

	private TuxTransceiver transceiver;

	boolean direction;

	int convid;
	
	/**
	 * getSubseqNo returns the value and then increments it, so the first call yields -1, the next
	 * 0, then 1.
	 */
	int subseqno = -1;
	
	private Journal logger;

	public TuxQueue(TuxedoRemoteDomain domain, TuxTransceiver transceiver) {
		remote = domain;
		this.transceiver = transceiver;
		local = domain.getLocalDomain();
		logger = WebtLogger.getLogger(local.getDomainName());
		table = new Hashtable(23);
		rcvdatas = new LinkedBlockingQueue();
		convid = -1;
	}
	/**
	 *
	 * @param	index
	 * @param	domain
	 */
	public TuxQueue(
		int index,
		TuxedoRemoteDomain domain,
		TuxTransceiver transceiver,
		boolean direc) {
		remote = domain;
		this.transceiver = transceiver;
		local = domain.getLocalDomain();
		logger = WebtLogger.getLogger(local.getDomainName());

		table = new Hashtable(23);
		convid = index;
		rcvdatas = new LinkedBlockingQueue();
	}
	/**
	 * 現在のサブシーケンス番号を返し、番号を進める。
	 *
	 */
	public int getSubseqNo() {
		return subseqno++;
	}
	/**
	 *
	 * @param	buf	송신용버퍼 
	 * @return	
	 */
	public TuxCallDescripter expectMessage(TuxBuffer buf) {
		return expectMessage(buf, null, -1, null);
	}
	/**
	 *
	 * @param	listener	비동기 요청에서 응답메시지가 도착했을 때 호출할, TuxAsyncMsgListener
	 * @param	timeout				응답 대기 시간
	 */
	public TuxCallDescripter expectMessage(
		TuxBuffer buf,
		TuxAsyncMsgListener listener,
		long timeout,
		String domainName) {
		TuxCallDescripter call =
			new TuxCallDescripter(
				buf.getHeader(),
				buf.getFieldTable(),
				listener,
				timeout,
				domainName);
		if (logger.isLoggable(500))
			logger.debug(MessageUtil.getText(remote.getDomainName(), 1905, call.getKey()));
		// A reply whose key is not yet in the table takes handleOutboundMessage's no-descriptor
		// path, so this entry has to exist before the reply can arrive.
		table.put(call.getKey(), call);
		return call;
	}
	/**
	 * 수신된 tuxedo message를 처리한다.
	 *
	 */
	public void enqueue(TuxBuffer buffer) {
		if(logger.isLoggable(500)){
			logger.debug(MessageUtil.getText(remote.getDomainName(), 1902, buffer.getHeader()));
		}
		
		
		final int opcode = buffer.getHeader().getMessageType();
		
		TuxHeader header;
		TuxBuffer result;
		TuxHeader resHeader;
		
		switch (opcode) {
			// inbound message
			case 1 :
			case 7 :
				handleInboundMessage(buffer);
				break;
			// reply and control messages
			case 2 :
			case 3 :
			case 5 :
			case 6 :
			case 8 :
			case 10 :
			case 15 :
				handleOutboundMessage(buffer, opcode);
				break;
			case 9 : // tpcommit
			case 12 :
				// route to the side where the xid is active, otherwise send it back as type 10
				header = buffer.getHeader();
				TuxedoXid jxid = header.getXid();
				if (remote.checkActiveInboundJxid(jxid)) {
					handleInboundMessage(buffer);
				} else if (remote.checkActiveOutboundJxid(jxid)) {
					handleOutboundMessage(buffer, opcode);
				} else {
					// The received buffer itself is reused, so the peer gets its own header back
					// with only the message type changed to 10.
					buffer.getHeader().setMessageType(10);
					transceiver.sendOnly(buffer);
					logger.debug("[TuxQueue/enqueue] message return to only done : " + header);

				}
				break;
			case 14 :
				// answer with a type 15 control message
				header = buffer.getHeader();
				result = new TuxControlBuffer(15, 0);
				resHeader = result.getHeader();
				// The control reply carries the request's getSvciCd as its sequence number, the
				// same pairing InboundWork.run applies to service replies.
				resHeader.setSequenceNumber(header.getSvciCd());
				resHeader.setDomain(local.getDomainName());
				transceiver.sendOnly(result);
				break;
			default :
				// Unlisted message types are only logged at debug level and dropped; no reply is
				// sent.
				logger.debug("[TuxQueue/enqueue2] message discard : " + buffer.getHeader());
				break;
		}
		return;
	}
	/**
	 *
	 * @param	input
	 */
	private void handleInboundMessage(TuxBuffer input) {
		if (logger.isLoggable(500))
			logger.debug(MessageUtil.getText(remote.getDomainName(), 1903, input));
		Runnable work = new InboundWork(input);
		try {
			// When the pool refuses the work, a type 1 request runs on the calling thread, which
			// blocks the caller of enqueue until the service returns. Other types are passed to
			// executeWork. An interrupt is only logged, and then the request is not run here.
			if (!local.executeWorkPool(work)) {
				if (input.getHeader().getMessageType() == 1) {
					work.run();
				} else {
					local.executeWork(work);
				}
			}
		} catch (InterruptedException e) {
			logger.info(MessageUtil.getText(remote.getDomainName(), 1953, input), e);
		}
	}
	/**
	 *
	 * @param	buf
	 */
	private void handleOutboundMessage(TuxBuffer buf, int opcode) {
		TuxHeader header = buf.getHeader();

		Key key = new Key(header); // outbound call.
		if (logger.isLoggable(500))
			logger.debug(MessageUtil.getText(remote.getDomainName(), 1904, key));
		// The entry is removed rather than read, so a descriptor receives at most one reply; a
		// duplicate reply finds nothing and takes the no-descriptor path.
		TuxCallDescripter cd = (TuxCallDescripter) table.remove(key);
		
		// common type이 아닌 경우 flip된 key로 다시 찾는다
		if (cd == null && !key.isCommonType()) {
			// The key type is flipped only for the second lookup and then restored, because the
			// same key object is logged below when nothing matches.
			key.flipType();
			cd = (TuxCallDescripter) table.remove(key);
			key.flipType();
		}
		
		if (cd == null) {// maybe timed out
			TuxedoXid jxid = header.getXid();
			switch (opcode) {
				case 2 :
				case 3 :
				case 5 :
				case 6 :
					synchronized (this) {
						// The buffer is added under this object's monitor and notifyAll is called,
						// so a thread blocked in get(long) on the same monitor wakes and polls it.
						rcvdatas.add(buf);
						notifyAll();
					}
					break;
				case 8 :
					 if (logger.isLoggable(500))
					 logger.debug("------ ready for not active jxid ignore. jeus will decision" + jxid.toString());
					break;
				case 9 :
				case 12 :
					try {
						// With no waiting descriptor the decision goes to remote.registerXid; a
						// failure there is only logged and the message is otherwise dropped.
						remote.registerXid(jxid, opcode);
					} catch (XAException e) {
						logger.debug("outbounds xid mapper file save fail", e);
					}
					if (logger.isLoggable(500))
						logger.debug("*** NOT WAITED TX-DECISION-MESSAGE.. ignore. jeus will decision" + jxid.toString());
					break;
				default :
					if (logger.isLoggable(700))
						logger.log(MessageUtil.getText(local.getDomainName(), 1901, key.toString()));
					break;
			}
		} else {
			// reset the TuxBuffer's TuxFieldTable
			int bufType = buf.getBufferType();
			// For buffer types 5 and 6, the field table kept from the original request replaces
			// the received buffer's table, unless the descriptor holds none.
			if ((bufType == 5 || bufType == 6)) {
				TuxFieldTable table = cd.getTable();
				if (table != null)
					buf.setFieldTable(table);
			}
			// unblocks the blocking tpcall()/tpgetrply() or asynchronous callback
			cd.arrived(buf);
		}
	}
	/**
	 *
	 * @param call
	 * @return
	 */
	public TuxBuffer get(TuxCallDescripter call, long remain) {
		// A null descriptor yields a type 3 control buffer with diag 2 at once, without waiting.
		if (call == null) {
			return new TuxControlBuffer(3, 2);
		}
		WebtTimer timer = new WebtTimer(remain);
		try {
			return call.waitReply(timer);
		} catch (InterruptedException interruptedexception) {
			return new TuxControlBuffer(3, 15);
		} finally {
			// The descriptor is removed on every outcome, whether reply, timeout or interrupt, so
			// a late reply for it finds no entry.
			table.remove(call.getKey());
		}
	}
	public synchronized TuxBuffer get(long remain) {
		// 여기서 conversation tpcall의 완료를 기다린다.
		WebtTimer timer = new WebtTimer(remain);
		try {
			{
				TuxBuffer rcvData;
				// poll is checked again after every wake-up, since notifyAll wakes all waiters.
				// The loop ends when data arrives or the timer runs out; on timeout a type 3
				// buffer with diag 13 is returned.
				while ((rcvData = (TuxBuffer) (TuxBuffer) rcvdatas.poll()) == null
					&& timer.remaining() > 0) {
					wait(timer.remaining());
					timer.elapsed();
				}
				WebtLogger.getDefaultLogger().dev("exit wait reply");
				return rcvData != null ? rcvData : new TuxControlBuffer(3, 13);
			}
		} catch (InterruptedException interruptedexception) {
			return new TuxControlBuffer(3, 15);
		}
	}
	public void shutdown() {
		// Each pending descriptor is passed a type 3 control buffer with diag 13, the same value
		// get(long) returns on timeout, so callers blocked on a reply return.
		synchronized (table) {
			Iterator it = table.values().iterator();
			while (it.hasNext()) {
				TuxCallDescripter cd = (TuxCallDescripter) it.next();
				cd.arrived(new TuxControlBuffer(3, 13));
				it.remove();
			}
		}
		table.clear();
		logger.dev("TuxQueue shutdown success!!");
	}
	 /**
	  * Runs one request from the peer on a work thread. service produces the reply buffer, and run
	  * stamps it with the request's getSvciCd as sequence number, the local domain name and meta
	  * type 1 before passing it to sendOnly.
	  */
	 private class InboundWork implements Runnable {
		 
		 private TuxBuffer request;

		 private JTmaxXATerminator xaResource;
		 
		 private InboundWork(TuxBuffer request) {
			 this.request = request;
			 xaResource = new JTmaxXATerminator(local.getDomainName());
		 }

		public void run() {
			 TuxHeader input = request.getHeader();
			 TuxBuffer result = service(request);
			 TuxHeader output = result.getHeader();
			 output.setSequenceNumber(input.getSvciCd());
			 output.setDomain(local.getDomainName());
			 output.setMetaType(1);
			 
			 transceiver.sendOnly(result);
		 }
		 
		 private TuxBuffer service(TuxBuffer request) {
			 TuxHeader reqHeader = request.getHeader();
			 int msgtype = reqHeader.getMessageType();
			 TuxedoXid xid = reqHeader.getXid();
			 int xaResult;
			 
			 logger.debug("[Executable/service] request msgType : " +msgtype);
			 
			 switch (msgtype) {
			 	case 1 : //sync, async 처리
					if (reqHeader.isUseTx()) {	
						// For a transactional call the branch is started and recorded as inbound
						// before the service runs. If either step fails, the request itself is
						// returned as type 3 with diag 14, and the service is never called.
						if (xaResource.xaStart(xid) != XAResource.XA_OK){
							request.getHeader().setMessageType(3);
							request.getHeader().setDiagCode(14);
							return request;
						}
						try {
							 remote.inboundXidAdd(xid, XAResource.XA_OK, 12);
						} catch (XAException e) {
							logger.info("fail inbound add " + e);
							request.getHeader().setMessageType(3);
							request.getHeader().setDiagCode(14);
							return request;
						}
					}
					
					String svcname = request.getHeader().getServiceName();
					if (WebtProperties.LOG_SVCINFO){ 
						logger.info("inbound service name : " + svcname);
						if(reqHeader.isUseTx()){
							logger.info("inbound xid :" + xid.toString());
						}
					}
					
					TuxBuffer temp =doService(svcname);
					if (WebtProperties.JTC_TEST_RECOVER) {
						logger.dev("xid:"+xid.toString() + ",data:" + request.toString());
					}
					
					if(reqHeader.isUseTx()){
						if(xaResource.xaEnd(xid) != XAResource.XA_OK){
							request.getHeader().setMessageType(3);
							request.getHeader().setDiagCode(14);
							return request;
						}
					}
					
					//응답 메시지 타입으로 call count를 구분한다.
					if(temp.getHeader().getMessageType()==2) {
						TuxedoManager.getManager().addCallCount(svcname, 1);
					} else {
						TuxedoManager.getManager().addCallCount(svcname, 2);
					}
					return temp;
				case 7 : //prepare
					xaResult = xaResource.xaPrepare(xid);
					// A read-only or OK result is stored so a later commit or rollback finds it
					// (a read-only one skips the resource). If storing it fails, the XAException
					// code becomes the reported result.
					if(xaResult == XAResource.XA_RDONLY) {
						try {
							remote.inboundXidAdd(xid, XAResource.XA_RDONLY, 8);
						} catch (XAException e) {
							logger.info("fail inbound add XA_RDONLY " + e);
							xaResult = e.errorCode;
						}
					}else if(xaResult == XAResource.XA_OK){
						try {
							remote.inboundXidAdd(xid, xaResult, 8);	
						} catch (XAException e) {							
							e.printStackTrace();
							xaResult = e.errorCode;
						}
					}else{
						try {
							remote.inboundXidAdd(xid, xaResult, 12);
						} catch (XAException e) {
							e.printStackTrace();
						}
					}
					TuxedoManager.getManager().addPrepare();
					return returnXAResult(reqHeader, 8, xaResult);
			 	case 9 ://commit
					logger.dev("TPCOMMIT inbound check : "+remote.inboundXidGet(xid));
					// A branch stored as read-only at prepare is not committed on the resource and
					// counts as XA_OK. The record is removed only for XA_OK or XAER_NOTA, so any
					// other result keeps it stored.
					if(remote.inboundXidGet(xid) != XAResource.XA_RDONLY){
						xaResult = xaResource.xaCommit(xid, false);	
					} else {
						xaResult = XAResource.XA_OK;
					}
	
					if(xaResult==XAResource.XA_OK ||
						xaResult==XAException.XAER_NOTA){
						remote.inboundXidRemove(xid);
					}
					
					TuxedoManager.getManager().addCommit();
					return returnXAResult(reqHeader, 10, xaResult);					
				case 12 ://rollback
					// Read-only branches skip the resource and report XA_OK. XAER_NOTA is treated
					// as already finished, and its record is removed.
					if(remote.inboundXidGet(xid) != XAResource.XA_RDONLY){
						xaResult = xaResource.xaRollback(xid);	
						if(xaResult == XAResource.XA_OK){
							remote.inboundXidRemove(xid);
						}
						
						if(xaResult == XAException.XAER_NOTA){
							logger.info("already rollback or commit. check transaction : " + xid);
							remote.inboundXidRemove(xid);
						}		
					}else{
						logger.info("Can't rollback this transaction. already is prepared[XA_RDONLY] : " + xid);
						remote.inboundXidRemove(xid);
						xaResult = XAResource.XA_OK;
					}
						
					
					TuxedoManager.getManager().addRollback();
					return returnXAResult(reqHeader, 10, xaResult);					
				default :
					throw new WebtException(10," invalid msg type : " +msgtype);
			 }
	
		 }
		 
		 private TuxBuffer returnXAResult(TuxHeader reqHeader, int messageType, int xaResult){
			TuxBuffer reply = new TuxControlBuffer(reqHeader);
			TuxHeader header = reply.getHeader();	
			logger.dev("xa result ["+xaResult+"]");
		 	header.setDomain(local.getDomainName());
		 	 
		 	// Example for prepare (messageType 8): XA_OK or XA_RDONLY gives type 8, while
		 	// XAER_NOTA or any other result gives type 12 with info 96. For commit or rollback
		 	// (10), XAER_NOTA still gives 10 and other errors give 3. The raw xaResult always goes
		 	// into svciFlags.
		 	if(xaResult == XAResource.XA_OK || xaResult == XAResource.XA_RDONLY){
		 		header.setMessageType(messageType);	
		 	}else if(xaResult == XAException.XAER_NOTA) {
				logger.info("can't find transaction");
				if(messageType == 8){
			 		header.setInfo(96);
			 		header.setMessageType(12);			 			
			 	} else {
			 		header.setMessageType(messageType);
			 	}					
			}else{
				if(messageType == 8){
			 		header.setInfo(96);
			 		header.setMessageType(12);			 			
			 	} else {
			 		header.setMessageType(3);
			 	}					
			 }
		 	
			 header.setSvciFlags(xaResult);
			 return reply;
		 }
		 
		 /**
		  * A service that was obtained is always destroyed. Any other WebtException becomes type 3
		  * with its TP error as diag, any other Throwable type 3 with diag 0.
		  */
		 private TuxBuffer doService(String serviceName) {
			JtmaxService service = null;
			try {
				// Obtaining the service is inside the try, so a failure to get it is also answered
				// with a type 3 reply rather than escaping run.
				service = local.getService(serviceName);
				TuxBuffer result = (TuxBuffer) service.service(request);
				result.getHeader().setMessageType(2);
				return result;
			} catch (TuxServiceException e) {
				logger.debug(MessageUtil.getText(remote.getDomainName(), 1950, serviceName), e);

				// A TuxServiceException that carries a buffer sends that buffer back with its user
				// code as diag; without one, a bare control buffer carries the code.
				if (e.getReceiveBuffer() != null) {
					TuxBuffer result = e.getReceiveBuffer();
					result.getHeader().setMessageType(3);
					result.getHeader().setDiagCode(e.getUrcode());
					return result;
				} else {
					return new TuxControlBuffer(3,e.getUrcode());
				}
			} catch (Throwable t) {
				logger.info(MessageUtil.getText(remote.getDomainName(), 1951, serviceName), t);
				// a WebtException carries its TP error (TPENOENT for an unknown service)
				return new TuxControlBuffer(3, t instanceof WebtException ? ((WebtException) t).getTPError() : 0);
			} finally {
				if (service != null) {
					try {
						service.destroy();
					} catch (Exception e) {
						logger.info(MessageUtil.getText(remote.getDomainName(), 1952, serviceName), e);
					}
				}
			}
		}		 

	 }

	public void checkTimeout() {
		TuxCallDescripter cd;
		// Hashtable's enumeration is not fail-fast, so removing entries while walking it does not
		// throw; expired descriptors are dropped without being passed any buffer, unlike in
		// shutdown.
		for(Enumeration e=table.elements(); e.hasMoreElements(); ){
			cd = (TuxCallDescripter)e.nextElement();
			if(cd.isTimeout()) {
				table.remove(cd.getKey());
			}
		}
	}
}
