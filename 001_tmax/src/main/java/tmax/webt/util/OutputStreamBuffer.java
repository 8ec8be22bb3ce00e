package tmax.webt.util;

import java.io.ByteArrayOutputStream;

// OutputStream power-up
public class OutputStreamBuffer extends ByteArrayOutputStream {

	
	/** Construct a ByteArrayOutputStream that pre allocates the memory */
	public OutputStreamBuffer(int initialSize) {

		super(initialSize);
	}

	
	/** Returns the stream's current "write position" */
	public int current() {

		// count is the inherited write position. Bytes past it are ignored by size, toByteArray
		// and toString.
		return count;
	}

	
	/** Moves the stream's current position to an arbitrary location */
	public void current(int newPosition) {

		// No bounds check. Keep newPosition within 0 and buf.length so later writes and copies
		// stay in range.
		count = newPosition;
	}
	
	public void setByte(int index, int value) {
		buf[index] = (byte)(value & 0xff);
	}
	
	/**
	 * Writes big-endian straight into buf without moving count, e.g. 0x1234 gives 0x12, 0x34.
	 * index+1 must be below the current capacity.
	 */
	public void setShort(int index, int value) {
		buf[index  ] = (byte)((value >> 8) & 0xff);
		buf[index+1] = (byte)(value        & 0xff);
	}
	
	/**
	 * Big-endian, four bytes from index. index+3 must be below the current capacity.
	 */
	public void setInteger(int index, int value) {
		buf[index  ] = (byte)((value >> 24) & 0xff);
		buf[index+1] = (byte)((value >> 16) & 0xff);
		buf[index+2] = (byte)((value >> 8)  & 0xff);
		buf[index+3] = (byte)((value)       & 0xff);
	}

	
	/** Returns a string contaning the hex encoded values of the set bytes */
	public String toString() {

		// Only the bytes up to the write position are dumped.
		return Utility.getDump(buf, 0, count);
	}
}
