package com.renmeno.hms;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.jms.DeliveryMode;
import javax.jms.MessageFormatException;

import org.junit.Test;

import tmax.webt.io.WebtHeader;
import tmax.webt.util.WebtTimer;

/** Message bodies, properties and headers through the provider's own serialize and deserialize. */
public class WebtMessageTest {

	static WebtHeader header() {
		return new WebtHeader(WebtHeader.EXTENDED_MAGIC_NUMBER_V4);
	}

	/** Writes msg as its serialize does and reads the bytes into into. */
	static <T extends WebtMessage> T roundTrip(WebtMessage msg, T into) throws Exception {
		WebtHeader h = header();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		msg.serialize(new DataOutputStream(bytes), h);
		assertEquals(msg.calcLen(), bytes.size());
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
		WebtTextMessage r = roundTrip(m, new WebtTextMessage(1, "hms"));
		assertEquals("hello, queue", r.getText());
		assertEquals("abc", r.getStringProperty("name"));
		assertEquals(42, r.getIntProperty("count"));
		assertEquals(7, r.getShortProperty("small"));
		assertEquals(2.5, r.getDoubleProperty("ratio"), 0);
		assertEquals(3, r.getByteProperty("flag"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) r.getObjectProperty("raw"));
	}

	@Test
	public void objectBodySurvives() throws Exception {
		WebtObjectMessage m = new WebtObjectMessage(1, "hms", WebtMessage.TYPE_OBJECT);
		m.setObject(new ArrayList<>(Arrays.asList("a", "b")));
		assertEquals(Arrays.asList("a", "b"), roundTrip(m, new WebtObjectMessage(1, "hms", WebtMessage.TYPE_OBJECT)).getObject());
	}

	@Test
	public void streamKeepsKindsAndOrder() throws Exception {
		WebtStreamMessage m = new WebtStreamMessage(1, "hms");
		m.writeInt(5);
		m.writeString("five");
		m.writeBytes(new byte[] { 9, 8 });
		m.writeDouble(0.5);
		WebtStreamMessage r = roundTrip(m, new WebtStreamMessage(1, "hms"));
		assertEquals(5, r.readInt());
		assertEquals("five", r.readObject());
		assertArrayEquals(new byte[] { 9, 8 }, (byte[]) r.readObject());
		try {
			r.readInt();
			fail("a double read as int");
		} catch (MessageFormatException expected) {
		}
	}

	/** A 504 put buffer read back as the 507 delivery the reader decodes: always a bytes message. */
	@Test
	public void putBufferReadsBackAsDelivery() throws Exception {
		WebtBytesMessage m = new WebtBytesMessage(1, "hms", WebtMessage.TYPE_BYTE);
		m.writeInt(77);
		m.writeUTF("payload");
		m.setStringProperty("k", "v");
		WebtJmsControlBuffer put = new WebtJmsControlBuffer(504, "hms", m, 2, 11);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		put.serialize(new DataOutputStream(bytes));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		WebtHeader h = new WebtHeader(in);
		assertEquals(11, h.getThri());
		assertEquals(m.calcLen() + 8, h.getSvciLen());
		h.setMessageType(507);
		WebtJmsControlBuffer delivered = new WebtJmsControlBuffer(h);
		delivered.deserialize(in);
		WebtBytesMessage r = (WebtBytesMessage) delivered.getMessage();
		assertEquals(77, r.readInt());
		assertEquals("payload", r.readUTF());
		assertEquals("v", r.getStringProperty("k"));
		assertEquals(DeliveryMode.PERSISTENT, r.getJMSDeliveryMode());
	}

	@Test
	public void headerFieldsReadBackAsSet() throws Exception {
		WebtMessage m = new WebtMessage(1, "hms", WebtMessage.TYPE_GENERAL);
		m.setJMSMessageID("004:00000123");
		m.setJMSPriority(4);
		m.setJMSTimestamp(1700000000000L);
		m.setJMSExpiration(1700000600000L);
		m.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
		m.setJMSRedelivered(true);
		WebtMessage r = roundTrip(m, new WebtMessage());
		assertEquals("004:00000123", r.getJMSMessageID());
		assertEquals(4, r.getJMSPriority());
		assertEquals(1700000000000L, r.getJMSTimestamp());
		assertEquals(1700000600000L, r.getJMSExpiration());
		assertEquals(DeliveryMode.PERSISTENT, r.getJMSDeliveryMode());
		assertTrue(r.getJMSRedelivered());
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
		assertSame(high, c.dequeue(new WebtTimer(1000)));
		assertSame(low, c.dequeue(new WebtTimer(1000)));
		assertNull(c.dequeue(new WebtTimer(50)));
	}
}
