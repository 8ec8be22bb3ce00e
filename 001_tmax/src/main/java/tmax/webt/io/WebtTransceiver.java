/*
 * WebtTransceiver sends buffers over sockets from a WebtSocketList and routes every received
 * buffer by its message type modulo 1000. Buffers go into a sync, acall, dialogue, TE or RQ queue,
 * or to an event handler. There are two receive modes. Once start() succeeds, a reader thread runs
 * run(), selects on all registered channels and enqueues whatever arrives, so callers wait on the
 * queues. While inactive, each waiting method reads a socket itself, keeps its own reply and
 * enqueues the rest. negotiate() installs the stream cypher, and svcname/msgtype hold the last
 * outgoing service call until a reply or timeout clears them.
 */
package tmax.webt.io;

import com.renmeno.hms.HMSMessageLister;
import com.renmeno.hms.WebtConsumerID;
import com.renmeno.hms.WebtJmsContainer;
import com.renmeno.hms.WebtMessageConsumer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.jms.JMSException;

import tmax.common.util.logging.Journal;
import tmax.webt.NullEventHandler;
import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtDialogueException;
import tmax.webt.WebtEventHandler;
import tmax.webt.WebtException;
import tmax.webt.WebtGQ2Handler;
import tmax.webt.WebtIOException;
import tmax.webt.WebtMessageHandler;
import tmax.webt.WebtServiceException;
import tmax.webt.WebtServiceFailException;
import tmax.webt.WebtUnsolMessageHandler;
import tmax.webt.io.queue.AcallQueue;
import tmax.webt.io.queue.DialogueQueue;
import tmax.webt.io.queue.DialogueTable;
import tmax.webt.io.queue.RQQueue;
import tmax.webt.io.queue.RQTable;
import tmax.webt.io.queue.SyncQueue;
import tmax.webt.io.queue.TEQueue;
import tmax.webt.io.queue.WebtRequest;
import tmax.webt.net.PipeSelector;
import tmax.webt.net.WebtPipeSocketChannel;
import tmax.webt.te.TEDialogue;
import tmax.webt.te.TEUtil;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.SynchronizedBoolean;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtProperties;
import tmax.webt.util.WebtTimer;

public class WebtTransceiver implements Runnable {
	private final WebtConnectionID 	connectionID;
	private WebtSocketList sockets;
	private final Journal	logger;
	/**
	 * Written into the header of every outgoing buffer whose isChangeMagic() is true, just before
	 * the write.
	 */
	private int magic;									
	private EventHandler handler;
	private AcallQueue acallQueue;						
	private SyncQueue syncQueue;						
	private TEQueue	teQueue;							
	private DialogueTable dialTable;
	private RQTable rqTable;
	private ExecutableEventHandler executor;
	private ExecutableGQ2EventHandler gqExecutor;
	/**
	 * Opened lazily by selectorOpen and shared by the reader thread (run) and by selectReadSocket
	 * on the caller's thread.
	 */
	private Selector selector = null;
	private HashSet consumerSet = null;
	private Hashtable sessionIDMap = null;
	/**
	 * Listeners keyed by WebtConsumerID(session, consumer); enqueue(rcvbuf, socket) looks them up
	 * with the header's thri and etc2 fields for type 507.
	 */
	private Hashtable hmsmllist = null;         
	/**
	 * Passed unchanged to HMSMessageLister.processMessage; it is set only through setConnectionID.
	 */
	private int connid;
	/**
	 * Messages to or from this service are not logged per message when DISABLE_CHECKALIVELOG is
	 * set. A call to it does not record svcname/msgtype, and a reply from it does not clear them.
	 */
	private static final String PING_SERVICE = "dus$%@tjq";
	/**
	 * When true, EventHandler.start never launches the reader thread, so every receive path reads
	 * sockets on the caller's thread.
	 */
	private boolean singleThread;					

	//downservice 에러처리
	private String svcname = "";
	/**
	 * Set by transmit(txdata, socket, timer) for qualifying calls. Cleared by processingNoReadyMsg
	 * and on sync or acall timeouts. Callers read it through getSvcname/getMsgtype.
	 */
	private int msgtype        = 0;
	
	/**
	 * The RQ table, selector, executors and consumer maps are not created here. start() needs
	 * setExecutableHandler to have run first, because it hands this Runnable to the executor.
	 */
	public WebtTransceiver(WebtConnectionID connectionID, int magic, WebtSocketList sockets, boolean singleThread) {
		this.connectionID = connectionID;
		this.magic = magic;
		this.logger = WebtLogger.getLogger(connectionID);
		this.syncQueue = new SyncQueue(connectionID);
		this.acallQueue = new AcallQueue(connectionID);
		this.teQueue = new TEQueue(connectionID);
		this.dialTable = new DialogueTable(connectionID);
		this.handler = new EventHandler();
		this.hmsmllist = new Hashtable();
		this.singleThread = singleThread;
		this.sockets = sockets;
	}

	public void setSessionML(int sessionID, int ConsumerID, HMSMessageLister ml) {
		// A null listener unregisters the pair, so later 507 messages for it fall through to the
		// sync queue.
		if(ml != null)
			hmsmllist.put(new WebtConsumerID(sessionID, ConsumerID), ml);
		else 
			hmsmllist.remove(new WebtConsumerID(sessionID, ConsumerID));
	}
	
	public void setExecutableHandler(ExecutableEventHandler executor) {
		this.executor = executor;
	}
	public void setExecutableGQHandler(ExecutableGQ2EventHandler executor) {
		this.gqExecutor = executor;
	}

