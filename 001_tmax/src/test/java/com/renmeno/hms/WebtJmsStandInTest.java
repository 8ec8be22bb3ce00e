package com.renmeno.hms;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import javax.jms.*;

import org.junit.BeforeClass;
import org.junit.Test;

import tmax.server.TmaxServer;
import tmax.webt.WebtConnectionPool;

/** JMS over the Tmax stand-in: factories built as webt.properties builds them (jmsName/jmsType). */
public class WebtJmsStandInTest {

	static int port;

	@BeforeClass
	public static void server() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		new TmaxServer(port).start();
	}

	static Object factory(String group, String jmsType) {
		return WebtConnectionPool.createGroup(group, "127.0.0.1", port, null, 0, false, null, null, null, null,
				1, 4, 1, 60, false, 5, 5, 5, 0, 5, "extendedV4", false, false, 0, null, false, "jms", jmsType);
	}

	static String text(Message m) throws JMSException {
		byte[] b = new byte[(int) ((BytesMessage) m).getBodyLength()];
		((BytesMessage) m).readBytes(b);
		return new String(b);
	}

	@Test
	public void sendThenReceiveFromQueue() throws Exception {
		QueueConnection c = ((QueueConnectionFactory) factory("jmsq", "queue")).createQueueConnection();
		QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue q = s.createQueue("ORDERS");
		TextMessage m = s.createTextMessage("order 1");
		m.setStringProperty("customer", "kim");
		s.createSender(q).send(m);
		QueueReceiver r = s.createReceiver(q);
		Message got = r.receive(3000);
		assertEquals("order 1", text(got));
		assertEquals("kim", got.getStringProperty("customer"));
		assertNull(r.receive(300));
		c.close();
	}

	@Test
	public void publishReachesEverySubscriber() throws Exception {
		TopicConnection c = ((TopicConnectionFactory) factory("jmst", "topic")).createTopicConnection();
		TopicSession subs = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		Topic t = subs.createTopic("NEWS");
		TopicSubscriber a = subs.createSubscriber(t), b = subs.createSubscriber(t);
		TopicSession pub = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		pub.createPublisher(t).publish(pub.createTextMessage("extra"));
		assertEquals("extra", text(a.receive(3000)));
		assertEquals("extra", text(b.receive(3000)));
		c.close();
	}
}
