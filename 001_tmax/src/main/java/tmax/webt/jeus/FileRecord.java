/*
 * Base for a record kept in a FilePersistence file, pairing a header that holds state and position
 * with a block that begin() creates for each write. Subclasses supply the block type and the
 * serialized bytes. The inherited sync flag and accessTime decide whether the block forces an
 * fsync and which time synchronize() passes on.
 */
package tmax.webt.jeus;

import java.io.IOException;

public abstract class FileRecord extends Record
{
	private final FileRecordHeader    header;
	private FileRecordBlock           block;
	private FilePersistence persistence;

	FileRecord(FilePersistence persistence, FileRecordHeader header)
	{
		this.persistence = persistence;
		this.header = header;
	}

	abstract FileRecordBlock createBlock();		// template

	abstract void prepareStorable() throws IOException;

	abstract byte[] getStorableBuffer();

	abstract void releaseStorable();

	long getStartTime()
	{
		return block.getStartTime();
	}

	byte getEntryState()
	{
		return header.getEntryState();
	}

	void setEntryState(byte state)
	{
		header.setEntryState(state);
	}

	long getPosition()
	{
		return header.getPosition();
	}

	void setPosition(long position)
	{
		header.setPosition(position);
	}

	public void begin()
	{
		// begin() must run before prepare, commit and the participant and wait calls, since they
		// all use block.
		block = createBlock();
	}

	public void prepare(FileRecord record)
		throws IOException
	{
		block.prepareRecord(record);
	}

	public int incrementParticipant()
	{
		return block.incrementParticipant();
	}

	public int decrementParticipant()
	{
		return block.decrementParticipant();
	}

	public long commit()
		throws IOException
	{
		try {
			return block.commit();
		} finally {
			// Runs even when commit throws.
			block.notifyCommitted();
		}
	}

	public long waitCommitted()
		throws IOException
	{
		// Without sync there is nothing to wait for, so the block's start time returns at once.
		return sync ? block.waitCommitted() : block.getStartTime();
	}

	public long waitSynchronized()
		throws IOException
	{
		sync = true;
		return block.waitCommitted();
	}

	public void synchronize()
		throws IOException
	{
		persistence.syncChannel(accessTime);
	}

	public class SequencialDirectBlock extends FileRecordBlock
	{
		public void prepareRecord(FileRecord record)
			throws IOException
		{
			// Writes the prepared buffer at the current file pointer and keeps that offset in the
			// header, so prepareStorable must have run first.
			final long position = FileRecord.this.persistence.appendToChannel(record.getStorableBuffer());
			FileRecord.this.setPosition(position);
		}

		public void commitBlock()
			throws IOException
		{
			if (FileRecord.this.sync)
				FileRecord.this.persistence.syncChannel();
		}
	}

}
