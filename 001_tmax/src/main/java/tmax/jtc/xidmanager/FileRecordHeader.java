/*
 * Holds the one persisted field of a record header: a state byte marking the record as live,
 * removed or the end-of-records marker. The header also carries a file offset and a size, which
 * live only in memory. Subclasses extend serialize and deserialize to add their own fields after
 * the state byte.
 */
package tmax.jtc.xidmanager;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

import tmax.webt.jeus.ISerializable;

public abstract class FileRecordHeader implements ISerializable {
    /** end of records marker */
    public static final byte EOF = 0x0;
    public static final byte VALID = (byte) 'v';
    public static final byte REMOVED = (byte) 'r';
    
    /**
     * Counts the bytes serialize writes at this level, which is only the state byte.
     */
    public static final int FILE_HEADER_SIZE = 1 ; 
    
    /**
     * Never serialized. Readers set it from the offset where the header was read.
     */
    private transient long position;
    private transient int size;
    private byte state;

    //-----------------------------------------------------------------
    
    public FileRecordHeader(byte state) {
        this.state = state;
    }

    public FileRecordHeader(DataInputStream di) throws IOException {
        // deserialize is called from the constructor, so a subclass override runs before that
        // subclass's own field initializers.
        deserialize(di);
    }
    
    //-----------------------------------------------------------------
    
    public void serialize(DataOutput dos) throws IOException {
        dos.writeByte(this.state);
    }
    
    public void deserialize(DataInput dis) throws IOException {
        this.state = dis.readByte();
    }
    
    //-----------------------------------------------------------------
    /**
     * Get status of entry
     *
     */
    public byte getEntryState() {
        return this.state;
    }
    
    public void setEntryState(byte state) {
        this.state = state;
    }

    
    public long getPosition() {
        return this.position;
    }
    
    public void setPosition(long position) {
        this.position = position;
    }
    
    public void increasePosition(long size) {
        this.position += size;
    }
    
    public void decreasePosition(long size) {
        this.position -= size;
    }
    
    public int getSize() {
        return this.size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String toString() {
        // Prints the state as a character, e.g. "[v:16]" for a live record at offset 16.
        return "[" + (char) this.state + ":" + this.position + "]";
    }
}