	/**
	 * Runs a three-round exchange with TmaxDHClient on the last socket: send step one, receive,
	 * send step two, receive, finish step three. Any exception other than WebtIOException or
	 * WebtServiceException is rethrown as WebtIOException code 12, so callers see only those two
	 * types.
	 */
	public void negotiate(long timeout) throws WebtIOException, WebtServiceException {
		if (logger.isLoggable(700)) 
			logger.log(MessageUtil.getText(connectionID, 1031));
			
		WebtSocket socket = sockets.getLastWebtSocket();
		try {
			// Negotiate
			WebtHeader cryptHeader = new WebtHeader(77777777);
			// One buffer and header serve both outgoing rounds; only the payload bytes are
			// replaced between them.
			WebtBuffer negoBuffer = new WebtCarrayBuffer(cryptHeader);
			cryptHeader.setOriginLen(10);
			cryptHeader.setCmprFlag(1);

			TmaxDHClient tmaxDHClient = new TmaxDHClient(connectionID);
			negoBuffer.setBytes(tmaxDHClient._1stStepOf3Steps());
			WebtBuffer rcvbuf = handshake(negoBuffer, timeout);

			negoBuffer.setBytes(tmaxDHClient._2stStepOf3Steps(rcvbuf.getBytes()));
			WebtBuffer rcvbuf2 = handshake(negoBuffer, timeout);

			tmaxDHClient._3stStepOf3Steps(rcvbuf2.getBytes());

			// The cypher is set only after the third step succeeds, so the exchange rounds
			// themselves are written and read before this socket's streams have one.
			socket.getInputStream().setDecypher(tmaxDHClient);
			socket.getOutputStream().setCypher(tmaxDHClient);
			if (logger.isLoggable(700)) 
				logger.log(MessageUtil.getText(connectionID, 1032));
		} catch (Exception e) {
			if (logger.isLoggable(700)) 
				logger.log(MessageUtil.getText(connectionID, 1033));
			if (e instanceof WebtIOException)
				throw (WebtIOException)e;
			if (e instanceof WebtServiceException)
				throw (WebtServiceException)e;
			throw new WebtIOException(12, MessageUtil.getText(connectionID, 1033), e);
		}
	}

	/**
	 * Applies only to the given socket's output stream; other sockets in the list keep their own
	 * threshold.
	 */
	public void setCompressThreshold(int threshold, WebtSocket socket) {
			socket.getOutputStream().setCompressThreshold(threshold);
	}

	private WebtBuffer handshake(WebtBuffer negoBuffer, long timeout) throws WebtIOException, WebtServiceException {
		transmit(negoBuffer);
		// With the reader thread running, the reply reaches syncQueue through enqueue; otherwise
		// it is read straight off the last socket.
		return active() ? syncQueue.get(timeout) : receive(timeout, sockets.getLastWebtSocket());
	}

	public WebtBuffer transceive(WebtBuffer sndbuf, long timeout) throws WebtIOException, WebtServiceException {
		// A single timer covers both the write and the wait for the reply, so the whole call is
		// bounded by one timeout.
		WebtTimer timer = new WebtTimer(timeout);
		transmit(sndbuf, timer);
		return receiveSyncMessage(sndbuf, timer);
	}
	
	public void sendonly(WebtBuffer sndbuf, long timeout) throws WebtIOException, WebtServiceException {
		WebtTimer timer = new WebtTimer(timeout);
		transmit(sndbuf, timer);
	}
	
	private WebtBuffer receive(long timeout, WebtSocket socket) throws WebtIOException, WebtServiceException {
		WebtTimer timer = new WebtTimer(timeout);
		return receive(timer, socket);
	}
	
	private WebtBuffer receive(WebtTimer timer, WebtSocket socket) throws WebtIOException, WebtServiceException {
		if (logger.isLoggable(500))
			logger.log(MessageUtil.getText(connectionID, 1034, String.valueOf(timer.remaining())));
		
		logger.dev("WebtSocket is " + socket);
		// The remaining milliseconds are cast to int for both the socket timeout and readBuffer.
		socket.setSoTimeout((int)timer.remaining());
		return receive(socket, (int)timer.remaining());
	}
	
	private WebtBuffer receive(WebtSocket socket, int timeout) throws WebtIOException, WebtServiceException {
		try {
			WebtBuffer rbuffer = socket.getInputStream().readBuffer(timeout);
			// Logging is skipped only when the message is a ping and DISABLE_CHECKALIVELOG is set;
			// either condition failing allows it.
			if(logger.isLoggable(700)  && 
			  (!rbuffer.getHeader().getSvciNameString().equals(PING_SERVICE) || !WebtProperties.DISABLE_CHECKALIVELOG))
			  logger.log(MessageUtil.getText(connectionID, 1035, rbuffer.getHeader()));
			return rbuffer;
		} catch (WebtServiceException e) {
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 1036), e);
			
