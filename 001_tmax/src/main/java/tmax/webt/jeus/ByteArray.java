/*
 * Wraps a byte array as a value with content-based equality, written as a one-byte length prefix
 * followed by the bytes. ExternalXid uses it for its global and branch ids, and NULL_KEY is the
 * empty instance.
 */
package tmax.webt.jeus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import tmax.webt.util.Utility;

public class ByteArray implements ISerializable
{
	public static final ByteArray NULL_KEY = new ByteArray(new byte[0]);

	private byte[] bytes;

	public ByteArray(byte[] value)
	{
		bytes = value;
	}

	public ByteArray(DataInput in)
		throws IOException
	{
		deserialize(in);
	}

	public int hashCode()
	{
		int hash = 0;
		// Each byte is shifted left by its index and summed, so {1, 2} gives 1 + (2 << 1) = 5.
		for (int i = 0; i < bytes.length; i++)
			hash += bytes[i] << i;
		return hash;
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof ByteArray == false)
			return false;

		ByteArray another = (ByteArray) obj;
		if (bytes.length != another.bytes.length)
			return false;

		for (int i = 0; i < bytes.length; i++)
			if (bytes[i] != another.bytes[i])
				return false;

		return true;
	}

	public byte[] getValue()
	{
		return bytes;
	}

	public void serialize(DataOutput out) throws IOException
	{
		// The length goes out as a single byte, which is why length() adds 1 to the byte count.
		out.writeByte(bytes.length);
		out.write(bytes);
	}

	public void deserialize(DataInput in) throws IOException
	{
		bytes = new byte[in.readByte()];
		in.readFully(bytes);
	}

	public int length()
	{
		return 1 + bytes.length;
	}

	public String toString()
	{
		return Utility.getDump(bytes);
	}
}
