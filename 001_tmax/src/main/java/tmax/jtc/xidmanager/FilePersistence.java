/*
 * Puts every access to one RandomAccessFile behind synchronized methods, so two threads never move
 * the shared file pointer at the same time. Positional reads and writes seek first and leave the
 * pointer just past the value they touched, and the next sequential write or append lands there.
 * Appends report the offset they wrote at. The time of the last fsync is recorded, so callers can
 * skip a flush that a later sync already covered.
 */
package tmax.jtc.xidmanager;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FilePersistence {
    private long lastSyncTime;
    /**
     * Package-visible handle. Every read, write and seek made through this class moves its single
     * file pointer.
     */
    final RandomAccessFile raf;
    
    private final String fileMode;
    
    
    public FilePersistence(File file, String fileMode) throws IOException {
        this.raf = new RandomAccessFile(file, fileMode);
        this.fileMode = fileMode;
    }

    public synchronized void writeInt(int value) throws IOException {
        this.raf.writeInt(value);
    }

    /**
     * Leaves the pointer at position + 4, so a later appendToChannel continues from there and not
     * from the end of the file.
     */
    public synchronized void writeInt(int position, int value) throws IOException {
        this.raf.seek(position);
        this.raf.writeInt(value);
    }

    public synchronized void writeByte(byte value) throws IOException {
        this.raf.writeByte(value);
    }

    public synchronized void writeByte(int position, byte value)
    throws IOException {
        this.raf.seek(position);
        this.raf.writeByte(value);
    }

    public synchronized int readInt(int position) throws IOException {
        this.raf.seek(position);
        return this.raf.readInt();
    }

    public synchronized byte readByte(int position) throws IOException {
        this.raf.seek(position);
        return this.raf.readByte();
    }

    public synchronized long readFromChannel(byte buffer[])
    throws IOException {
        // read can return fewer bytes than asked, so the loop runs until the buffer is full. End
        // of file before that raises EOFException.
        for (int pos = 0; buffer.length > pos;) {
            int read = this.raf.read(buffer, pos, buffer.length - pos);
            if (read < 0) {
                throw new EOFException();
            }
            pos += read;
        }

        return this.raf.getFilePointer();
    }

    /**
     * Writes at the current pointer, which need not be the file end, and returns the offset before
     * the write. For example, pointer 16 and a 30-byte buffer return 16 and leave the pointer at
     * 46.
     */
    public synchronized long appendToChannel(byte buffer[]) throws IOException {
        long position = this.raf.getFilePointer();
        this.raf.write(buffer);
        return position;
    }

    public synchronized long syncChannel() throws IOException {
        this.raf.getFD().sync();
        return this.lastSyncTime = System.currentTimeMillis();
    }

    public synchronized long syncChannel(long time) throws IOException {
        // No fsync is done when one already happened at or after time. With lastSyncTime 1000,
        // time 900 returns 1000 at once; time 1200 syncs and returns the new clock value.
        if (time <= this.lastSyncTime) {
            return this.lastSyncTime;
        }
        else {
            return syncChannel();
        }
    }

    public synchronized void shutdown() throws IOException {
        raf.close();
    }

    public synchronized long getLastSyncTime() {
        return this.lastSyncTime;
    }

    public synchronized long position() throws IOException {
        return raf.getFilePointer();
    }

    public synchronized void position(long position) throws IOException {
        raf.seek(position);
    }

    public synchronized long getLength() throws IOException {
        return this.raf.length();
    }

    public synchronized void setLength(long length) throws IOException {
        this.raf.setLength(length);
    }
    
    public String toString() {
        return raf.toString() + ", fileMode : " + fileMode;
    }

}
