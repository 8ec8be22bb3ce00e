/*
 * A JMS session that turns each operation into a control-buffer request on the connection that
 * owns it. Consumers, producers, browsers and durable subscribers are made by sending a 502
 * request and reading the server's id for the new object from the reply's etc2 field. That id is
 * wrapped in a queue or topic class chosen by type and registered in WebtJmsContainer under this
 * session's internal id. Commit, rollback, recover, close and unsubscribe send their own request
 * codes, while the message factories only build local objects. Every request finds its connection
 * through the container by the internal id.
 */
package com.renmeno.hms;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class WebtSession implements Session {
	String hmsname;
	int acknowledge;
	boolean transaction;
	boolean xa;
	MessageListener ml;
	/**
	 * id is the server's session id, placed in every request and message; iSessID is the container
	 * key and is handed to children as their parent session id.
	 */
	int id; //thri id
	private int iSessID;
	/**
	 * Types 1 and 4 are handled as queues, 2 and 5 as topics, and anything else as a generic
	 * destination.
	 */
	int type;
	
	public int getID() {
		return iSessID;
	}

	public int getThriID() {
		return id;
	}

	public WebtSession(String hms, boolean tran, int ackmode, int tp)
	{
		hmsname = hms;
		acknowledge = ackmode;
		transaction = tran;
		xa = false;
		ml = null;
		type = tp;
	}

	/**
	 * newid is the server id and newid2 the internal one; both must be set before any request is
	 * sent.
	 */
	public void setInternalID(int newid, int newid2) {
		id = newid;
		iSessID = newid2;
	}

	public void close()
	throws JMSException
	{
		// Builds the flags from session settings, so a transacted session with CLIENT_ACKNOWLEDGE
		// gives 0x80 | 2 = 0x82, while AUTO_ACKNOWLEDGE adds nothing.
		int flags = 0;
		if (transaction) {
			flags |= 0x80;
		}
		switch(acknowledge) {
		case Session.CLIENT_ACKNOWLEDGE:
			flags |= 2;
			break;
		case Session.DUPS_OK_ACKNOWLEDGE:
			flags |= 0x40;
			break;
		}
		if (xa) {
			flags |= 0x800;
		}
		WebtJmsControlBuffer buffer = new WebtJmsControlBuffer(
			501,
			hmsname, id, flags);
		WebtConnection parent_conn;
		// getParentConnection runs as an argument before the removal, so the lookup by iSessID
		// still succeeds. The session is unregistered before the 501 request is sent.
		parent_conn = WebtJmsContainer.removeSession(iSessID,
			getParentConnection().getID());
		parent_conn.send(buffer, 0);
		return;
	}

	public void commit()
	throws JMSException
	{
		WebtJmsControlBuffer commitbuffer = new WebtJmsControlBuffer(
			508, hmsname, id);
		((WebtConnection)getParentConnection()).
		send(commitbuffer, 0);
	}

	public QueueBrowser createBrowser(Queue q)
	throws JMSException
	{
		WebtJmsControlBuffer buffer = new WebtJmsControlBuffer(
			502, hmsname, 
			2048, q,
			null, id);

		WebtJmsControlBuffer rcvbuf =
			((WebtConnection)getParentConnection()).send(buffer, 0);
		// The browser id comes from the reply's etc2 field.
		int browid = rcvbuf.getHeader().getEtc2();
		
		WebtQueueBrowser newBrow = new WebtQueueBrowser((WebtQueue)q, browid);
		// Registration plus the parent id let the browser's close and getEnumeration find the
		// connection later.
		WebtJmsContainer.addBrowser(iSessID, browid, newBrow);
		newBrow.setParentSessionID(iSessID);
		return newBrow;
	}

	public QueueBrowser createBrowser(Queue q, String selector)
	throws JMSException
	{
		WebtJmsControlBuffer buffer = new WebtJmsControlBuffer(
			502, hmsname,
			2048, q,
			selector, id);

		WebtJmsControlBuffer rcvbuf = ((WebtConnection)
			getParentConnection()).send(buffer, 0);
		int browid = rcvbuf.getHeader().getEtc2();
		WebtQueueBrowser newBrow = new WebtQueueBrowser((WebtQueue)q,
			selector, browid);
		WebtJmsContainer.addBrowser(iSessID, browid, newBrow);
		newBrow.setParentSessionID(iSessID);
		return newBrow;
	}

	public BytesMessage createBytesMessage()
	throws JMSException
	{
		// Each message carries the server session id and hms name; the last number differs by
		// class: 0 plain, 1 bytes, 2 map, 3 object.
		return new WebtBytesMessage(id, hmsname,	1);
	}

	public MessageConsumer createConsumer(Destination dest)
	throws JMSException
	{
		return createConsumer(dest, null, false);
	}

	public MessageConsumer createConsumer(Destination dest, String sel)
	throws JMSException
	{
		return  createConsumer(dest, sel, false);
	}

	public MessageConsumer createConsumer(Destination dest, String sel, boolean noloc)
	throws JMSException
	{
		WebtJmsControlBuffer buffer;
		// Queue types send flags 2; the others send 130, which is 128 | 2, with 128 the same bit
		// createProducer sets for topics.
		if (type == 1 || type == 4) {
			buffer = new WebtJmsControlBuffer(
			502, hmsname, 
				2, dest,
				sel, id);
		} else {
			buffer = new WebtJmsControlBuffer(
			502, hmsname, 
				130, dest,
				sel, id);
		}

		WebtJmsControlBuffer rcvbuf =
			((WebtConnection)getParentConnection()).send(buffer, 0);
		// The reply's etc2 becomes both the consumer's consid and its container key.
		int consetc = rcvbuf.getHeader().getEtc2();
		WebtMessageConsumer newCons;
		if (type == 1 || type == 4) {
			newCons = new WebtQueueReceiver((WebtQueue)dest, sel, noloc, consetc);
		} else {
			if (type == 2 || type == 5) {
				// A non-durable subscriber with an empty subscription name.
				newCons = new WebtTopicSubscriber((WebtTopic)dest, "", sel, noloc, false, consetc);
			} else {
				// This constructor takes no id, so consid is set right after.
				newCons = new WebtMessageConsumer((WebtDestination)dest, sel, noloc);
				newCons.consid = consetc;
			}
		}
		WebtJmsContainer.addConsumer(iSessID, consetc, newCons);
		newCons.setParentSessionID(iSessID);

		// Looks the session up again by iSessID, which requires it to be registered, as
		// createQueueSession does.
		WebtSession sess = (WebtSession)WebtJmsContainer.getSession(iSessID);
		WebtConnection conn;
		conn = WebtJmsContainer.searchParentConnection(sess.getID());

		// The connection is started before init on every consumer creation.
		conn.start();
		newCons.init();
		return newCons;
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name)
	throws JMSException
	{
		return createDurableSubscriber(topic, name, null, false);
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name,
	String sel, boolean noloc)
	throws JMSException
	{
		WebtJmsControlBuffer buffer;
		// Topic types send 194 (128 | 64 | 2) and others send 66 (64 | 2). The request carries no
		// selector; sel goes only to the local subscriber.
		if (type == 2 || type == 5) {
			buffer = new WebtJmsControlBuffer(
			502, hmsname, 
				194, topic,
				null, id);
		} else {
			buffer = new WebtJmsControlBuffer(
			502, hmsname, 
				66, topic,
				null, id);
		}

		WebtJmsControlBuffer rcvbuf = 
			((WebtConnection)getParentConnection()).send(buffer, 0);
		int subid = rcvbuf.getHeader().getEtc2();
		WebtTopicSubscriber newts = new WebtTopicSubscriber((WebtTopic)topic,
			name, sel, noloc, true, subid);
		// Also registered by name, which lets unsubscribe look up the destination name.
		WebtJmsContainer.addDurable(iSessID, subid, name, newts);
		newts.setParentSessionID(iSessID);
		getParentConnection().start();
		newts.init();
		return newts;
	}

	public MapMessage createMapMessage()
	throws JMSException
	{
		return new WebtMapMessage(id, hmsname, 2);
	}

	public Message createMessage()
	throws JMSException
	{
		return new WebtMessage(id, hmsname, 0);
	}

	public ObjectMessage createObjectMessage()
	throws JMSException
	{
		return new WebtObjectMessage(id, hmsname, 3);
	}

	public ObjectMessage createObjectMessage(Serializable object)
	throws JMSException
	{
		WebtObjectMessage objmsg = new WebtObjectMessage(id, hmsname, 3);
		objmsg.setObject(object);
		return objmsg;
	}

	public MessageProducer createProducer(Destination dest)
	throws JMSException
	{
		WebtJmsControlBuffer buffer;
		// Topic types send flags 128 and all others send 0.
		if (type == 2 || type == 5)
			buffer = new WebtJmsControlBuffer(
				502,
				hmsname, 128,
				dest, id);
		else
			buffer = new WebtJmsControlBuffer(
			502, hmsname,
			0, dest, id);

		WebtJmsControlBuffer rcvbuf =
			((WebtConnection)getParentConnection()).send(buffer, 0);
		int prodetc = rcvbuf.getHeader().getEtc2();
		WebtMessageProducer newProd;
		// Chooses the class by the same type rule as createConsumer.
		if (type == 1 || type == 4) {
			newProd = new WebtQueueSender((WebtQueue)dest, prodetc);
		} else {
			if (type == 2 || type == 5) {
				newProd = new WebtTopicPublisher(
					(WebtTopic)dest, prodetc);
			}
			else {
				newProd = new WebtMessageProducer(
					(WebtDestination)dest, prodetc);
			}
		}
		WebtJmsContainer.addProducer(iSessID, prodetc, newProd);
		newProd.setParentSessionID(iSessID);

		return newProd;
	}

	public Queue createQueue(String name)
	throws JMSException
	{
		// Only builds a named local object; nothing goes to the server.
		return new WebtQueue(name);
	}

	public StreamMessage createStreamMessage()
	throws JMSException
	{
		return new WebtStreamMessage(id, hmsname);
	}

	public TemporaryQueue createTemporaryQueue()
	throws JMSException
	{
		return new WebtTemporaryQueue();
	}

	public TemporaryTopic createTemporaryTopic()
	throws JMSException
	{
		return new WebtTemporaryTopic();
	}

	public TextMessage createTextMessage()
	throws JMSException
	{
		return new WebtTextMessage(id, hmsname);
	}

	public TextMessage createTextMessage(String text)
	throws JMSException
	{
		return new WebtTextMessage(id, hmsname, text);
	}

	public Topic createTopic(String name)
	throws JMSException
	{
		return new WebtTopic(name);
	}

	public int getAcknowledgeMode()
	throws JMSException
	{
		return acknowledge;
	}

	public MessageListener getMessageListener()
	throws JMSException
	{
		return ml;
	}

	public boolean getTransacted()
	throws JMSException
	{
		return transaction;
	}

	public void recover()
	throws JMSException
	{
		WebtJmsControlBuffer recoverbuffer = new WebtJmsControlBuffer(
			510, hmsname, id);
		((WebtConnection)getParentConnection()).
		send(recoverbuffer, 0);
	}

	public void rollback()
	throws JMSException
	{
		WebtJmsControlBuffer rollbackbuffer = new WebtJmsControlBuffer(
			509, hmsname, id);
		((WebtConnection)getParentConnection()).
		send(rollbackbuffer, 0);
	}

	public void run()
	{
	}

	public void setMessageListener(MessageListener newml)
	throws JMSException
	{
		ml = newml;
	}

	public void unsubscribe(String name)
	throws JMSException
	{
		// 66 is the same flag value the non-topic durable creation request uses.
		int flag = 66;

		WebtJmsControlBuffer buffer = new WebtJmsControlBuffer(
			503, hmsname, flag,
			id, 0);

		// Both header lengths are fixed at 81 before the names are attached.
		buffer.getHeader().setAlignedSize(81);
		buffer.getHeader().setSvciLen(81);
		buffer.clientName = name;
		// Looked up while the durable entry is still registered; removeDurable runs only after the
		// send.
		buffer.destinationName =
			WebtJmsContainer.searchDestinationNameForDurable(name);
		((WebtConnection)getParentConnection()).
		send(buffer, 0);
		WebtJmsContainer.removeDurable(name);
		return;
	}

	public WebtConnection getParentConnection() {
		// Looks the connection up by iSessID on every call instead of keeping a reference.
		return WebtJmsContainer.searchParentConnection(iSessID);
	}

	public MessageConsumer createDurableConsumer(Topic topic, String name) throws JMSException {
		return null;
	}

	public MessageConsumer createDurableConsumer(Topic topic, String name, String selector, boolean noLocal) throws JMSException {
		return null;
	}

	public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName) throws JMSException {
		return null;
	}

	public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName, String selector) throws JMSException {
		return null;
	}

	public MessageConsumer createSharedDurableConsumer(Topic topic, String name) throws JMSException {
		return null;
	}

	public MessageConsumer createSharedDurableConsumer(Topic topic, String name, String selector) throws JMSException {
		return null;
	}

}
