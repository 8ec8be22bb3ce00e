/*
 * Ties a record's header to its file and drives the record through a write block. begin creates
 * the block, prepare writes the record's bytes through it, and commit finishes the block and wakes
 * any waiters. Subclasses supply the block type and the serialized buffer. The sync flag decides
 * what waiting means: wait for the block's commit, or return the block's start time at once.
 */
package tmax.jtc.xidmanager;

import java.io.IOException;

public abstract class FileRecord extends Record {
    private final FileRecordHeader header;
    private FileRecordBlock block;
    private FilePersistence persistence;
    
    public FileRecord(FilePersistence persistence, FileRecordHeader header) {
        this.persistence = persistence;
        this.header = header;
    }
    
    /**
     * Called by begin; each call replaces the current block.
     */
    abstract FileRecordBlock createBlock();
    abstract void prepareStorable() throws IOException;
    abstract byte[] getStorableBuffer();
    abstract void releaseStorable();

    // --------------------------------------------------------------
    
    long getStartTime() {
        return block.getStartTime();
    }
    
    // --------------------------------------------------------------
    
    byte getEntryState() {
        return header.getEntryState();
    }
    
    void setEntryState(byte state) {
        header.setEntryState(state);
    }

    long getPosition() {
        return header.getPosition();
    }
    
    void setPosition(long position) {
        header.setPosition(position);
    }
    
    // --------------------------------------------------------------

    public void begin() {
        this.block = createBlock();
    }
    
    public void prepare(FileRecord fileRecord) throws IOException {
        this.block.prepareRecord(fileRecord);
    }
    
    public int incrementParticipant() {
        return this.block.incrementParticipant();
    }

    public int decrementParticipant() {
        return this.block.decrementParticipant();
    }

    /**
     * notifyCommitted runs in finally, so threads blocked in waitCommitted wake even when commit
     * throws.
     */
    public long commit() throws IOException {
        try {
            return this.block.commit();
        }
        finally {
            this.block.notifyCommitted();
        }
    }

    public long waitCommitted() throws IOException {
        return sync?block.waitCommitted():block.getStartTime();
    }

    public long waitSynchronized() throws IOException {
        // Setting the flag first makes this call and later waitCommitted calls wait for the
        // commit. It also makes SequencialDirectBlock fsync on commit.
        sync = true;
        return this.block.waitCommitted();
    }
    
    public void synchronize() throws IOException {
        // Passes the last access time, so no fsync is done when the file was already synced at or
        // after it.
        persistence.syncChannel(accessTime);
    }

    public class SequencialDirectBlock extends FileRecordBlock {
        public void prepareRecord(FileRecord fileRecord) throws IOException {
            // Appends at the shared file pointer. prepareStorable must have filled the buffer
            // before this call.
            long position = FileRecord.this.persistence.appendToChannel(fileRecord.getStorableBuffer());
            
            // The offset is stored on the record that owns this block, not on the fileRecord
            // argument.
            FileRecord.this.setPosition(position);
        }

        public void commitBlock() throws IOException {
            // Only records marked sync are flushed here. Others wait for a later sync.
            if(FileRecord.this.sync) {
                FileRecord.this.persistence.syncChannel();
            }
        }
    }

}
