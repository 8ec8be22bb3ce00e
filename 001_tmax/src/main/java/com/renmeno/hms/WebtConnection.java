package com.renmeno.hms;

import java.util.Iterator;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

import tmax.webt.WebtBuffer;

/**
 * 
 * JMS Java API에서 사용되는 Connection에 대한 구현이다.<br>
 * startReader를 이용해 서버로부터의 메시지를 받아온다.<br>
 * @see javax.jms.Connection
 */
public class WebtConnection implements Connection {

	/**
	 * Service name of the HMS this connection targets. It goes into every control buffer and every
	 * session created here.
	 */
	String hms;

	/**
	 * Holds one of the TYPE_ constants. createSession picks the session class from it.
	 */
	int type;

	tmax.webt.WebtConnection conn;

	String clid;

	ExceptionListener el;

	WebtConnectionMetaData cmd;
	
	/**
	 * Key of this connection in WebtJmsContainer. Its set of session IDs is looked up by this
	 * value.
	 */
	int connid;
	
	/**
	 * Set by start() and cleared by stop(). While it is true, start() returns at once.
	 */
	private boolean isStarted;

	/**
	 * 도메인 구분이 없는 일반 Connection 이다.<br>
	 */
	static final int TYPE_GENERAL = 0;

	/**
	 * PTP 도메인의 Connection 이다. API사용의 분기를 위해 도메인을 가지게 한다.<br>
	 */
	static final int TYPE_QUEUE = 1;

	/**
	 * Pub/Sub 도메인의 Connection 이다. API사용의 분기를 위해 도메인을 가지게 한다.<br>
	 */
	static final int TYPE_TOPIC = 2;

	static final int TYPE_XA = 3;
	
	static final int TYPE_XAQUEUE = 4;

	static final int TYPE_XATOPIC = 5;

	/**
	 * ID를 반환한다. ID는 중복되지 않는다.<br>
	 */	
	public int getID() {
		return connid;
	}
	
	/**
	 * The ID comes from a counter guarded by the class lock, so it is unique within the JVM and
	 * starts at 1.
	 */
	public WebtConnection() {
		connid = WebtJmsContainer.getNewConnectionID();
		WebtJmsContainer.addConnection(connid, this);
	}
	
	/**
	 * 하위 tmax.webt.WebtConnection 과 HMS 이름으로 Connection 을 생성한다.<br>
	 * @param c 메시지를 주고받을 하위 연결
	 * @param hmsname 접속을 원하는 HMS의 서비스 이름
	 */
	public WebtConnection( tmax.webt.WebtConnection c, String hmsname) {
		this();
		conn = c;
		hms = hmsname;
		type = TYPE_GENERAL;
	}

	/**
	 * @see Connection#close()
	 * @throws JMSException
	 */
	public void close() throws JMSException {
		// Every session of this connection is closed while the underlying connection is still
		// open. The container entry is dropped next, and the underlying connection is closed last.
		Iterator iter = WebtJmsContainer.getSessionInterator( connid );
		while( iter.hasNext() ) {
			Object obj = iter.next();
			// Entries that are null, or that are not Integer session IDs, are skipped.
			if( obj == null )
				continue;
			if( obj instanceof Integer ) {
				int sessid = ((Integer) obj).intValue();
				WebtJmsContainer.getSession( sessid ).close();
			}
		}
		WebtJmsContainer.removeConnection(connid);
		conn.close();
	}

	/**
	 * 사용하지 않는 API이다.
	 * @see Connection#createConnectionConsumer(Destination, String,
	 *      ServerSessionPool, int)
	 */
	public ConnectionConsumer createConnectionConsumer(Destination destination,
			String messageSelector, ServerSessionPool sessionPool,
			int maxMessages) throws JMSException {
		return null;
	}

	/**
	 * 사용하지 않는 API이다.
	 * @see Connection#createDurableConnectionConsumer(Topic, String, String,
	 *      ServerSessionPool, int)
	 */
	public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {
		return null;
	}

