/*
 * Tests the JMS provider end to end against one local TmaxServer, which is started once for the
 * whole class. factory builds a connection pool group through WebtConnectionPool.createGroup, with
 * a different group name in each test and a jmsType of queue or topic, and the test casts the
 * returned object to the JMS factory type it needs. The tests cover queue send and receive, topic
 * fan-out, listeners, browsing, acknowledge modes and recover, selectors, durable subscriptions,
 * local and XA transactions, every message kind, temporary destinations and close. Two tests
 * obtain their factories in other ways: from a webt.properties file read by a child JVM running
 * PropertiesMain, and from JNDI bindings made by WebtResource. Both use roundTrip as the shared
 * send-then-receive check.
 */
package com.renmeno.hms;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.jms.*;
import javax.naming.Context;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.BeforeClass;
import org.junit.Test;

import tmax.server.TmaxServer;
import tmax.webt.WebtConnectionPool;
import tmax.webt.external.WebtResource;
import tmax.webt.external.WebtResourceTest;
import tmax.webt.util.ChildJvm;

/** JMS over the Tmax stand-in: factories built as webt.properties builds them (jmsName/jmsType). */
public class WebtJmsStandInTest {

	static int port;

	@BeforeClass
	public static void server() throws Exception {
		port = new TmaxServer(0).start().getPort();
	}

	/**
	 * Passes positional arguments with the host and the shared server's port; only the group name
	 * and the final jmsType change between calls, and "jms" is passed just before jmsType.
	 */
	static Object factory(String group, String jmsType) {
		return WebtConnectionPool.createGroup(group, "127.0.0.1", port, null, 0, false, null, null, null, null,
				1, 4, 1, 60, false, 5, 5, 5, 0, 5, "extendedV4", false, false, 0, null, false, "jms", jmsType);
	}

	static String text(Message m) throws JMSException {
		// A receive that timed out returns null, so this throws NullPointerException instead of
		// failing an assertion; any non-text message throws ClassCastException.
		return ((TextMessage) m).getText();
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
		// The 3000 ms bound makes a lost message fail the test instead of hanging it.
		Message got = r.receive(3000);
		assertEquals("order 1", text(got));
		assertEquals("kim", got.getStringProperty("customer"));
		// The one message has already been taken, so a short receive returns null after about 300
		// ms.
		assertNull(r.receive(300));
		BlockingQueue<Object> waiting = new LinkedBlockingQueue<>();
		// Blocks in a receive with no timeout on another thread and puts the result, or the
		// exception, into waiting; String.valueOf turns a null message into the string "null".
		Thread t = new Thread(() -> {
			try {
				waiting.add(String.valueOf(r.receive()));
			} catch (JMSException e) {
				waiting.add(e);
			}
		});
		// A daemon thread, so a receive that never returns cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		// Gives the thread time to enter receive before the receiver is closed under it.
		Thread.sleep(300);
		r.close(); // a receive still waiting returns null
		assertEquals("null", waiting.poll(5, TimeUnit.SECONDS));
		c.close();
	}

	@Test
	public void publishReachesEverySubscriber() throws Exception {
		TopicConnection c = ((TopicConnectionFactory) factory("jmst", "topic")).createTopicConnection();
		TopicSession subs = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		Topic t = subs.createTopic("NEWS");
		// Both subscribers are on the same session and topic, and each one must get its own copy
		// of the single publish.
		TopicSubscriber a = subs.createSubscriber(t), b = subs.createSubscriber(t);
		TopicSession pub = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		// Publishes from a second session on the same connection.
		pub.createPublisher(t).publish(pub.createTextMessage("extra"));
		assertEquals("extra", text(a.receive(3000)));
		assertEquals("extra", text(b.receive(3000)));
		c.close();
	}

