package com.renmeno.hms;

import java.util.PriorityQueue;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import tmax.webt.WebtBuffer;
import tmax.webt.util.WebtTimer;

/**
 * WebtJMS Consumer 클래스.
 */
public class WebtMessageConsumer implements MessageConsumer, HMSMessageLister {
	int flags;
	WebtDestination dest;
	String client;
	MessageListener ml;
	String selector;
	int msgid;
	WebtMessage rbuf;
	boolean nolocal;
	int type;
	int consid;
	int parent_sessid;
	final static int TYPE_QUEUE = 1;
	final static int TYPE_TOPIC = 2;
	/**
	 * Created on first enqueue or dequeue. It has no comparator, so queued messages are ordered by
	 * their own natural ordering.
	 */
	PriorityQueue msgQueue = null;
	boolean closed;

	/**
	 * 목적지, 셀렉터, noLocal 여부로 생성.
	 */
	public WebtMessageConsumer(
		WebtDestination destination,
		String sel,
		boolean noLocal) {

		dest = destination;
		selector = sel;
		nolocal = noLocal;
	}

	/**
	 * 생성자.
	 */
	public WebtMessageConsumer() {

	}

	/**
	 * @see	javax.jms.MessageConsumer#close()
	 */
	public void close() throws JMSException {
		WebtSession session = (WebtSession) WebtJmsContainer.getSession(parent_sessid);
		int flag = 2;
		if (type == TYPE_TOPIC)
			flag |= 0x80;

		WebtSession sess = (WebtSession) WebtJmsContainer.getSession(parent_sessid);

		WebtConnection conn = WebtJmsContainer.searchParentConnection(sess.getID());

		WebtJmsControlBuffer buffer = new WebtJmsControlBuffer(
			503,
			sess.hmsname,
			flag,
			sess.id,
			consid);

		conn.send(buffer, 0);
		// Removes this consumer's registration once the close request is answered, so no further
		// messages are routed to it: one the server pushed before that still reaches this consumer
		// and is not read as the close request's reply.
		session.getParentConnection().setSessionML(session.getThriID(), consid, null);
		// The container entry is removed only after the close request has been sent.
		WebtJmsContainer.removeConsumer(consid, parent_sessid);
		// A receive still waiting returns null.
		synchronized (this) {
			closed = true;
			notifyAll();
		}
	}

	/**
	 * @see	javax.jms.MessageConsumer#getMessageListener()
	 */
	public MessageListener getMessageListener() throws JMSException {
		return ml;
	}

	/**
	 * @see	javax.jms.MessageConsumer#getMessageSelector()
	 */
	public String getMessageSelector() throws JMSException {
		return selector;
	}

	/**
	 * @see	javax.jms.MessageConsumer#receive()
	 */
	public Message receive() throws JMSException {
		// A timeout of 0 becomes 0x7fffffff ms, about 24.8 days.
		return receive(0);
	}

	/**
	 * @see	javax.jms.MessageConsumer#receive(long)
	 */
	public Message receive(long timeout) throws JMSException {
		WebtSession sess = (WebtSession) WebtJmsContainer.getSession(parent_sessid);
		WebtConnection conn = WebtJmsContainer.searchParentConnection(sess.getID());
		// receive needs a started connection and no listener, because processMessage hands
		// messages to a listener instead of queueing them.
		if (!conn.isStarted()) {
			throw new JMSException("not started");
		}
		if (ml != null)
			throw new JMSException("message listener is set");

		if (timeout == 0)
			timeout = 0x7fffffff;

		WebtTimer timer = new WebtTimer(timeout);

		// The next message is requested before waiting on the queue.
		sendGetNext(timeout);
		timer.elapsed();

		Message msg = (Message) dequeue(timer);
		return msg;

	}

	/**
	 * @exception	JMSException
	 */
	public void sendGetNext(long timeout) throws JMSException {
		int flag = 2;

		if (type == TYPE_TOPIC)
			flag |= 0x80;

		WebtSession sess = (WebtSession) WebtJmsContainer.getSession(parent_sessid);
		WebtConnection conn = WebtJmsContainer.searchParentConnection(sess.getID());

		WebtJmsControlBuffer buffer =
			new WebtJmsControlBuffer(
				505,
				sess.hmsname,
				flag,
				-1,
				-1,
				sess.id,
				consid);

		// The long timeout is cast to int. 0x7fffffff is the largest value that fits.
		conn.sendonly(buffer, (int)timeout);
	}

	/**
	 * @see	javax.jms.MessageConsumer#receiveNoWait()
	 */
	public Message receiveNoWait() throws JMSException {
		throw new JMSException("not supported");
	}

	/**
	 * @see	javax.jms.MessageConsumer#setMessageListener(javax.jms.MessageListener)
	 */
	public void setMessageListener(MessageListener newml) throws JMSException {
		setUserConsumerMssageLister(newml);
		// On a started connection the new listener asks for its first message here, as start()
		// does for the listeners set before it.
		if (newml != null && ((WebtSession) WebtJmsContainer.getSession(parent_sessid)).getParentConnection().isStarted())
			sendGetNext();
	}

