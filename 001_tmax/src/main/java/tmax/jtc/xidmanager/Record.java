package tmax.jtc.xidmanager;

/**
 * Base of the stored records: whether writing one forces the file to disk, and when it was last
 * written (FileRecord.synchronize skips the sync when the file was synced after that).
 */
public abstract class Record {
    protected boolean sync;
    protected long accessTime;

    public void setSync(boolean sync) {
        this.sync = sync;
    }
}
