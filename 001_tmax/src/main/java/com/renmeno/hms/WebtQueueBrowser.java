/*
 * Browses a queue by asking the server for its messages one at a time. getEnumeration repeats a
 * 505 request that carries a two-part position, msgid1 and msgid2. After each reply it takes the
 * new position from that reply, and it stops once the connection returns null. close sends a 503
 * request with the browser id and removes the browser from WebtJmsContainer. Both methods reach
 * the connection through parent_sessid.
 */
package com.renmeno.hms;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

public class WebtQueueBrowser
implements QueueBrowser
{
	WebtQueue queue;
	String selector = null;
	int flags;
	int state;
	WebtDestination dest;
	String client;
	MessageListener ml;
	int msgid;
	WebtMessage rbuf;
	boolean nolocal;
	int type;

	int browid;
	int parent_sessid;

	int msgid1;
	int msgid2;

	public WebtQueueBrowser(WebtQueue q, int etcid)
	{
		queue = q;
		browid = etcid;
		flags = 2048;
		state = TMS_GETNEXT_NOT_SENT;
		// -1 in both parts is the position sent with the first request.
		msgid1 = msgid2 = -1;
	}

	public WebtQueueBrowser(WebtQueue q, String sel, int etcid)
	{
		this.queue = q;
		this.selector = sel;
		browid = etcid;
		this.flags = 2048;
		state = TMS_GETNEXT_NOT_SENT;
		msgid1 = msgid2 = -1;
	}

	public void close()
	throws JMSException
	{
		// flags already holds 2048, which is 0x800, so flag stays 2048.
		int flag = flags | 0x800;
		WebtSession sess = WebtJmsContainer.getSession(parent_sessid);
		WebtConnection conn;
		conn = WebtJmsContainer.searchParentConnection(sess.getID());
		WebtJmsControlBuffer buffer = new WebtJmsControlBuffer(
			503, sess.hmsname,
			flag, sess.id, browid);
		conn.send(buffer, 0);
		WebtJmsContainer.removeBrowser(browid, parent_sessid);
		return;
	}

	public java.util.Enumeration getEnumeration()
	throws JMSException
	{
		Vector vector = new Vector();
		
		WebtSession sess = WebtJmsContainer.getSession(parent_sessid);
		WebtConnection conn;
		conn = WebtJmsContainer.searchParentConnection(sess.getID());
		// All matching messages are fetched before returning. The position lives in fields, so a
		// later call resumes after the last message instead of starting over.
		while(true) {
			WebtJmsControlBuffer buffer =
			new WebtJmsControlBuffer(
			505,	sess.hmsname,
			0, 0, 0, sess.id, browid);
			buffer.getHeader().setSvciCd(msgid1);
			buffer.getHeader().setReserved3(msgid2);
			WebtJmsControlBuffer rcvbuf = conn.send(buffer, 0);
			if (rcvbuf == null) break;
			vector.add(rcvbuf.msg);
			msgid1 = rcvbuf.getHeader().getSvciCd();
			msgid2 = rcvbuf.getHeader().getReserved3();
		}
		return vector.elements();
	}

	public String getMessageSelector()
	throws JMSException
	{
		return selector;
	}

	public javax.jms.Queue getQueue()
	throws JMSException
	{
		return queue;
	}

public void setParentSessionID(int id) {
	parent_sessid = id;
}

public int getParentSessionID() {
	return parent_sessid;
}

static final int TMS_GETNEXT_NOT_SENT = 0;
static final int TMS_GETNEXT_SENT = 1;
}
