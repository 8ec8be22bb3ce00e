package com.renmeno.hms;

import java.util.Arrays;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.StreamMessage;

/**
 * Stream body (TYPE_STREAM), a byte[] like the bytes message, where each value is written as a
 * one-byte kind (the index in KINDS) and then the value, so that readObject gives back what was
 * written. Each typed read must meet a value of its own kind (no conversions).
 */
public class WebtStreamMessage extends WebtBytesMessage implements StreamMessage {

	private Object pending;

	private byte[] rest;

	public WebtStreamMessage(int sessid, String hms)
	{
		super(sessid, hms, TYPE_STREAM);
	}

	public void reset() throws JMSException
	{
		pending = null;
		rest = null;
		super.reset();
	}

	public void clearBody() throws JMSException
	{
		pending = null;
		rest = null;
		super.clearBody();
	}

	public void writeObject(Object v) throws JMSException
	{
		super.writeByte((byte) kind(v));
		if (v instanceof byte[])
			super.writeInt(((byte[]) v).length);
		super.writeObject(v);
	}

	public Object readObject() throws JMSException
	{
		if (pending != null) {
			Object p = pending;
			pending = null;
			return p;
		}
		switch (super.readByte()) {
		case 0: return super.readBoolean();
		case 1: return super.readByte();
		case 2: return super.readShort();
		case 3: return super.readChar();
		case 4: return super.readInt();
		case 5: return super.readLong();
		case 6: return super.readFloat();
		case 7: return super.readDouble();
		case 8: return super.readUTF();
		case 9:
			byte[] b = new byte[super.readInt()];
			super.readBytes(b);
			return b;
		default: throw new MessageFormatException("invalid stream entry");
		}
	}

	Object next(int kind) throws JMSException
	{
		Object v = readObject();
		if (!KINDS[kind].isInstance(v)) {
			pending = v;
			throw new MessageFormatException("stream entry is " + v.getClass().getName());
		}
		return v;
	}

	public boolean readBoolean() throws JMSException { return (Boolean) next(0); }

	public byte readByte() throws JMSException { return (Byte) next(1); }

	public short readShort() throws JMSException { return (Short) next(2); }

	public char readChar() throws JMSException { return (Character) next(3); }

	public int readInt() throws JMSException { return (Integer) next(4); }

	public long readLong() throws JMSException { return (Long) next(5); }

	public float readFloat() throws JMSException { return (Float) next(6); }

	public double readDouble() throws JMSException { return (Double) next(7); }

	public String readString() throws JMSException { return (String) next(8); }

	/** Reads a byte[] entry, going on with its remainder on later calls when value is shorter; returns the count copied into value, or -1 once the entry is used up. */
	public int readBytes(byte[] value) throws JMSException
	{
		if (rest != null && rest.length == 0) {
			rest = null;
			return -1;
		}
		byte[] b = rest != null ? rest : (byte[]) next(9);
		int n = Math.min(b.length, value.length);
		System.arraycopy(b, 0, value, 0, n);
		rest = (n == value.length && n > 0) ? Arrays.copyOfRange(b, n, b.length) : null;
		return n;
	}

	public void writeBoolean(boolean v) throws JMSException { writeObject(v); }

	public void writeByte(byte v) throws JMSException { writeObject(v); }

	public void writeShort(short v) throws JMSException { writeObject(v); }

	public void writeChar(char v) throws JMSException { writeObject(v); }

	public void writeInt(int v) throws JMSException { writeObject(v); }

	public void writeLong(long v) throws JMSException { writeObject(v); }

	public void writeFloat(float v) throws JMSException { writeObject(v); }

	public void writeDouble(double v) throws JMSException { writeObject(v); }

	public void writeString(String v) throws JMSException { writeObject(v); }

	public void writeBytes(byte[] v) throws JMSException { writeObject(v); }

	public void writeBytes(byte[] v, int offset, int length) throws JMSException
	{
		writeObject(Arrays.copyOfRange(v, offset, offset + length));
	}

}