	/**
	 * @see Connection#createSession(boolean, int)
	 * @param tran
	 * @param ack
	 * @return 생성된 Session 객체를 반환한다.
	 * @throws JMSException 
	 */
	public Session createSession(boolean tran, int ack) throws JMSException {
		WebtJmsControlBuffer startbuffer = new WebtJmsControlBuffer(
				500, hms, tran, ack);
		WebtBuffer rcvbuf = send(startbuffer,0);
		// A reply message type above 2000 counts as failure. The exception listener, if one is
		// set, is told before the exception is thrown.
		if (rcvbuf.getHeader().getMessageType() > 2000) {
			JMSException je = new JMSException(
					"create session error");
			if (el != null) {
				el.onException(je);
			}
			throw je;
		}
		// The thri of the reply becomes the session's external ID. It is mapped to the internal ID
		// below.
		int sessid = rcvbuf.getHeader().getThri();
		WebtSession sess;
		switch (type) {
		case TYPE_GENERAL:
			sess = new WebtSession(hms,tran, ack, type);
			break;
		case TYPE_QUEUE:
			sess = new WebtQueueSession(hms,tran, ack, type);
			break;
		case TYPE_TOPIC:
			sess = new WebtTopicSession(hms, tran, ack, type);
			break;
		case TYPE_XA:
			sess = new WebtXASession(hms, tran, ack, type);
			break;
		case TYPE_XAQUEUE:
			sess = new WebtXAQueueSession(hms, tran, ack, type);
			break;
		case TYPE_XATOPIC:
			sess = new WebtXATopicSession(hms, tran, ack, type);
			break;
		// Reached only when type holds a value outside TYPE_GENERAL through TYPE_XATOPIC.
		default:
			JMSException je = new JMSException(
					"invalid connection type");
			if (el != null) {
				el.onException(je);
			}
			throw je;
		}
		// The session is registered in the container before the thri mapping is set.
		int iSessID = WebtJmsContainer.getNewSessionID();
		WebtJmsContainer.addSession(iSessID, sess, this, connid);
		sess.setInternalID(sessid, iSessID);
		setIDFromThri(sessid, iSessID);
		return sess;
	}

	/**
	 * 이 Connection에 설정된 clientID를 반환한다.<br>
	 * @return 설정된 clientID
	 */
	public String getClientID() throws JMSException {
		return clid;
	}

	/**
	 * 이 Connection에 설정된 ExceptionListener를 반환한다.<br>
	 * @return 설정된 exception listener
	 */
	public ExceptionListener getExceptionListener() throws JMSException {
		return el;
	}

	/**
	 * 이 Connection에 설정된 ConnectionMetaData를 반환한다.
	 * @return 설정된 connmetadata
	 */
	public ConnectionMetaData getMetaData() throws JMSException {
		return cmd;
	}

	/**
	 * 이 Connection에 clientID를 설정한다.<br>
	 * @param newid 설정할 clientid
	 */
	public void setClientID(String newid) throws JMSException {
		clid = newid;
	}

	/**
	 * Connection에 ExceptionListener를 설정한다.<br>
	 * @param newel 설정할 exception listener
	 */
	public void setExceptionListener(ExceptionListener newel)
			throws JMSException {
		el = newel;
	}

