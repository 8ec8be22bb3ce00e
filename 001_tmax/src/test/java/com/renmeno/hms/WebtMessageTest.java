/*
 * Tests message serialization and the consumer's receive queue without a server. roundTrip writes
 * a message with serialize under an extended V4 WebtHeader, checks the byte count against calcLen,
 * and reads the bytes back into a fresh message of the target type with the same header. The other
 * tests check that clearBody lets a map or object message take a new body, and that dequeue hands
 * out queued messages by priority, with a timer bounding the wait.
 */
package com.renmeno.hms;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import tmax.webt.io.WebtHeader;
import tmax.webt.util.WebtTimer;

/** Property kinds through the provider's own serialize and deserialize; the receive queue's order. */
public class WebtMessageTest {

	/** Writes msg as its serialize does and reads the bytes into into. */
	static <T extends WebtMessage> T roundTrip(WebtMessage msg, T into) throws Exception {
		WebtHeader h = new WebtHeader(WebtHeader.EXTENDED_MAGIC_NUMBER_V4);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		msg.serialize(new DataOutputStream(bytes), h);
		// calcLen must equal the number of bytes written, so any change to serialize must keep
		// calcLen in step with it.
		assertEquals(msg.calcLen(), bytes.size());
		// The same header object is used for writing and reading, so both sides read and write the
		// same header format.
		into.deserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), h);
		return into;
	}

	@Test
	public void textBodyAndPropertiesSurvive() throws Exception {
		WebtTextMessage m = new WebtTextMessage(1, "hms", "hello, queue");
		m.setStringProperty("name", "abc");
		m.setIntProperty("count", 42);
		m.setShortProperty("small", (short) 7);
		m.setDoubleProperty("ratio", 2.5);
		m.setByteProperty("flag", (byte) 3);
		m.setObjectProperty("raw", new byte[] { 1, 2, 3 });
		m.setFloatProperty("rate", 1.5f);
		WebtTextMessage r = roundTrip(m, new WebtTextMessage(1, "hms"));
		assertEquals("hello, queue", r.getText());
		assertEquals("abc", r.getStringProperty("name"));
		assertEquals(42, r.getIntProperty("count"));
		assertEquals(7, r.getShortProperty("small"));
		assertEquals(2.5, r.getDoubleProperty("ratio"), 0);
		assertEquals(3, r.getByteProperty("flag"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) r.getObjectProperty("raw"));
		assertEquals(1.5f, r.getFloatProperty("rate"), 0);
		// A message with no text set must also match calcLen and read back without error.
		roundTrip(new WebtTextMessage(1, "hms"), new WebtTextMessage(1, "hms")); // no text: an empty body
	}

	@Test
	public void aClearedMapOrObjectMessageTakesANewBody() throws Exception {
		WebtMapMessage m = new WebtMapMessage(1, "hms", WebtMessage.TYPE_MAP);
		m.setString("NAME", "a");
		m.clearBody();
		m.setString("NAME", "b");
		assertEquals("b", m.getString("NAME"));
		WebtObjectMessage o = new WebtObjectMessage(1, "hms", WebtMessage.TYPE_OBJECT);
		o.setObject("x");
		o.clearBody();
		assertNull(o.getObject());
	}

	/** Messages waiting for receive() leave the queue by priority. */
	@Test
	public void receiveQueueGivesHigherPriorityFirst() throws Exception {
		WebtMessageConsumer c = new WebtMessageConsumer();
		WebtBytesMessage low = new WebtBytesMessage(), high = new WebtBytesMessage();
		low.setJMSPriority(1);
		high.setJMSPriority(8);
		c.enqueue(low);
		c.enqueue(high);
		// high, with priority 8, leaves before low, with priority 1, even though high was enqueued
		// second.
		assertSame(high, c.dequeue(new WebtTimer(1000)));
		assertSame(low, c.dequeue(new WebtTimer(1000)));
		// Once the queue is empty, dequeue returns null when the 50 ms timer runs out.
		assertNull(c.dequeue(new WebtTimer(50)));
	}
}
