/*
 * Base header of a file record. Only the state byte is serialized, while the file position and
 * record size live in memory for the caller to set.
 */
package tmax.webt.jeus;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public abstract class FileRecordHeader implements ISerializable
{
	/**
	 * A zero state marks the end of the record list, where restore() stops reading.
	 */
	public static final byte EOF = (byte) '\0';
	public static final byte VALID = (byte) 'v';
	public static final byte REMOVED = (byte) 'r';
	/**
	 * Counts the single state byte that serialize() writes.
	 */
	public static final int FILE_HEADER_SIZE = 1;

	/**
	 * Transient, so neither position nor size survives serialize and deserialize.
	 */
	private transient long position;
	private transient int size;

	private byte state;

	public FileRecordHeader(byte state)
	{
		this.state = state;
	}

	public FileRecordHeader(DataInputStream in)
		throws IOException
	{
		deserialize(in);
	}

	public void serialize(DataOutput out)
		throws IOException
	{
		out.writeByte(state);
	}

	public void deserialize(DataInput in) throws IOException
	{
		state = in.readByte();
	}

	public byte getEntryState()
	{
		return state;
	}

	public void setEntryState(byte state)
	{
		this.state = state;
	}

	public long getPosition()
	{
		return position;
	}

	public void setPosition(long position)
	{
		this.position = position;
	}

	public void increasePosition(long position)
	{
		this.position += position;
	}

	public void decreasePosition(long position)
	{
		this.position -= position;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public String toString()
	{
		// Prints the state as a character, e.g. [v:16] for a valid record at offset 16.
		return "[" + (char) state + ":" + position + "]";
	}

}