			// A service error is fatal to the socket only with fast backup enabled and TP error
			// 13. Then the socket leaves the list, its selector key is cancelled and it is
			// force-closed before the rethrow.
			if (WebtProperties.ENABLE_FAST_BACKUP && e.getTPError() == 13) {
				sockets.remove(socket);
				if (selector != null) {
					socket.getSocketChannel().keyFor(selector).cancel();
				}
				socket.closeForced();
			}			
			throw e;
		} catch (WebtIOException e) {
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 1036), e);
			
			// Any I/O error always drops the socket this way, so later getLastWebtSocket calls
			// return a different one.
			sockets.remove(socket);
			if (selector != null) {
				socket.getSocketChannel().keyFor(selector).cancel();
			}
			socket.closeForced();
			throw e;
		}
	}
	
	public void transmit(WebtBuffer txdata) throws WebtIOException, WebtServiceException {
		WebtSocket socket = sockets.getLastWebtSocket();
		transmit(txdata, socket);
	}
	
	public void transmit(WebtBuffer txdata, WebtTimer timer) throws WebtIOException, WebtServiceException {
		WebtSocket socket = sockets.getLastWebtSocket();
		transmit(txdata, socket, timer);
	}
	
	/**
	 * The write path that carries the caller's timer; only this overload records the pending
	 * service call afterwards.
	 */
	public void transmit(WebtBuffer txdata, WebtSocket socket, WebtTimer timer) throws WebtIOException, WebtServiceException {
		if (txdata.getHeader().isChangeMagic())
			txdata.getHeader().setMagic(magic);
		try {
			socket.getOutputStream().writeBuffer(txdata, timer);
			if(logger.isLoggable(700) &&
			  (!txdata.getHeader().getSvciNameString().equals(PING_SERVICE) || !WebtProperties.DISABLE_CHECKALIVELOG))
			  logger.log(MessageUtil.getText(connectionID, 1037, txdata.getHeader()));
		} catch (WebtServiceException e) {
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 1038), e);
			if (WebtProperties.ENABLE_FAST_BACKUP && e.getTPError() == 13) {
				sockets.remove(socket);
				socket.closeForced();
			}			
			throw e;
		} catch (WebtIOException e) {
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 1038), e);
			
			sockets.remove(socket);
			socket.closeForced();
			throw e;
		}

		// Reached only after a successful write. Recorded calls are type 3 to any service but
		// PING_SERVICE, type 4 whose svci flags lack bit 4, and type 5. For example, type 4 with
		// flags 6 gives 6 & 4 = 4, so the previous values stay.
		WebtHeader txheader    = txdata.getHeader();
		int        msgtype     = txheader.getMessageType();
		String     svcname     = txheader.getSvciNameString();

		if( (  msgtype == 3 && !svcname.equals(PING_SERVICE))                 
		   || (msgtype == 4 && (txheader.getSvciFlags() & 4) ==0) 
		   || msgtype == 5 )                                      
		{
			this.svcname = txheader.getSvciNameString() ;
			this.msgtype = msgtype ;
		}
	}
	
	/**
	 * Same write and failure handling as the timer overload, but without a timer and without
	 * recording svcname/msgtype.
	 */
	public void transmit(WebtBuffer txdata, WebtSocket socket) throws WebtIOException, WebtServiceException {
		if (txdata.getHeader().isChangeMagic())
			txdata.getHeader().setMagic(magic);
		try {
			socket.getOutputStream().writeBuffer(txdata);
			if(logger.isLoggable(700) &&
			  (!txdata.getHeader().getSvciNameString().equals(PING_SERVICE) || !WebtProperties.DISABLE_CHECKALIVELOG))
			  logger.log(MessageUtil.getText(connectionID, 1037, txdata.getHeader()));
		} catch (WebtServiceException e) {
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 1038), e);
			if (WebtProperties.ENABLE_FAST_BACKUP && e.getTPError() == 13) {
				sockets.remove(socket);
				socket.closeForced();
			}	
			throw e;
		} catch (WebtIOException e) {
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 1038), e);
			
			sockets.remove(socket);
			socket.closeForced();
			throw e;
		}
	}
	/**
	 * The reader thread's entry for each buffer; it handles the types that need the socket they
	 * came on before delegating to enqueue(rcvbuf).
	 */
	private void enqueue(WebtBuffer rcvbuf, WebtSocket socket) {
		WebtHeader header = rcvbuf.getHeader();
		switch (header.getMessageType()%1000) {
		//g/w down. down warn handle
		case 217 :
			logger.info(MessageUtil.getText(connectionID, 1099, header));
			// The 1217 reply goes back on the same socket that carried the 217. The list's next
			// index is then moved one past the current one.
			WebtControlBuffer downwarnReply = new WebtControlBuffer(1217);
			transmit(downwarnReply, socket);
			sockets.setNextIndex(sockets.getCurrIndex()+1);
			break;
		case 507:
			int sessid 					= rcvbuf.getHeader().getThri();
			int consid 					= rcvbuf.getHeader().getEtc2();
			HMSMessageLister hmsml = (HMSMessageLister)hmsmllist.get(new WebtConsumerID(sessid, consid));
			// A pair with no registered listener is a reply to a waiting request (a browse), so it
			// goes to the sync queue. Exceptions from the listener are swallowed so the reader loop
			// keeps running.
			if (hmsml == null) {
				enqueue(rcvbuf);
				break;
			}
			try {
			    hmsml.processMessage(rcvbuf, connid, sessid);
			} catch (Exception e) {}
			break;
		default:
			enqueue(rcvbuf);
		}		
	}
	
	/**
	 * Event-type messages are offered to the event handler first; if it consumes one, nothing is
	 * queued. Otherwise the type modulo 1000 picks the target, so type 1004 gives 4 and lands in
	 * acallQueue.
	 */
	private void enqueue(WebtBuffer rcvbuf) {
		WebtHeader header = rcvbuf.getHeader();
		if (logger.isLoggable(700))
			logger.log(MessageUtil.getText(connectionID, 1039, header));
		
		if (WebtTypes.eventMessage(header.getMessageType()))
			if (handler.handleEvent(rcvbuf))
				return;
		
		switch (header.getMessageType()%1000) {
		case 1:
			// The acall queue is resized to the header's return code and the dialogue limit is set
			// from its svci cd before the reply is queued. This matches what receiveSyncMessage
			// does on the direct-read path.
			int maxacall = header.getReturnCode();
			int maxconv = header.getSvciCd();
	
			acallQueue.resize(maxacall);
			dialTable.setMaxDialogues(maxconv);
			syncQueue.put(rcvbuf);
			break;
			
		case 2:
			// The reader is stopped before the reply is queued for the waiting caller.
			stop();
			syncQueue.put(rcvbuf);
			break;
			
		case 3:
		case 5:
		case 28:
		case 32:
		case 33:
		case 46:
		case 112:
		case 113:
		case 114:
		case 115:
		case 116:
		case 127:
		case 149:
		case 150:
		case 166:
		case 225:
			syncQueue.put(rcvbuf);
			break;
			
		case 4:
			logger.dev("acallQueue.put try "+rcvbuf);
			acallQueue.put(rcvbuf);
			break;
		
		case 6:			
		case 7:
			try {
				// If the dialogue table rejects the buffer, the dialogue named by svci cd is
				// unregistered. This also sends a control message 8, and any error from that is
				// ignored.
				dialTable.put(rcvbuf);
			} catch (WebtServiceException e) {
				try {
					unregisterDialogue(header.getSvciCd());
				} catch (WebtException e1) {
					// ignore
				}	
			}
			break;
		
		case 25: 
			// With no RQ table (initRQTable never given a positive size), this case falls through
			// to default and the message is only logged.
			if (rqTable != null) {
				rqTable.put(rcvbuf);
				break;
			} 
		default:
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 1043, header));
			break;
		case 51:
			teQueue.put(rcvbuf);
			break;
			
		case 183:
			// GQ messages with reserved3 equal to 17 go to the event handler; any other 183 is a
			// reply for a waiting caller.
			if(rcvbuf.getHeader().getReserved3() == 17)
				handler.handleEvent(rcvbuf);
			else
				syncQueue.put(rcvbuf);
			break;

		case 500:
		case 501:
		case 502:
		case 503:
		case 504:
		case 505:
		case 506:
		// A 507 arrives here from enqueue(rcvbuf, socket) when no listener is registered, or from
		// the direct-read paths, which never consult listeners.
		case 507:
		case 508:
		case 509:
		case 510:
			syncQueue.put(rcvbuf);
			break;
		}
	}

	//실제로 처리된 메시지가 아님을 알려주기위한 noti
	private void ackNotify(int cd){
		// Builds a type 1014 control message carrying the given call descriptor and sends it on
		// the last socket. Any Throwable is discarded so event dispatch carries on.
		WebtHeader header = new WebtHeader(9999);
		header.setMessageType(1014);
		header.setSvciCd(cd);
		
		WebtBuffer buffer = new WebtControlBuffer(header);
		try {
			transmit(buffer);
		} catch (Throwable t) {
		}	
	}

	public void setEventMask(int mask) {
		// Setting a mask also starts the reader, unless it is already active or singleThread is
		// set.
		handler.setEventMask(mask);
		handler.start();
	}

	public void clearEventMask() {
		// Only the mask is cleared; a running reader keeps running.
		handler.setEventMask(0);
	}
	
	public void setEventHandler(WebtEventHandler listener) {
		handler.setEventHandler(listener);
		handler.start();
	}
	
	public void clearEventHandler() {
		handler.setEventHandler(new NullEventHandler());
	}
	
	public void startReader(){
		handler.start();
	}
	
	private WebtBuffer receiveSyncMessage(WebtBuffer sndbuf, long timeout) throws WebtIOException, WebtServiceException {
		WebtTimer timer = new WebtTimer(timeout);
		return receiveSyncMessage(sndbuf, timer);
	}
	
	/**
	 * Loops until the timer expires, taking buffers from syncQueue when the reader is active or
	 * reading sockets itself otherwise. Consumed events are skipped and non-sync messages are
	 * enqueued. Sync messages must match the sent header: types 1, 3 and 4 need the same sequence
	 * number and type, 5/32/33 only the type, 178 only the sequence, and any other type either
	 * one.
	 */
	private WebtBuffer receiveSyncMessage(WebtBuffer sndbuf, WebtTimer timer) throws WebtIOException, WebtServiceException {
		WebtBuffer rcvbuf;
		WebtHeader txHeader = sndbuf.getHeader();
		
		while (timer.remaining() > 0) {
			rcvbuf = null;
			if(active()) { 
				rcvbuf = syncQueue.get(timer);
			} else {
				//g/w down. rolling down
	      rcvbuf = selectReadSocket(timer);
			}
			if (rcvbuf != null) {
				WebtHeader rxHeader = rcvbuf.getHeader();
				if (logger.isLoggable(500) &&
				   (!txHeader.getSvciNameString().equals(PING_SERVICE) || !WebtProperties.DISABLE_CHECKALIVELOG)) {
					logger.log(MessageUtil.getText(connectionID, 1041, 
							new String[] {String.valueOf(txHeader.getSequenceNumber()),
							              String.valueOf(rxHeader.getSequenceNumber()),
							              String.valueOf(txHeader.getMessageType()),
							              String.valueOf(rxHeader.getMessageType())}));
				}
				//handle and continue to wait for response
				if (WebtTypes.eventMessage(rxHeader.getMessageType()))
					if (handler.handleEvent(rcvbuf)) {
						timer.elapsed();
						continue;
					}

				//Enqueue
				if (!WebtTypes.syncMessage(rxHeader.getMessageType()))
					enqueue(rcvbuf);
				else {
					//Check for response
					int txtype = txHeader.getMessageType();
					boolean matched1 = txHeader.getSequenceNumber() == rxHeader.getSequenceNumber();
					// The reply type is compared modulo 1000, so sent type 3 with sequence 42
					// matches a reply of type 1003 with sequence 42.
					boolean matched2 = txHeader.getMessageType() == rxHeader.getMessageType() % 1000;
					if(logger.isLoggable(700) &&
					  (!txHeader.getSvciNameString().equals(PING_SERVICE) || !WebtProperties.DISABLE_CHECKALIVELOG))
					  logger.log(MessageUtil.getText(connectionID, 1042, new String[] {String.valueOf(matched1), String.valueOf(matched2)}));
						
					switch (txtype) {
					case 1:
						if (matched1 && matched2) {
							// processingNoReadyMsg may throw WebtDownWarnException here instead of
							// returning the matched reply; the queue resize below then does not
							// happen.
							processingNoReadyMsg(rxHeader, sndbuf);
							int maxacall = rxHeader.getReturnCode();
							int maxconv = rxHeader.getSvciCd();
							acallQueue.resize(maxacall);
							dialTable.setMaxDialogues(maxconv);
							
							return rcvbuf;
						}
						break;
					case 3:
					case 4:
						if (matched1 && matched2) {
							processingNoReadyMsg(rxHeader, sndbuf);
							return rcvbuf;
						}
						break;
					case 5:
					case 32:
					case 33 :
						if (matched2) {
							processingNoReadyMsg(rxHeader, sndbuf);
							return rcvbuf;
						}
						break;
					case 178:
						if (matched1) {
							processingNoReadyMsg(rxHeader, sndbuf);
							return rcvbuf;
						} 
						break;

					default:
						if (matched1 || matched2) {				
							processingNoReadyMsg(rxHeader, sndbuf);
							return rcvbuf;
						}
						break;
					}

					//Unexpected response
					if (logger.isLoggable(700))
						logger.log(MessageUtil.getText(connectionID, 1043, rxHeader));
				}
			}
			timer.elapsed();
		}
		if (logger.isLoggable(700))
			logger.log(MessageUtil.getText(connectionID, 9000));
		// The pending call is forgotten before the timeout error 13 is thrown.
		svcname = "" ; msgtype = 0 ;
		throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
	}
	
	/**
	 * Clears the recorded call for any reply except a ping or types 1005 and 1028. If bit
	 * 0x20000000 of the header's reserved field is set, it then throws WebtDownWarnException
	 * carrying the given buffer, after the clearing has already happened.
	 */
	private void processingNoReadyMsg ( WebtHeader rxHeader, WebtBuffer sndbuf )
	{
		String rxSvcname = rxHeader.getSvciNameString() ;
		int    rxMsgtype = rxHeader.getMessageType() ;

		//g/w down. down warn 처리
		if( !rxSvcname.equals(PING_SERVICE)              // HeartBeat 서비스가 아니고
		 && rxMsgtype != 1005                            // 응답이 1005, 1028 이 아니면
		 && rxMsgtype != 1028 
		)
		{
			svcname = "" ; msgtype = 0 ;            //호출 서비스명을 지운다
		}
		if((rxHeader.getReserved()  & 0x20000000) == 0x20000000) {
			if(logger.isLoggable(700)) 
				logger.info(MessageUtil.getText(connectionID, 1150, rxHeader));
			throw new WebtDownWarnException(sndbuf);
		}
	}

	private WebtBuffer selectReadSocket(WebtTimer timer) {
		WebtBuffer rcvbuf = null;
		//if current socket is only one, use general receive
		if (sockets.getSize() == 1) {
			// With a single socket no selector is needed; a blocking receive bounded by the timer
			// is used.
			rcvbuf = receive(timer.remaining(), sockets.getLastWebtSocket());
			return rcvbuf;
		} 
		
		//Create selector and register each socket channel to selector
		registerSelector();
		
		try {
			// A thread interrupt during the select becomes TP error 13, the same error as a
			// timeout.
			int n = selector.select(timer.remaining());
			if (Thread.currentThread().isInterrupted()) {
				throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
			}
			if (n == 0) 
				return null;	//time out
		} catch (IOException e) {
			logger.dev("selector select IOExcetion");
		}
		
		Iterator it = selector.selectedKeys().iterator();
		while(it.hasNext()) {
			SelectionKey key = (SelectionKey)it.next();
			// Only the first readable key is read and returned. Non-readable keys met before it
			// are removed, and keys after it stay selected for the next call.
			if (key.isReadable()) {
				WebtSocket sock = findWebtSocket((SocketChannel)key.channel());
				rcvbuf = receive(timer.remaining(), sock);	
				it.remove();
				return rcvbuf ;
			}
			it.remove();
		}
		return null;
	}
		
	/**
	 * Registers the request for cd unless one already exists, stamps cd into the header and sends.
	 * With attribute bit 512, the header type becomes 28 and the method waits for a sync reply.
	 * Non-zero svci flags in that reply throw: 11 gives WebtServiceFailException, any other value
	 * WebtServiceException. Every I/O or service failure cancels the request before rethrowing.
	 */
	public WebtRequest sendAcall(int cd, WebtBuffer sndbuf, WebtAttribute attribute, long timeout, WebtMessageHandler callback, WebtSocket socket) 
		throws WebtIOException, WebtServiceException {
		WebtTimer timer = new WebtTimer(timeout);
		WebtRequest request = new WebtRequest(cd); 
		
		if (!acallQueue.hasRequest(request)) {
			acallQueue.registerRequest(callback, request);
		}
		sndbuf.getHeader().setSvciCd(cd);

		try {
			transmit(sndbuf, socket, timer);
			if (!attribute.isSet(512)) return request;
			// This changes the caller's buffer header. It is done after the write, so only the
			// matching in receiveSyncMessage sees type 28.
			sndbuf.getHeader().setMessageType(28);
			WebtBuffer rcvBuffer = receiveSyncMessage(sndbuf, timer);
			WebtHeader rxHeader = rcvBuffer.getHeader();
			int tperr = rxHeader.getSvciFlags();
			if(tperr != 0){
				//service failure
				if(tperr == 11){
					throw new WebtServiceFailException(MessageUtil.getText(connectionID, 1059), rcvBuffer);
				}
				throw new WebtServiceException(tperr, MessageUtil.getText(connectionID, 1059), rcvBuffer);
			}	
			return request;
		} 
		catch(WebtIOException ioe){
			if (request != null) {
				acallQueue.cancel(request);
			}
			throw ioe;
		}
		catch(WebtServiceException se){
			if (request != null) {
				acallQueue.cancel(request);
			}
			throw se;
		}
	}
	
	/**
	 * Without attribute bit 4, the queue assigns the call descriptor. With it, a descriptor comes
	 * from the sequencer, and the registration made inside the inner call is cancelled as soon as
	 * the send returns.
	 */
	public WebtRequest sendAcall(WebtBuffer sndbuf, WebtAttribute attribute, long timeout, WebtMessageHandler callback, WebtSocket socket) 
		throws WebtIOException, WebtServiceException {
		int cd = 0;
		WebtRequest request = null;
		
		if (!attribute.isSet(4)) {
			request = acallQueue.registerRequest(callback);
			sndbuf.getHeader().setSvciCd(request.cd());
			cd = request.cd();
		} else {
			cd = acallQueue.incrementSequencer();  
		}

		request = sendAcall(cd, sndbuf, attribute, timeout, callback, socket);
		
		if (attribute.isSet(4)) {
			acallQueue.cancel(cd);
		}
		return request;
	}
	
	public void cancelAcall(int cd) {
		acallQueue.cancel(cd);
	}
	
	public void initRQTable(int size) {
		// A size of zero or less leaves rqTable null, so getRQQueue returns null and type 25
		// messages are only logged.
		if (size > 0) {
			rqTable = new RQTable(connectionID, size);
		} 
	}
	
	public RQQueue getRQQueue(Integer cd) {
		if (rqTable == null) {
			return null;
		} 
		return rqTable.get(cd);
	}

	/**
	 * With the reader active, this waits on the dialogue queue. Otherwise it checks the queue,
	 * reads one buffer from the socket, and lets enqueue route it (possibly into this same queue)
	 * before looping.
	 */
	public WebtBuffer tprecv(DialogueQueue queue, long timeout, WebtSocket socket) 
		throws WebtIOException, WebtServiceException, WebtDialogueException {
		WebtBuffer rcvbuf;
		WebtTimer timer = new WebtTimer(timeout);
		
		while (timer.remaining() > 0) {
			if (active() ) 		
				return queue.get(timeout);
					
			rcvbuf = queue.check();
			if (rcvbuf != null)
				return rcvbuf;
			
			rcvbuf = receive(timer, socket);
					
			enqueue(rcvbuf);
			timer.elapsed();
		}
		if (logger.isLoggable(700))
			logger.log(MessageUtil.getText(connectionID, 9000));
		throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
	}
	
	/**
	 * Same loop as tprecv, but for an RQ queue and with the remaining time passed to queue.get.
	 */
	public WebtBuffer tpdeq(RQQueue queue, long timeout, WebtSocket socket) throws WebtIOException, WebtServiceException {
		WebtBuffer rcvbuf;
		WebtTimer timer = new WebtTimer(timeout);
		
		while (timer.remaining() > 0) {
			if (active()) 
				return queue.get(timer);
			
			rcvbuf = queue.check();
			if (rcvbuf != null) {
				return rcvbuf;
			}
			rcvbuf = receive(timer, socket);
		  
			enqueue(rcvbuf);
			timer.elapsed();
		}
		if (logger.isLoggable(700))
			logger.log(MessageUtil.getText(connectionID, 9000));
		throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
	}
	
	public WebtBuffer receiveAcall(int cd, WebtAttribute attribute, long timeout) throws WebtIOException, WebtServiceException {
		// Attribute bit 128 takes a reply for any call descriptor instead of only cd.
		boolean getAny = attribute.isSet(128); 
		WebtBuffer rcvbuf;
		WebtTimer timer = new WebtTimer(timeout);
		
		while (timer.remaining() > 0) {
			if (active()) {
				// A null result from the active-queue wait falls through to a non-blocking check.
				// Sockets are read here only when no reader is running and rolling down is off;
				// otherwise only the queue is polled.
				rcvbuf = getAny ? acallQueue.getAny(timer) : acallQueue.get(cd, timer);
				if (rcvbuf != null) {
					// The reply buffer is passed as the down-warn payload here, since no sent
					// buffer is at hand.
					processingNoReadyMsg(rcvbuf.getHeader(), rcvbuf);
					return rcvbuf;
				}
			}
			rcvbuf = getAny ? acallQueue.checkAny() : acallQueue.check(cd);
			if (rcvbuf != null){
				processingNoReadyMsg(rcvbuf.getHeader(), rcvbuf);
				return rcvbuf;
			}
			if(!active() && !WebtProperties.USE_ROLLING_DOWN){
				//g/w down. rolling down
				rcvbuf = selectReadSocket(timer);
			}
			if (rcvbuf != null) enqueue(rcvbuf); 
			timer.elapsed();
		}
		if (logger.isLoggable(700))
			logger.log(MessageUtil.getText(connectionID, 9000));
		
		// As with sync waits, the pending call is cleared before the timeout error.
		svcname = "" ; msgtype = 0 ;
		throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
	}
	
	/**
	 * Always reads the socket directly, whatever the reader state. It returns the first event
	 * message after copying its event type, sequence number and etc field into the handler.
	 * Non-event messages are logged and discarded, not queued.
	 */
	public WebtBuffer tpgetunsol(WebtUnsolMessageHandler handler, long timeout, WebtSocket socket) throws WebtIOException, WebtServiceException {
		WebtBuffer rcvbuf;
		WebtTimer timer = new WebtTimer(timeout);
		
		while (timer.remaining() > 0) {
			
			rcvbuf = receive(timer, socket);
					
			WebtHeader rxHeader = rcvbuf.getHeader();
			
			if (WebtTypes.eventMessage(rxHeader.getMessageType())) {
				handler.setEventType(WebtTypes.getEventType(rxHeader.getMessageType()));
				handler.setSeqno(rxHeader.getSequenceNumber());
				handler.setSpri(rxHeader.getEtc());
				return rcvbuf;
			}
			
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 1043, rxHeader));
				
			timer.elapsed();
		}
		
		if (logger.isLoggable(700))
			logger.log(MessageUtil.getText(connectionID, 9000));
		
		throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
	}
	
	/**
	 * With the reader active, this waits on the TE queue. Otherwise it reads directly and returns
	 * a type 51 message whose dialogue id, taken from svci cd, equals dial.userId. Anything else,
	 * including other dialogues' 51 messages, is enqueued for its owner.
	 */
	public WebtBuffer teReceive(TEDialogue dial, long timeout, WebtSocket socket) throws WebtIOException, WebtServiceException {
		WebtBuffer rcvbuf;
		WebtTimer timer = new WebtTimer(timeout);
		
		while (timer.remaining() > 0) {
			if (active()) {
				return teQueue.get(dial, timer);
			}
			
			rcvbuf = receive(timer, socket);
					
			WebtHeader rxHeader = rcvbuf.getHeader();
			if (rxHeader.getMessageType() % 1000 == 51) {
				int rdid = TEUtil.getDIDFromDIDFUNCQ(rxHeader.getSvciCd());
				if (dial.userId == rdid)
					return rcvbuf;
			}
			
			enqueue(rcvbuf);
			timer.elapsed();
		}
		if (logger.isLoggable(700))
			logger.log(MessageUtil.getText(connectionID, 9000));
		throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
	}
	
	public DialogueQueue registerDialogue(int index, boolean send) throws WebtServiceException {
		return dialTable.register(index, send);
	}
	
	/**
	 * The local entry is removed before the control message 8 is sent, so it is gone even if the
	 * send fails.
	 */
	public void unregisterDialogue(int index) throws WebtIOException, WebtServiceException {
		dialTable.unregister(index);
		WebtBuffer buf = new WebtControlBuffer(8);
		buf.getHeader().setSvciCd(index);
		transmit(buf);
	}

	/**
	 * Used by cleanup for each open dialogue: sends control message 8 with the index on the given
	 * socket and ignores any failure.
	 */
	private class Disconnect implements DialogueTable.Shutdown {
		public void shutdown(int index, WebtSocket socket) {
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(connectionID, 1055, String.valueOf(index)));
			try {
				WebtBuffer buf = new WebtControlBuffer(8);
				buf.getHeader().setSvciCd(index);
				transmit(buf, socket);
			} catch (Exception e) {
				//ignore
			}
		}
	}
	
	/**
	 * Queues are cleared and dialogues shut down before the reader is stopped, so buffers read in
	 * the meantime may still be enqueued.
	 */
	public void cleanup(WebtSocket socket) {
		if (logger.isLoggable(500))
			logger.log(MessageUtil.getText(connectionID, 1053));
		
		syncQueue.clear();
		acallQueue.clear();
		dialTable.shutdown(new Disconnect(), socket);
		if (rqTable != null) {
			rqTable.shutdown();
		}
		
		if (logger.isLoggable(500)) 
			logger.log(MessageUtil.getText(connectionID, 1054));
		
		stop();
	}
		
	/**
	 * Routes event messages to the executors according to a bitmask. Bit 16 covers type 4, bit 1
	 * type 12, bit 2 type 13, bit 8 type 19 and bit 4 type 14. GQ type 183 with reserved3 17 is
	 * routed regardless of the mask. All methods that touch the mask are synchronized, so dispatch
	 * and mask changes never interleave.
	 */
	private class EventHandler {
		private WebtAttribute eventMask = new WebtAttribute();
	
		public EventHandler() {
		}
			
		public synchronized boolean handleEvent(WebtBuffer buffer) {
			WebtHeader header = buffer.getHeader();
			int type = header.getMessageType()%1000;
				switch (type) {
				case 4:
					// An acall reply taken as an event cancels its waiting request before the
					// executor receives it, so receiveAcall will not also return it.
					if (eventMask.isSet(16)) {
						cancelAcall(buffer.getCallDescriptor());
						executor.handleEvent(type, buffer, header.getSvciLen(), header.getSvciFlags());
						return true;
					}
					break;
					
				case 12: 
					if (eventMask.isSet(1)) {	
						executor.handleEvent(type, buffer, header.getSvciLen(), header.getSvciFlags());							
						return true;
					}
					break;
	
				case 13:
					if (eventMask.isSet(2)) {	
						executor.handleEvent(type, buffer, header.getSvciLen(), header.getSvciFlags());							
						return true;
					}
					break;
					
				case 19: 
					if (eventMask.isSet(8)) {	
						executor.handleEvent(type, buffer, header.getSvciLen(), header.getSvciFlags());							
						return true;
					}
					break;
					
				case 14:
					// The acknowledgement for flag 0x8000 is sent whether or not bit 4 of the mask
					// lets the event through.
					if((header.getSvciFlags() & 0x8000) != 0){
						ackNotify( header.getClientIndex());
					}
					if (eventMask.isSet(4)) {
						executor.handleEvent(type, buffer, header.getSvciLen(), header.getSvciFlags());							
						return true;
					}
					break;
					
				case 183:
					if(header.getReserved3() == 17) {
						WebtGQ2Buffer gqbuffer = (WebtGQ2Buffer)buffer;
						gqExecutor.handleEvent(gqbuffer.getKey(), header.getSvciCd());							
						return true;
					}
					break;
				}
			return false;
		}
		
		public synchronized void setEventHandler(WebtEventHandler handler) {
			executor.setEventHandler(handler);
		}
		
		public synchronized void setEventMask(int mask) {
			// Only the low seven bits are kept; for example 0x93 & 0x7F = 0x13, which sets bits 1,
			// 2 and 16.
			eventMask.value(mask).mask(0x7F);
			if (eventMask.isSet(16)) {
				// Turning on bit 16 drains every pending acall reply and dispatches it as an
				// event, so none stay queued for polling.
				List messages = acallQueue.cancelAll();
				Iterator it = messages.iterator();
				while (it.hasNext()) {
					WebtBuffer buffer = (WebtBuffer)it.next();
					handleEvent(buffer);
				}
			}
		}
		
		public synchronized void start() {
			start(true);
		}
		
		public synchronized void start(boolean queueClear) {
			if(!singleThread) {
				// The stored network exceptions are reset only when queueClear is true and
				// eventMask.valueOf(0) is false; setGQEventHandler passes false to keep them.
				if(queueClear && !eventMask.valueOf(0)) {
					syncQueue.setNetworkException(null);
					dialTable.setNetworkException(null);
					teQueue.setNetworkException(null);
				}
				WebtTransceiver.this.start();
			}
		}
		/**
		 * Reports the error to the executor and stores it on the sync, dialogue and TE queues
		 * before stopping the reader; the acall queue is not given it.
		 */
		public synchronized void failed(WebtIOException ioe) {
			executor.handleError(ioe);
			syncQueue.setNetworkException(ioe);
			dialTable.setNetworkException(ioe);
			teQueue.setNetworkException(ioe);
			stop();	
		}
		public void setGQEventHandler(String keyName, WebtGQ2Handler listener) {
			gqExecutor.setEventHandler(keyName, listener);
		}
	}
	
	public void setMagic(int magic) {
		this.magic = magic;
	}
	
	public void clear() {
		// A selector that was never opened is left untouched.
		logger.info("selector close"+ selector);
		if(selector != null) {
			closeSelector();
		}
	}
	public void registerConsumer(int sessid, int consid) throws JMSException {
		if(consumerSet == null)
			consumerSet = new HashSet();
		consumerSet.add(new WebtConsumerID(sessid, consid));
		// A consumer id of -1 is stored but never triggers a sendGetNext; the same holds for any
		// consumer registered while the reader is inactive.
		if(consid != -1 && active()) {
			WebtMessageConsumer cons = WebtJmsContainer.getConsumer(consid,  sessid);
			cons.sendGetNext();
		}	
	}
	
	public void unregisterConsumer(int sessid, int consid) {
		if(consumerSet != null)
			consumerSet.remove(new WebtConsumerID(sessid, consid));
	}
	public void setIDFromThri(int thri, int id) {
		if(sessionIDMap == null) sessionIDMap = new Hashtable();
		sessionIDMap.put(new Integer(thri), new Integer(id));
	}
	public int getIDFromThri(int thri) {
		// Returns -1 both when nothing has ever been stored and when thri has no entry.
		if(sessionIDMap == null) return -1;
		Object obj = sessionIDMap.get(new Integer(thri));
		if(obj == null) return -1;
		return ((obj instanceof Integer) ? ((Integer)obj).intValue() : -1);
	}
	public void setConnectionID(int id) {
		connid = id;
	}

  public String getSvcname() {
      return svcname;
  	}
  
	public void setSvcname(String svcname) {
		this.svcname = svcname;
	}

	public int getMsgtype() {
		return msgtype;
	}
	
	public void setMsgtype(int msgtype) {
		this.msgtype = msgtype;
	}

	public void setGQEventHandler(String keyName, WebtGQ2Handler listener) {
		handler.setGQEventHandler(keyName, listener);
		// A null listener does not start the reader; a non-null one starts it without clearing
		// stored network exceptions.
		if(listener != null)
			handler.start(false);
	}

	public void setSingleThread(boolean singleThread) {
		this.singleThread = singleThread;
	}
	