	@Test
	public void listenerGetsEachMessageWithAutoAndClientAck() throws Exception {
		QueueConnection c = ((QueueConnectionFactory) factory("jmsl", "queue")).createQueueConnection();
		// Reuses one connection and runs once per acknowledge mode, with its own queue each time:
		// LISTEN1 for AUTO_ACKNOWLEDGE and LISTEN2 for CLIENT_ACKNOWLEDGE.
		for (int ack : new int[] { Session.AUTO_ACKNOWLEDGE, Session.CLIENT_ACKNOWLEDGE }) {
			QueueSession s = c.createQueueSession(false, ack);
			Queue q = s.createQueue("LISTEN" + ack);
			BlockingQueue<String> got = new LinkedBlockingQueue<>();
			// A JMSException inside the listener is put into got as text, so it surfaces as a
			// wrong value in the assertion instead of being lost.
			s.createReceiver(q).setMessageListener(m -> {
				try {
					got.add(text(m));
					if (ack == Session.CLIENT_ACKNOWLEDGE) m.acknowledge();
				} catch (JMSException e) {
					got.add(e.toString());
				}
			});
			QueueSender p = s.createSender(q);
			p.send(s.createTextMessage("one"));
			p.send(s.createTextMessage("two"));
			// Checks order as well as delivery: "one" must arrive before "two".
			assertEquals("one", got.poll(3, TimeUnit.SECONDS));
			assertEquals("two", got.poll(3, TimeUnit.SECONDS));
		}
		c.close();
	}

	/** Browse on a started connection (a receiver starts it): the browse replies reach the waiting request. */
	@Test
	public void browseListsWithoutTaking() throws Exception {
		QueueConnection c = ((QueueConnectionFactory) factory("jmsb", "queue")).createQueueConnection();
		QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue q = s.createQueue("BROWSE");
		QueueSender p = s.createSender(q);
		for (String t : new String[] { "a", "b", "c" })
			p.send(s.createTextMessage(t));
		QueueReceiver r = s.createReceiver(q);
		List<String> seen = new ArrayList<>();
		for (Enumeration<?> e = s.createBrowser(q).getEnumeration(); e.hasMoreElements();)
			seen.add(text((Message) e.nextElement()));
		assertEquals(Arrays.asList("a", "b", "c"), seen);
		// Browsing must not have consumed anything: the receiver then gets the same three
		// messages, in the same order.
		for (String t : seen)
			assertEquals(t, text(r.receive(3000)));
		c.close();
	}

	@Test
	public void clientAcknowledgeKeepsUntilAckAndRecoverRedelivers() throws Exception {
		QueueConnection c = ((QueueConnectionFactory) factory("jmsa", "queue")).createQueueConnection();
		QueueSession s = c.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
		Queue q = s.createQueue("ACKQ");
		s.createSender(q).send(s.createTextMessage("a"));
		QueueReceiver r = s.createReceiver(q);
		// The first delivery is not marked redelivered; recover then makes the same message come
		// back with the flag set.
		assertFalse(r.receive(3000).getJMSRedelivered());
		s.recover();
		Message again = r.receive(3000);
		assertEquals("a", text(again));
		assertTrue(again.getJMSRedelivered());
		// Once it is acknowledged, the next recover has nothing to hand back, so the receive
		// returns null.
		again.acknowledge();
		s.recover();
		assertNull(r.receive(300));
		r.close(); // its request stays open on the server
		// A new receiver on the same session and queue takes over after the old one is closed.
		r = s.createReceiver(q);
		QueueSender p = s.createSender(q);
		p.send(s.createTextMessage("b"));
		p.send(s.createTextMessage("c"));
		// b and c are both consumed before any acknowledgement.
		Message b = r.receive(3000);
		assertEquals("c", text(r.receive(3000)));
		b.acknowledge(); // every message the session consumed, c as well
		// With both b and c acknowledged, recover redelivers nothing.
		s.recover();
		assertNull(r.receive(300));
		p.send(s.createTextMessage("d"));
		assertEquals("d", text(r.receive(3000)));
		s.close(); // d was never acknowledged: it goes back for another receiver
		// A new auto-acknowledge session on the same connection receives d, and d must be marked
		// redelivered.
		Message d = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(q).receive(3000);
		assertEquals("d", text(d));
		assertTrue(d.getJMSRedelivered());
		c.close();
	}

