/*
 * Wraps a RandomAccessFile with synchronized reads, writes, seeks and fsync so threads can share
 * one file. Positional calls seek first and leave the pointer after the value, while the plain
 * writes and appendToChannel use the current pointer. syncChannel records the time of its last
 * fsync, and the overload taking an access time uses that time to skip redundant syncs.
 */
package tmax.webt.jeus;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FilePersistence
{
	/**
	 * Milliseconds of the last completed sync, zero until the first one.
	 */
	private long lastSyncTime;
    final RandomAccessFile   raf;
    private final String  fileMode;

	public FilePersistence(File file, String mode)
		throws IOException
	{
        raf = new RandomAccessFile(file, mode);
        this.fileMode = mode;
	}

	public synchronized void writeInt(int value)
		throws IOException
	{
		raf.writeInt(value);
	}

	public synchronized void writeInt(int position, int value)
		throws IOException
	{
		raf.seek(position);
        raf.writeInt(value);
	}

	public synchronized void writeByte(byte value)
		throws IOException
	{
        raf.writeByte(value);
	}

	public synchronized void writeByte(int position, byte value)
		throws IOException
	{
		raf.seek(position);
        raf.writeByte(value);
	}

	public synchronized int readInt(int position)
		throws IOException
	{
		raf.seek(position);
        return raf.readInt();
	}

	public synchronized byte readByte(int position)
		throws IOException
	{
		raf.seek(position);
        return raf.readByte();
	}

	public synchronized long readFromChannel(byte[] buffer)
		throws IOException
	{
		// Loops because read may return fewer bytes than asked; a negative result means the file
		// ended before the buffer was full.
		for (int pos = 0, read; buffer.length > pos; pos += read)
			if ((read = raf.read(buffer, pos, buffer.length - pos)) < 0)
				throw new EOFException();
		return raf.getFilePointer();
	}

	public synchronized long appendToChannel(byte[] buffer)
		throws IOException
	{
        // Returns where the buffer starts, which callers keep as the record position.
        final long position = raf.getFilePointer();
        raf.write(buffer);
        return position;
	}

	public synchronized long syncChannel()
		throws IOException
	{
        raf.getFD().sync();
        return lastSyncTime = System.currentTimeMillis();
	}

	// return lastSyncTime
	public synchronized long syncChannel(long accessTime)
		throws IOException
	{
		// An access that came before the last sync is already covered: with the last sync at 1000,
		// access 900 returns 1000 without syncing, while access 1200 syncs again.
		if (accessTime <= lastSyncTime)
			return lastSyncTime;
        return syncChannel();
	}

	public synchronized void shutdown()
		throws IOException
	{
        raf.close();
	}

	public synchronized long getLastSyncTime()
	{
		return lastSyncTime;
	}

	public synchronized long position()
		throws IOException
	{
		return raf.getFilePointer();
	}

	public synchronized void position(long position)
		throws IOException
	{
		raf.seek(position);
	}

	public synchronized long getLength()
		throws IOException
	{
		return raf.length();
	}

	public synchronized void setLength(long length)
		throws IOException
	{
		raf.setLength(length);
    }

    public String toString()
    {
        return raf.toString() + ", fileMode : " + this.fileMode;
    }

}
