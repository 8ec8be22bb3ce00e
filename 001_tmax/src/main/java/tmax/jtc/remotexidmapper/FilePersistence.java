/*
 * Wraps a RandomAccessFile with synchronized positional and sequential reads and writes, plus
 * tracking of the last fsync. The positional calls seek first, which also moves the shared file
 * pointer, so an unpositioned write that follows continues right after them; callers that mix the
 * two must set the position again. syncChannel records when it last synced so that a caller
 * holding an older access time can skip a redundant sync.
 */
package tmax.jtc.remotexidmapper;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FilePersistence {
	/**
	 * Time in milliseconds of the last completed sync; it starts at zero, so before any sync a
	 * conditional sync with a positive access time always runs.
	 */
	private long lastSyncTime;
	final RandomAccessFile raf;
	private final String fileMode;
	
	public FilePersistence(final File file, final String fileMode) throws IOException {
		raf = new RandomAccessFile(file, fileMode);
		this.fileMode = fileMode;
	}
	
	public synchronized void writeInt(final int value) throws IOException {
		raf.writeInt(value);
	}
	
	public synchronized void writeInt(final int position, final int value) throws IOException {
		raf.seek(position);
		raf.writeInt(value);
	}
	
	public synchronized void writeByte(final byte value) throws IOException {
		raf.writeByte(value);
	}
	
	public synchronized void writeByte(final int position, final byte value) throws IOException {
		raf.seek(position);
		raf.writeByte(value);
	}
	
	public synchronized int readInt(final int position) throws IOException {
		raf.seek(position);
		return raf.readInt();
	}
	
	public synchronized byte readByte(final int position) throws IOException {
		raf.seek(position);
		return raf.readByte();
	}
	
	/**
	 * Loops until the whole buffer is filled, since one read may return fewer bytes; a negative
	 * count before that raises EOFException. Returns the file pointer just past the data.
	 */
	public synchronized long readFromChannel(final byte[] buffer) throws IOException {
		int pos = 0;
		while (buffer.length > pos) {
			int read = raf.read(buffer, pos, buffer.length - pos);
			if (read < 0) {
				throw new EOFException();
			}
			
			pos += read;
		}
		return raf.getFilePointer();
	}
	
	/**
	 * Writes at the current file pointer, not necessarily at the end of the file, and returns the
	 * offset where the data starts.
	 */
	public synchronized long appendToChannel(final byte[] buffer) throws IOException {
		long position = raf.getFilePointer();
		raf.write(buffer);
		return position;
	}
	
	public synchronized long syncChannel() throws IOException {
		raf.getFD().sync();
		return lastSyncTime = System.currentTimeMillis();
	}
	
	public synchronized long syncChannel(final long accessTime) throws IOException {
		// Skips the sync if one finished at or after the access time: with lastSyncTime 1000, an
		// access time of 900 returns 1000 at once, while 1200 forces a new sync.
		if(accessTime <= lastSyncTime) {
			return lastSyncTime;
		}
		return syncChannel();
	}
	
	public synchronized void shutdown() throws IOException {
		raf.close();
	}
	
	public synchronized long getLastSyncTime() {
		return lastSyncTime;
	}
	
	public synchronized long position() throws IOException {
		return raf.getFilePointer();
	}

	public synchronized void position(final long position) throws IOException {
		raf.seek(position);
	}
	
	public synchronized long getLength() throws IOException {
		return raf.length();
	}
	
	public synchronized void setLength(final long length) throws IOException {
		raf.setLength(length);
	}
	
	public String toString() {
		return raf.toString() + ", fileMode : " + fileMode;
	}
}