	/**
	 * [바인딩 클래스에서 사용] 현재 인스턴스의 parent 세션 ID를 지정.
	 */
	public void setParentSessionID(int id) {
		parent_sessid = id;
	}

	/**
	 * [바인딩 클래스에서 사용] 현재 클래스의 parent 세션ID를 반환.
	 */
	public int getParentSessionID() {
		return parent_sessid;
	}

	/**
	 * [바인딩 클래스에서 사용] 현재 클래스의 Consumer ID 반환.
	 */
	public int getConsumerID() {
		return this.consid;
	}

	/**
	 * 메시지를 큐에 넣고 대기 중인 스레드를 깨운다.
	 */
	synchronized public void enqueue(Message msg) {
		if (msgQueue == null)
			msgQueue = new PriorityQueue();
		msgQueue.add(msg);
		// Wakes one thread waiting in dequeue.
		notify();
	}

	/**
	 * 타이머가 끝날 때까지 큐에서 메시지를 기다려 꺼낸다.
	 */
	synchronized public Message dequeue(WebtTimer timer) {
		if (msgQueue == null)
			msgQueue = new PriorityQueue();
		Object obj = null;

		while (!closed && timer.elapsed() > 0) {
			// Waits only when the queue is empty, and checks again after waking. wait can return
			// on timeout or interrupt, and an interrupt is ignored, so the loop goes on until the
			// timer runs out or close wakes it.
			if (msgQueue.isEmpty())
				try {
					wait(timer.remaining());
				} catch (InterruptedException e) {
				}

			if (msgQueue.isEmpty() == false) {
				obj = msgQueue.remove();
				// A queued object that is not a Message is dropped and waiting continues. null is
				// returned when time runs out or the consumer is closed.
				if (obj instanceof Message) {
					return (Message) obj;
				}
			}
		}
		return null;

	}

	/**
	 * @see	com.renmeno.hms.WebtMessageConsumer#sendGetNext(long)
	 */
	public void sendGetNext() throws JMSException {
		sendGetNext(0);
	}

	/**
	 * @see	javax.jms.MessageListener#onMessage(javax.jms.Message)
	 */
	public void onMessage(Message msg) throws JMSException {
		if (ml != null) {
			ml.onMessage(msg);
			// Acknowledges only after the listener returns. If the listener throws, no acknowledge
			// is sent.
			msg.acknowledge();
		}
	}

	/**
	 * @see	com.renmeno.hms.HMSMessageLister#processMessage(tmax.webt.WebtBuffer,
	 *      int, int)
	 */
	public void processMessage(WebtBuffer buffer, int connid, int sessid) {
		//jms 에서 session message handler handler or consumer 의 ML call back 이동
		((WebtMessage) ((WebtJmsControlBuffer) buffer).getMessage()).setParentSessionID(sessid);
		((WebtMessage) ((WebtJmsControlBuffer) buffer).getMessage()).setParentConnectionID(connid);

		// Delivery order is the session listener first, then this consumer's listener, and
		// otherwise the queue used by receive.
		MessageListener sessionMessageListener = null;
		try {
			sessionMessageListener = ((WebtSession) WebtJmsContainer.getSession(parent_sessid)).getMessageListener();
		} catch (JMSException e1) {
			e1.printStackTrace();
		}

		if (sessionMessageListener != null)
			sessionMessageListener.onMessage(
				((WebtJmsControlBuffer) buffer).getMessage());
		else if (ml != null)
			ml.onMessage(((WebtJmsControlBuffer) buffer).getMessage());
		else {
			enqueue(((WebtJmsControlBuffer) buffer).getMessage());
		}

		try {

			// In AUTO_ACKNOWLEDGE mode the message is acknowledged on every path, including when
			// it was only queued.
			if (((WebtSession) WebtJmsContainer
					.getSession(this.parent_sessid))
					.getAcknowledgeMode() == Session.AUTO_ACKNOWLEDGE)
				((WebtJmsControlBuffer) buffer).getMessage().acknowledge();

			// Only listener delivery asks for the next message here. receive sends its own request
			// each time.
			if (ml != null || sessionMessageListener != null)
				sendGetNext();
		} catch (JMSException e) {
			e.printStackTrace();
		}

	}

	/**
	 * @see	com.renmeno.hms.HMSMessageLister#setUserConsumerMssageLister(javax.jms.MessageListener)
	 */
	public void setUserConsumerMssageLister(MessageListener ml) {
		this.ml = ml;
	}

	public void init() throws JMSException {
		WebtSession session = (WebtSession) WebtJmsContainer.getSession(parent_sessid);
		// Registers this consumer to get messages for its session. close clears it by passing
		// null.
		session.getParentConnection().setSessionML(session.getThriID(), consid, this);
	}
	
}