	/**
	 * 리스너가 설정된 consumer 들에 다음 메시지를 요청하고 메시지 수신을 시작한다.<br>
	 * 이미 시작된 경우 아무것도 하지 않는다.
	 */
	public void start() throws JMSException {
		if( isStarted ) {
			return;
		}
		// Consumers that already have a message listener ask for their next message before the
		// reader starts. Consumers without a listener are left alone.
		Iterator iter = WebtJmsContainer.getSessionInterator( connid );
		while( iter.hasNext() ) {
			Object obj = iter.next();
			if( obj == null )
				continue;
			if( obj instanceof Integer ) {
				int sessid = ((Integer) obj).intValue();
				Iterator iter2 = WebtJmsContainer.getConsumerInterator( sessid );
				while( iter2.hasNext() ) {
					Object obj2 = iter2.next();
					if( obj2 == null )
						continue;
					if( obj2 instanceof Integer ) {
						int consid =((Integer) obj2).intValue();
						WebtMessageConsumer cons = WebtJmsContainer.getConsumer(consid,sessid);
						if( cons.getMessageListener() != null ) {
							cons.sendGetNext();
						}
					}
				}
			}
			
		}
		// The connection ID is handed to the underlying connection before its reader starts.
		conn.setConnectionID(connid);
		conn.startReader();
		isStarted = true;
	}

	/**
	 * 메시지 수신을 정지한다.
	 * @throws JMSException
	 */
	public void stop() throws JMSException {
		// The flag is cleared even if the connection was never started, so a later start() runs in
		// full again.
		isStarted = false;
		conn.stopReader();
	}

	public WebtJmsControlBuffer send(WebtJmsControlBuffer buf, int timeout)
			throws JMSException {
		try {
			// The wait is getTPtimeout() milliseconds; the timeout argument is not used here. A
			// failure is passed to the listener and then rethrown.
			return conn.getConnection().sendmsg(buf,
					getTPtimeout());
		} catch (JMSException je) {
			if (el != null) {
				el.onException(je);
			}
			throw je;
		}
	}

	public void sendonly(WebtJmsControlBuffer buf, int timeout) throws JMSException {
		// Unlike send, this awaits no reply and does not notify the exception listener on failure.
		conn.getConnection().sendonly(buf, timeout);
	}

	/**
	 * 특정 session에 consumer를 등록한다.<br>
	 * @param sessid consumer가 속하는 session의 id
	 * @param consid 등록할 consumer의 id 
	 */
	public void registerConsumer(int sessid, int consid) throws JMSException {
		conn.registerConsumer(sessid,consid);
	}

	/**
	 * 특정 session에서 consumer 등록을 해지한다.<br>
	 * @param sessid consumer가 속하는 session의 id
	 * @param consid 등록 취소할 consumer의 id 
	 */
	public void unregisterConsumer( int sessid, int consid) {
		conn.unregisterConsumer(sessid,consid);
	}
	
	/**
	 * thri와 내부 id와의 대응을 설정한다.<br>
	 * @param thri 설정할 대상의 thri
	 * @param id 설정할 대상의 id
	 */
	public void setIDFromThri( int thri,int id) {
		conn.setIDFromThri(thri,id);
	}
	
	/**
	 * 하위 연결에 Message Listener를 설정한다.<br>
	 * @param sessionID 설정할 session의 id
	 * @param consumerID 설정할 consumer의 id
	 * @param ml 설정할 message listener
	 */
	public void setSessionML(int sessionID, int consumerID,
			HMSMessageLister ml) {
		conn.setSessionML(sessionID,consumerID,ml);
	}
	
	/**
	 * stop()과 start() 함수를 이용해 시작, 정지 되었는지 확인한다.<br>
	 * @return 현재 메시지 수신이 동작중인지 여부
	 */
	public boolean isStarted() {
		return isStarted;
	}
	
	/**
	 * 기존 Connection의 TP timeout 값(초)를 밀리초 단위로 계산하여 반환한다.
	 * 
	 * @return 밀리초 단위로 계산된 timeout 값
	 */
	public long getTPtimeout(){
		// The multiplication is done in long, so large second values cannot overflow int. For
		// example, 30 seconds gives 30000.
		return conn.getTPtimeout() * 1000L;
	}
	
	/**
	 * These methods return null and create nothing.
	 */
	public Session createSession(int sessionMode) throws JMSException {
		return null;
	}

	public Session createSession() throws JMSException {
		return null;
	}

	public ConnectionConsumer createSharedConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {
		return null;
	}

	public ConnectionConsumer createSharedDurableConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {
		return null;
	}
}
