package tmax.jtc.xidmanager;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * One write of records to the file: prepareRecord places each record, commit finishes the block
 * (commitBlock) and notifyCommitted releases the writers waiting in waitCommitted.
 */
public abstract class FileRecordBlock {
    private final long startTime = System.currentTimeMillis();
    private int participants;
    private boolean committed;
    private long commitTime;

    public long getStartTime() {
        return startTime;
    }

    public abstract void prepareRecord(FileRecord record) throws IOException;

    public abstract void commitBlock() throws IOException;

    public synchronized int incrementParticipant() {
        return ++participants;
    }

    public synchronized int decrementParticipant() {
        return --participants;
    }

    /**
     * Returns the time the block was committed.
     */
    public long commit() throws IOException {
        commitBlock();
        long now = System.currentTimeMillis();
        synchronized (this) {
            commitTime = now;
        }
        return now;
    }

    public synchronized void notifyCommitted() {
        committed = true;
        notifyAll();
    }

    /**
     * Returns the commit time, 0 when the commit failed.
     */
    public synchronized long waitCommitted() throws IOException {
        try {
            while (!committed) {
                wait();
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException("interrupted while waiting for the file block");
        }
        return commitTime;
    }
}