//	############################################### receive thread ######################################
	private Thread reader;
	private SynchronizedBoolean active = new SynchronizedBoolean();
	public void start() {
		// Proceeds only when active.commit(false, true) returns true. All current sockets are
		// registered before the reader is handed to the executor, which must already be set.
		if (active.commit(false, true)) {
			registerSelector();
			executor.execute(this);			
		}
	}
	
	public void stop() {
		// The flag is flipped before the interrupt, so the reader's catch blocks see active()
		// false and leave the loop without calling failed.
		if (active.commit(true, false)) {
			if (reader != null) {
				reader.interrupt();
	      try { reader.join(); } catch (InterruptedException e) {
	        logger.dev("read.join error");
	      }
			}
			reader = null;	
		}
	}
	
	/**
	 * Runs while active(). Each pass either fails the connection when no reconnect target and no
	 * channel remain, or waits for a socket under rolling down. Otherwise it blocks in select and
	 * enqueues one buffer per readable key. The selector is closed once the loop ends.
	 */
	public void run() {
		reader = Thread.currentThread();
		Thread.currentThread().setName("WebtReceiver" + connectionID);
		logger.info(MessageUtil.getText(connectionID, 1093));
		
		WebtSocket socket = null;
		while(active()) {
			try {
				//재접속 대상이 없고 등록된 socket도 없으면 실패 처리
				if(!sockets.isNextConn() && selector.keys().size() == 0) {
					logger.info(MessageUtil.getText(connectionID, 1094, sockets));
					handler.failed(new WebtIOException(28, MessageUtil.getText(connectionID, 1107), null));
					continue;
				}
				//g/w down. rolling down
				if(WebtProperties.USE_ROLLING_DOWN && selector.keys().size() == 0) {
					logger.info(MessageUtil.getText(connectionID, 1095));
					sockets.waitUntilAdd();
					logger.info(MessageUtil.getText(connectionID, 1096));
					continue;
					}
				logger.info(MessageUtil.getText(connectionID, 1097));
				// Blocks without timeout; registerSelector(socket) calls wakeup so a newly added
				// channel is picked up.
				int n = selector.select();
				if (Thread.interrupted()) {
					throw new InterruptedIOException();
				}
				if (n <= 0) continue;
	
				Iterator it = selector.selectedKeys().iterator();
				
				while(it.hasNext()) {
					SelectionKey key = (SelectionKey)it.next();
					if (key.isReadable()) {
						socket = findWebtSocket((SocketChannel)key.channel());
						// Reads directly with a zero timeout, without setting the socket's SO
						// timeout as the timer-based receive does.
						WebtBuffer rcvbuf = receive(0, socket);   
	
						enqueue(rcvbuf, socket);
					} 
					it.remove();
				}	
			} catch (WebtIOException ioe) {
				if (logger.isLoggable(700)) 
					logger.log(MessageUtil.getText(connectionID, 1036), ioe);
				//g/w down. rolling down 시에는 여기서 예외처리 안함.
				if(!WebtProperties.USE_ROLLING_DOWN && active()) handler.failed(ioe);
			} catch (InterruptedIOException iie) {
				if (active()) {
					if (logger.isLoggable(700)) 
						logger.log(MessageUtil.getText(connectionID, 1036), iie);
					handler.failed(new WebtIOException(12, MessageUtil.getText(connectionID, 1036), iie));
				}
			} catch (Throwable t) {
				if (logger.isLoggable(700))    
					logger.log(MessageUtil.getText(connectionID, 1036), t);
				if (active()) { 
					handler.failed(new WebtIOException(12, MessageUtil.getText(connectionID, 1036), t));
				}
			}
		}
		closeSelector();
	}	
	
	private void closeSelector() {
		try {
			if(selector.isOpen()) {
				logger.info(MessageUtil.getText(connectionID, 1098));
				selector.close();
			}
		} catch (IOException e) {
	    logger.dev("selector close IOException error");
	  }
	}

	/**
	 * Matches by the underlying java.net.Socket of each channel and returns null when no listed
	 * socket owns the channel.
	 */
	private WebtSocket findWebtSocket(SocketChannel srcChannel){
		Iterator it = sockets.getIterator();
		WebtSocket dstSocket = null;
		while(it.hasNext()){
			dstSocket = (WebtSocket)it.next();
			SocketChannel dstChannel = dstSocket.getSocketChannel();
			if(srcChannel.socket().equals(dstChannel.socket())){
				return dstSocket;
			}
		}
		return null;
	}

	/**
	 * Opens the selector if it is missing or closed, then registers each listed channel for reads
	 * once. Channels already registered are skipped, and closed channels are logged and skipped.
	 */
	private void registerSelector(){
		Iterator it = sockets.getIterator();
		while(it.hasNext()) {  
			WebtSocket socket = (WebtSocket)it.next();
			selectorOpen(socket);
			SocketChannel channel = socket.getSocketChannel();
			try {
				  if(channel.keyFor(selector) == null) {
					channel.register(selector, SelectionKey.OP_READ);
				} else {
					logger.dev("already register channel > "+channel.socket().hashCode());
				}
			} catch (ClosedChannelException e) {
	      logger.dev("channel closed!!");
	    }
		}
	}

	private void selectorOpen(WebtSocket socket) {
		try {
			if(selector == null || !selector.isOpen()) {
				logger.dev("selector open!!");
				// The selector kind is chosen from the socket processed while none is open: a
				// PipeSelector for a WebtPipeSocketChannel, otherwise a standard NIO selector.
				if(socket.getSocketChannel() != null && socket.getSocketChannel() instanceof WebtPipeSocketChannel) {
					selector = new PipeSelector(null);
				} else {
					selector = Selector.open();
			}
		}
		} catch (IOException e) {
			logger.dev("selector open IOExcetion");
		}
	}

	//graceful down 시 받지 못한 메시지를 받기 위해 채널을 selector에 등록
	public void registerSelector(WebtSocket socket) {
		// Registers one extra channel for reads and wakes the blocked select in run, so the reader
		// can drain messages still arriving on it.
		selectorOpen(socket);
		try {
			socket.getSocketChannel().register(selector, SelectionKey.OP_READ);
			selector.wakeup();
			logger.dev("register channel ");
		} catch (ClosedChannelException e) {
			logger.debug("channel closed!!");
		}
	}
	
	public boolean active() {
		return active.get();
	}
}