	/** A message pushed to a receiver while it closes is not read as a reply: later calls keep their own replies. */
	@Test
	public void receiverClosedWhileAMessageIsPushedKeepsRepliesInStep() throws Exception {
		QueueConnectionFactory f = (QueueConnectionFactory) factory("jmsr", "queue");
		// The sends come from a second connection, so the push to the receiver on c arrives on its
		// own while r is being closed.
		QueueConnection c = f.createQueueConnection(), other = f.createQueueConnection();
		QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		QueueSession os = other.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue q = s.createQueue("RACE");
		QueueSender p = os.createSender(q);
		// Repeats the close-while-pushing race 30 times, with a different delay in each round.
		for (int i = 0; i < 30; i++) {
			QueueReceiver r = s.createReceiver(q);
			while (r.receive(20) != null) // until a request stays open on the server
				;
			Thread send = new Thread(() -> {
				try {
					p.send(os.createTextMessage("racing"));
				} catch (JMSException e) {
					throw new RuntimeException(e);
				}
			});
			send.start();
			// The delay grows by 0.1 ms per round, from 0 ms in round 0 to 2.9 ms in round 29.
			LockSupport.parkNanos(i * 100_000L); // so that the push meets the close in some round
			r.close();
			send.join();
			// A fresh session on connection c sends and receives on another queue; the receive has
			// to get this round's own text, such as "round 0" in the first round.
			QueueSession step = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue sq = step.createQueue("STEP");
			step.createSender(sq).send(step.createTextMessage("round " + i));
			assertEquals("round " + i, text(step.createReceiver(sq).receive(3000)));
			step.close();
		}
		c.close();
		other.close();
	}

