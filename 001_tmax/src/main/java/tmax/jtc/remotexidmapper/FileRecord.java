/*
 * Base for a record stored through FilePersistence: subclasses supply the block and the byte form,
 * while this class keeps the header's state and position and passes participant counting, commit
 * and waiting to the current block. begin must be called first, because block stays null until
 * createBlock fills it. The sync flag and accessTime it reads are inherited, and sync decides
 * whether a commit forces the file to disk.
 */
package tmax.jtc.remotexidmapper;

import java.io.IOException;

public abstract class FileRecord extends Record {
	private final FileRecordHeader header;
    private FileRecordBlock block;
    private FilePersistence persistence;
    
    public FileRecord(final FilePersistence persistence, final FileRecordHeader header) {
    	this.persistence = persistence;
    	this.header = header;
    }
	
	// --------------------------------------------------------
    //          EXTENSION POINT METHODS 
    // --------------------------------------------------------
    
    abstract FileRecordBlock createBlock();
    
    abstract void prepareStorable() throws IOException;
    
    abstract byte[] getStorableBuffer();
    abstract void releaseStorable();
    
    long getStartTime() {
    	return block.getStartTime();
    }
    
    byte getEntryState() {
    	return header.getEntryState();
    }
    
    void setEntryState(final byte state) {
    	header.setEntryState(state);
    }

    long getPosition() {
    	return header.getPosition();
    }

    void setPosition(final long position) {
    	header.setPosition(position);
    }
    
    public void begin() {
    	block = createBlock();
    }
    
    public void prepare(final FileRecord record) throws IOException {
    	block.prepareRecord(record);
    }
    
    public int incrementParticipant() {
    	return block.incrementParticipant();
    }
    
    public int decrementParticipant() {
    	return block.decrementParticipant();
    }
    
    /**
     * notifyCommitted runs even when the block's commit throws, so the notification happens on
     * both success and failure.
     */
    public long commit() throws IOException {
    	try {
    		return block.commit();
    	} finally {
    		block.notifyCommitted();
    	}
    }
    
    public long waitCommitted() throws IOException {
    	// Without sync the call returns the block's start time at once instead of waiting.
    	return (sync ? block.waitCommitted() : block.getStartTime());
    }
    
    public long waitSynchronized() throws IOException {
    	// Setting sync before waiting makes a SequencialDirectBlock commit force a sync of the
    	// file.
    	sync = true;
    	return block.waitCommitted();
    }
    
    public void synchronize() throws IOException {
    	persistence.syncChannel(accessTime);
    }
    
    public class SequencialDirectBlock extends FileRecordBlock {
    	public SequencialDirectBlock() {
    	}
    	
    	public void prepareRecord(final FileRecord record) throws IOException {
    		// Writes the record's storable bytes at the current file pointer and stores the start
    		// offset as the enclosing record's position.
    		long position = FileRecord.this.persistence.appendToChannel(record.getStorableBuffer());
        	FileRecord.this.setPosition(position);
    	}
    	
    	public void commitBlock() throws IOException {
    		if (FileRecord.this.sync) {
    			FileRecord.this.persistence.syncChannel();
    		}
    	}
    }
	
}
