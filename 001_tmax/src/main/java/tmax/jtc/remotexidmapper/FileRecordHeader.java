/*
 * Header of a stored record: only the one-byte entry state is serialized, matching
 * FILE_HEADER_SIZE, while the file offset and size are transient values set by whoever reads or
 * writes the record.
 */
package tmax.jtc.remotexidmapper;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

import tmax.webt.jeus.ISerializable;

public abstract class FileRecordHeader implements ISerializable{
	/**
	 * A zero state byte ends the record sequence when FileRelationStorage replays a file; VALID
	 * and REMOVED mark live and deleted entries.
	 */
	public static final byte EOF = 0;
	public static final byte VALID = 'v';
	public static final byte REMOVED = 'r';
	
	public static final int FILE_HEADER_SIZE = 1;
	
	private transient long position;
	private transient int size;
	private byte state;
	
	public FileRecordHeader(final byte state) {
		this.state = state;
	}
	
	public FileRecordHeader(final DataInputStream in) throws IOException {
		deserialize(in);
	}
	
	public void serialize(final DataOutput out) throws IOException {
		out.writeByte(state);
	}

	public void deserialize(final DataInput in) throws IOException {
		state = in.readByte();
	}
	
	public byte getEntryState() {
		return state;
	}
	
	public void setEntryState(final byte state) {
		this.state = state;
	}
	
	public long getPosition() {
		return position;
	}

	public void setPosition(final long position) {
		this.position = position;
	}
	
	public void increasePosition(final long position) {
		this.position += position;
	}
	
	public void decreasePosition(final long position) {
		this.position -= position;
	}
	
	public int getSize() {
		return size;
	}
	
	public void setSize(final int size) {
		this.size = size;
	}
	
	/**
	 * Prints the state as a character followed by the offset, for example [v:16] for a valid
	 * record at offset 16.
	 */
	public String toString() {
		return "[" + (char)state + ":" + position + "]";
	}
}
