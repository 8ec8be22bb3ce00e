/*
 * The body is read and written through DataInput and DataOutput streams, so values use Java's
 * big-endian layout and writeUTF's length-prefixed form. A write lazily opens an output buffer
 * seeded with the current body, appends to it, then copies the buffer back into body and drops the
 * read stream. A read lazily opens a stream over body and keeps its position across calls until
 * reset, clearBody or a write. IOExceptions become JMSExceptions, and running off the end becomes
 * MessageEOFException.
 */
package com.renmeno.hms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;

/**
 * Bytes body (TYPE_BYTE). A received message (type 507) of kind 0 or 1 is built as this class. body is the
 * byte[] written so far, kept in step with bodysize after each write. Reads go through a stream
 * over body that reset() rewinds.
 */
public class WebtBytesMessage extends WebtMessage implements BytesMessage {

	/**
	 * The index of each class is its kind code. writeObject's switch and WebtStreamMessage's tag
	 * byte both depend on this order, so reordering it breaks existing stream bodies.
	 */
	static final Class[] KINDS = { Boolean.class, Byte.class, Short.class, Character.class,
		Integer.class, Long.class, Float.class, Double.class, String.class, byte[].class };

	private DataInputStream in;
	private ByteArrayOutputStream bout;
	private DataOutputStream out;

	interface Put { void put(DataOutputStream o) throws IOException; }
	interface Get { Object get(DataInputStream i) throws IOException; }

	public WebtBytesMessage() {
		super();
	}

	public WebtBytesMessage(int sessid, String hms, int tp) {
		super(sessid, hms, tp);
	}

	void write(Put p) throws JMSException {
		try {
			if (out == null) {
				bout = new ByteArrayOutputStream();
				out = new DataOutputStream(bout);
				// Seeding with the existing body makes writes after reset or on a received message
				// append to it instead of overwriting it. A body that is not a byte[] is dropped.
				if (body instanceof byte[])
					out.write((byte[]) body);
			}
			p.put(out);
		} catch (IOException e) {
			throw fail(e);
		}
		// Copying after every write keeps body and bodysize current for sending. Clearing in makes
		// the next read start from the beginning of the new bytes.
		body = bout.toByteArray();
		bodysize = bout.size();
		in = null;
	}

	Object read(Get g) throws JMSException {
		if (in == null)
			in = new DataInputStream(new ByteArrayInputStream(body instanceof byte[] ? (byte[]) body : new byte[0]));
		try {
			return g.get(in);
		} catch (IOException e) {
			throw fail(e);
		}
	}

	static JMSException fail(IOException e) {
		// For example, readInt with two bytes left raises EOFException, which becomes
		// MessageEOFException. Any other I/O error becomes a plain JMSException with the cause
		// linked.
		JMSException je = (e instanceof EOFException) ? new MessageEOFException("end of message body")
				: new JMSException(e.toString());
		je.setLinkedException(e);
		return je;
	}

	public void clearBody() throws JMSException {
		// The streams must be dropped as well, or the next write would keep appending to the old
		// output buffer.
		super.clearBody();
		in = null;
		out = null;
	}

	public long getBodyLength() throws JMSException { return bodysize; }

	public boolean readBoolean() throws JMSException { return (Boolean) read(i -> i.readBoolean()); }

	public byte readByte() throws JMSException { return (Byte) read(i -> i.readByte()); }

	public int readUnsignedByte() throws JMSException { return (Integer) read(i -> i.readUnsignedByte()); }

	public short readShort() throws JMSException { return (Short) read(i -> i.readShort()); }

	public int readUnsignedShort() throws JMSException { return (Integer) read(i -> i.readUnsignedShort()); }

	public char readChar() throws JMSException { return (Character) read(i -> i.readChar()); }

	public int readInt() throws JMSException { return (Integer) read(i -> i.readInt()); }

	public long readLong() throws JMSException { return (Long) read(i -> i.readLong()); }

	public float readFloat() throws JMSException { return (Float) read(i -> i.readFloat()); }

	public double readDouble() throws JMSException { return (Double) read(i -> i.readDouble()); }

	public String readUTF() throws JMSException { return (String) read(i -> i.readUTF()); }

	/** Returns the count read, or -1 at the end of the body. */
	public int readBytes(byte[] value) throws JMSException { return readBytes(value, value.length); }

	public int readBytes(byte[] value, int length) throws JMSException {
		// Returns fewer than length bytes if the body runs short, and -1 only when nothing is
		// left. A length larger than value.length throws IndexOutOfBoundsException.
		return (Integer) read(i -> i.read(value, 0, length));
	}

	public void writeBoolean(boolean v) throws JMSException { write(o -> o.writeBoolean(v)); }

	public void writeByte(byte v) throws JMSException { write(o -> o.writeByte(v)); }

	public void writeShort(short v) throws JMSException { write(o -> o.writeShort(v)); }

	public void writeChar(char v) throws JMSException { write(o -> o.writeChar(v)); }

	public void writeInt(int v) throws JMSException { write(o -> o.writeInt(v)); }

	public void writeLong(long v) throws JMSException { write(o -> o.writeLong(v)); }

	public void writeFloat(float v) throws JMSException { write(o -> o.writeFloat(v)); }

	public void writeDouble(double v) throws JMSException { write(o -> o.writeDouble(v)); }

	public void writeUTF(String v) throws JMSException { write(o -> o.writeUTF(v)); }

	public void writeBytes(byte[] v) throws JMSException { write(o -> o.write(v)); }

	public void writeBytes(byte[] v, int offset, int length) throws JMSException {
		write(o -> o.write(v, offset, length));
	}

	/** Writes a wrapped primitive, a String (as UTF) or a byte[] as the matching write method does. */
	public void writeObject(Object v) throws JMSException {
		// For example, an Integer maps to kind 4 and is written as four bytes. Only the exact
		// classes in KINDS match, so a null or any other type throws MessageFormatException.
		switch (kind(v)) {
		case 0: write(o -> o.writeBoolean((Boolean) v)); break;
		case 1: write(o -> o.writeByte((Byte) v)); break;
		case 2: write(o -> o.writeShort((Short) v)); break;
		case 3: write(o -> o.writeChar((Character) v)); break;
		case 4: write(o -> o.writeInt((Integer) v)); break;
		case 5: write(o -> o.writeLong((Long) v)); break;
		case 6: write(o -> o.writeFloat((Float) v)); break;
		case 7: write(o -> o.writeDouble((Double) v)); break;
		case 8: write(o -> o.writeUTF((String) v)); break;
		default: write(o -> o.write((byte[]) v));
		}
	}

	/** The index of the value's class in KINDS. */
	static int kind(Object v) throws MessageFormatException {
		int k = (v == null) ? -1 : Arrays.asList(KINDS).indexOf(v.getClass());
		if (k < 0)
			throw new MessageFormatException("invalid object type");
		return k;
	}

	/** Rewinds reading to the start of the body. The next write appends to the body. */
	public void reset() throws JMSException {
		in = null;
		// Dropping out forces the next write to reseed from body, which already holds every
		// earlier write.
		out = null;
	}

}