	/** Selectors: a property or header compared with a literal, AND/OR/NOT, parentheses; another form is refused. */
	@Test
	public void selectorsPickMatchingMessages() throws Exception {
		QueueConnection c = ((QueueConnectionFactory) factory("jmss", "queue")).createQueueConnection();
		QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue q = s.createQueue("TELLERS");
		QueueSender p = s.createSender(q);
		for (String t : new String[] { "T1", "T2" }) {
			TextMessage m = s.createTextMessage("from " + t);
			m.setStringProperty("teller", t);
			m.setIntProperty("amount", t.equals("T1") ? 50 : 500);
			p.send(m);
		}
		// This receiver sees only T2's message, so T1's message stays on the queue.
		QueueReceiver t2 = s.createReceiver(q, "teller = 'T2'");
		assertEquals("from T2", text(t2.receive(3000)));
		assertNull(t2.receive(300));
		// Trace for T1: amount 50 makes NOT (50 > 100) true, and 'T1' <> 'T2' is true, so the
		// whole selector matches and T1's message is received.
		assertEquals("from T1", text(s.createReceiver(q, "NOT (amount > 100) AND (teller <> 'T2' OR JMSPriority = 9)").receive(3000)));
		try {
			// A LIKE selector is expected to be refused when the receiver is created, with 2502 in
			// the exception message.
			s.createReceiver(q, "teller LIKE 'T%'");
			fail("selector form refused");
		} catch (JMSException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("2502"));
		}
		c.close();
	}

	@Test
	public void durableGetsWhatWasPublishedWhileAwayUntilUnsubscribed() throws Exception {
		TopicConnection c = ((TopicConnectionFactory) factory("jmsd", "topic")).createTopicConnection();
		TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		Topic t = s.createTopic("PRICES");
		TopicPublisher p = s.createPublisher(t);
		// Creating and then closing the durable subscriber registers sub1 while nothing is
		// receiving, so the next publish is kept for it.
		s.createDurableSubscriber(t, "sub1").close();
		p.publish(s.createTextMessage("while away"));
		TopicSubscriber d = s.createDurableSubscriber(t, "sub1");
		assertEquals("while away", text(d.receive(3000)));
		d.close();
		// After unsubscribe, a new subscriber under the same name starts empty, and the message
		// published in between is not kept for it.
		s.unsubscribe("sub1");
		p.publish(s.createTextMessage("nobody"));
		assertNull(s.createDurableSubscriber(t, "sub1").receive(300));
		c.close();
	}

	@Test
	public void transactedSendsAreDeliveredOnCommitAndDroppedOnRollback() throws Exception {
		QueueConnection c = ((QueueConnectionFactory) factory("jmsx", "queue")).createQueueConnection();
		// tx is transacted; s is not, and it receives on the same connection, so it sees only what
		// tx commits.
		QueueSession tx = c.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
		QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue q = tx.createQueue("TXQ");
		QueueSender p = tx.createSender(q);
		QueueReceiver r = s.createReceiver(q);
		p.send(tx.createTextMessage("dropped"));
		// The rollback drops "dropped"; "kept" belongs to the next transaction and is expected to
		// stay invisible until commit.
		tx.rollback();
		p.send(tx.createTextMessage("kept"));
		assertNull(r.receive(300));
		tx.commit();
		assertEquals("kept", text(r.receive(3000)));
		assertNull(r.receive(300));
		c.close();
	}

	@Test
	public void everyKindKeepsBodyPropertiesAndHeaders() throws Exception {
		QueueConnection c = ((QueueConnectionFactory) factory("jmsk", "queue")).createQueueConnection();
		QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue q = s.createQueue("KINDS");
		QueueSender p = s.createSender(q);
		QueueReceiver r = s.createReceiver(q);
		BytesMessage b = s.createBytesMessage();
		b.writeInt(7);
		MapMessage m = s.createMapMessage();
		m.setString("NAME", "kim");
		m.setInt("COUNT", 3);
		// A byte array in a MapMessage, which is compared by content after the trip.
		m.setObject("DATA", new byte[] { 1, 2 });
		StreamMessage st = s.createStreamMessage();
		st.writeString("x");
		st.writeLong(9);
		// One message of each kind: bytes, map, object, stream and text; got[i] is compared with
		// sent[i], so the queue must deliver them in send order.
		Message[] sent = { b, m, s.createObjectMessage(new ArrayList<>(Arrays.asList(1, 2))), st, s.createTextMessage("t") };
		p.setPriority(7);
		// A 60000 ms time to live puts the expiration 60 seconds after the timestamp, which is
		// checked below in whole seconds.
		p.setTimeToLive(60000);
		for (Message x : sent) {
			x.setIntProperty("n", 1);
			p.send(x);
		}
		Message[] got = new Message[sent.length];
		for (int i = 0; i < got.length; i++) {
			got[i] = r.receive(3000);
			assertEquals(sent[i].getClass(), got[i].getClass());
			assertEquals(1, got[i].getIntProperty("n"));
			// send sets the message ID on the sent object, and the received copy must carry the
			// same ID.
			assertEquals(sent[i].getJMSMessageID(), got[i].getJMSMessageID());
			assertEquals(7, got[i].getJMSPriority());
			// The producer's delivery mode was never changed, and the JMS default is PERSISTENT.
			assertEquals(DeliveryMode.PERSISTENT, got[i].getJMSDeliveryMode());
			// Times are compared after integer division by 1000, so they only need to fall in the
			// same second: for example, 1234567 and 1234999 both give 1234.
			assertEquals(sent[i].getJMSTimestamp() / 1000, got[i].getJMSTimestamp() / 1000);
			assertEquals(sent[i].getJMSExpiration() / 1000, got[i].getJMSExpiration() / 1000);
			assertEquals(60, (sent[i].getJMSExpiration() - sent[i].getJMSTimestamp()) / 1000);
		}
		assertEquals(7, ((BytesMessage) got[0]).readInt());
		assertEquals("kim", ((MapMessage) got[1]).getString("NAME"));
		assertEquals(3, ((MapMessage) got[1]).getInt("COUNT"));
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) ((MapMessage) got[1]).getObject("DATA"));
		assertNull(((MapMessage) got[1]).getString("CODE")); // never set
		// RATE was never set either, so getObject gives null.
		assertNull(((MapMessage) got[1]).getObject("RATE"));
		assertEquals(Arrays.asList(1, 2), ((ObjectMessage) got[2]).getObject());
		assertEquals("x", ((StreamMessage) got[3]).readString());
		assertEquals(9, ((StreamMessage) got[3]).readLong());
		assertEquals("t", text(got[4]));
		c.close();
	}

	static String roundTrip(Connection c, String text) throws JMSException {
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// The destination is named after the text, and its kind follows the connection: a topic on
		// a TopicConnection, a queue otherwise.
		Destination d = c instanceof TopicConnection ? s.createTopic(text) : s.createQueue(text);
		// The consumer is created before the send, so a topic consumer is already subscribed when
		// the message is published.
		MessageConsumer r = s.createConsumer(d);
		s.createProducer(d).send(s.createTextMessage(text));
		String got = text(r.receive(3000));
		// Closes the connection it was given, so each call uses up one connection.
		c.close();
		return got;
	}

	/** Runs in its own JVM: the factories that webt.properties builds, and the direct ones over a pool. */
	public static class PropertiesMain {
		/**
		 * The groups jq, jc and jp come from the file passed as -Dwebt.properties; each line
		 * prints name=text, which the parent test searches for in the output.
		 */
		public static void main(String[] args) throws Exception {
			System.out.println("shared=" + roundTrip(((QueueConnectionFactory) WebtConnectionPool.getGroup("jq")).createQueueConnection(), "shared"));
			System.out.println("clustered=" + roundTrip(((XATopicConnectionFactory) WebtConnectionPool.getGroup("jc")).createTopicConnection(), "clustered"));
			System.out.println("direct=" + roundTrip(new WebtConnectionFactory("jms", "jp").createConnection(), "direct"));
			System.out.println("directxa=" + roundTrip(new WebtXAConnectionFactory("jms", "jp").createXAConnection(), "directxa"));
			// System.exit ends the child even if non-daemon threads are still running.
			System.exit(0);
		}
	}

	@Test(timeout = 90000)
	public void factoriesFromSettingsAndDirect() throws Exception {
		File dir = Files.createTempDirectory("jmsprops").toFile();
		// %<s reuses the previous argument, so String.format(pool, "jq") fills every placeholder
		// with jq.
		String pool = "connectionPool.%s.hostAddr=127.0.0.1\nconnectionPool.%<s.hostPort=" + port
				+ "\nconnectionPool.%<s.initCapacity=1\nconnectionPool.%<s.header.type=extendedV4\n";
		// jq and jp are pools on the shared server, but only jq has jmsName and jmsType; jp is
		// reached through WebtConnectionFactory and WebtXAConnectionFactory. jc is a clustered
		// group over jq with jmsType xatopic.
		String file = ChildJvm.settings(dir, "log.dir=" + dir.getPath().replace('\\', '/') + "\nenableConnectionPool=true\n"
				+ "connectionPool.groups=jq,jp,jc\n" + String.format(pool, "jq") + String.format(pool, "jp")
				+ "connectionPool.jq.jmsName=jms\nconnectionPool.jq.jmsType=queue\nconnectionPool.jc.type=clustered\n"
				+ "connectionPool.jc.cluster=jq\nconnectionPool.jc.jmsName=jms\nconnectionPool.jc.jmsType=xatopic\n");
		// ChildJvm.run returns the child's output, and the output is shown as the assertion
		// message when a job line is missing.
		String out = ChildJvm.run(dir, "", PropertiesMain.class, "-Dwebt.properties=" + file);
		for (String job : new String[] { "shared", "clustered", "direct", "directxa" })
			assertTrue(out, out.contains(job + "=" + job));
	}

	/** Factories bound by the host's WebtResource (jms-name, jms-type); the XA one drives the core XA verbs. */
	@Test
	public void jndiFactoriesAndXASession() throws Exception {
		Context ctx = WebtResourceTest.context();
		Map<String, String> p = new Hashtable<>();
		// Each entry becomes a jxa-prefixed key, such as jxa.host-port, whose value is the part
		// after "=".
		for (String k : new String[] { "type=shared", "host-name=127.0.0.1", "host-port=" + port, "min=1", "max=2",
				"header-type=extendedV4", "jms-name=jms", "jms-type=xaqueue" })
			p.put("jxa." + k.split("=")[0], k.split("=")[1]);
		// jcl is a clustered resource that delegates to jxa and has jms-type queue, so it is
		// looked up as a QueueConnectionFactory.
		p.put("jcl.type", "clustered");
		p.put("jcl.tmax-delegation-source", "jxa");
		p.put("jcl.jms-name", "jms");
		p.put("jcl.jms-type", "queue");
		WebtResource resource = new WebtResource();
		resource.setProperties(p);
		try {
			resource.initResources(ctx);
			assertEquals("jndi", roundTrip(((QueueConnectionFactory) ctx.lookup("jcl")).createQueueConnection(), "jndi"));
			XAQueueConnection c = ((XAQueueConnectionFactory) ctx.lookup("jxa")).createXAQueueConnection();
			XAQueueSession xs = c.createXAQueueSession();
			XAResource xa = xs.getXAResource();
			// Format 1, global id {1, 2} and branch {3}; the same Xid is reused for three
			// branches, and each is ended and then rolled back or committed before the next start.
			Xid xid = new Xid() {
				public int getFormatId() { return 1; }
				public byte[] getGlobalTransactionId() { return new byte[] { 1, 2 }; }
				public byte[] getBranchQualifier() { return new byte[] { 3 }; }
			};
			QueueSession s = xs.getQueueSession();
			Queue q = s.createQueue("XAQ");
			QueueSender sender = s.createSender(q);
			// the receiver starts the XA connection: the XA replies then come through its reader
			QueueReceiver r = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(q);
			xa.start(xid, XAResource.TMNOFLAGS);
			sender.send(s.createTextMessage("rolled back"));
			xa.end(xid, XAResource.TMSUCCESS);
			// After the rollback, "rolled back" is never received, so the first message r sees is
			// "committed".
			xa.rollback(xid);
			xa.start(xid, XAResource.TMNOFLAGS);
			sender.send(s.createTextMessage("committed"));
			xa.end(xid, XAResource.TMSUCCESS);
			assertNull(r.receive(200)); // held until the branch commits
			assertEquals(XAResource.XA_OK, xa.prepare(xid));
			xa.commit(xid, false);
			xa.start(xid, XAResource.TMNOFLAGS);
			sender.send(s.createTextMessage("one phase"));
			xa.end(xid, XAResource.TMSUCCESS);
			// onePhase is true, so this branch is committed without a prepare.
			xa.commit(xid, true);
			assertEquals("committed", text(r.receive(3000)));
			assertEquals("one phase", text(r.receive(3000)));
			assertNull(r.receive(300));
			c.close();
		} finally {
			// Unbinds the resources in finally, even when an assertion fails.
			resource.destroyResources(ctx);
		}
	}

	/** What a closed consumer, producer, session or connection held is dropped on the server. */
	@Test
	public void temporaryDestinationsAndCloseReleaseOnTheServer() throws Exception {
		QueueConnectionFactory f = (QueueConnectionFactory) factory("jmsc", "queue");
		QueueConnection c = f.createQueueConnection();
		QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE), s2 = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		// The temporary queue is read by receivers from two sessions.
		TemporaryQueue tq = s.createTemporaryQueue();
		QueueReceiver first = s.createReceiver(tq), second = s2.createReceiver(tq);
		assertNull(first.receive(200)); // its request stays open on the server
		first.close();
		QueueSender p = s.createSender(tq);
		p.send(s.createTextMessage("to the second"));
		// The open request of the closed first receiver does not take the message, so it goes to
		// the second receiver.
		assertEquals("to the second", text(second.receive(3000)));
		assertNull(second.receive(200));
		p.close();
		try {
			// The producer was closed on the server, so this send is expected to fail with 2504 in
			// the exception message.
			p.send(s.createTextMessage("no producer"));
			fail("producer closed on the server");
		} catch (JMSException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("2504"));
		}
		c.close(); // two sessions, one with an open request
		// After c closes, tq is still expected to work from a new connection, and the request left
		// open by c must not take "after close".
		QueueConnection c2 = f.createQueueConnection();
		QueueSession s3 = c2.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		s3.createSender(tq).send(s3.createTextMessage("after close"));
		assertEquals("after close", text(s3.createReceiver(tq).receive(3000)));
		c2.close();
		TopicConnection tc = ((TopicConnectionFactory) factory("jmsc2", "topic")).createTopicConnection();
		TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		TemporaryTopic tt = ts.createTemporaryTopic();
		TopicSubscriber sub = ts.createSubscriber(tt);
		ts.createPublisher(tt).publish(ts.createTextMessage("temp"));
		assertEquals("temp", text(sub.receive(3000)));
		tc.close();
	}
}
