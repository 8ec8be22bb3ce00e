/*
 * Stores links between Tuxedo xids and external xids as an append-only log in one file. The file
 * holds a magic number at offset 0 and a version at offset 4, and records begin at offset 16. Each
 * change appends a live or removed record, and restore replays them in order so the in-memory
 * table ends with only the links still live. When appends near the end of the file, the file is
 * either repacked with only live records or grown. initialize must run before append, remove or
 * sync, because they use the storage it opens.
 */
package tmax.jtc.xidmanager;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;

public final class FileRelationStorage extends RelationStorage  {
    /**
     * Size in bytes of the initial record area. The file is created 16 bytes longer to hold the
     * fixed header.
     */
    private final int initial;
    private final String path;
    private final String fileName;
    private final Journal logger;
    
    private File storageFile;
    protected FileStorage storage;

    //------------------------------------------------------------

    public FileRelationStorage(String path, String fileName, int size) {
        this.path = path;
        this.fileName = fileName;
        this.initial = size;

        this.logger = WebtLogger.getDefaultLogger();
    }
    
    public synchronized void initialize() throws IOException {
        prepareFileStorage();
    }
    
    // --------------------------------------------------------------
    
    private void prepareFileStorage() throws IOException {
        File f = new File(this.path);
        // mkdirs runs only when the directory is absent. If it fails, no storage is opened.
        if(!f.exists() && !f.mkdirs()) {
            throw new IOException("failed to create storage directory " + this.path);
        }
        
        f = new File(getFileName());
        if (f.exists()) {
            this.storage = getStorageFile(f);
            
            try {
                // A bad header or an I/O failure during replay closes the file and leaves storage
                // null, so a failed initialize holds no half-read handle.
                restore();  // restore entries
            }
            catch (IOException e) {
                try { this.storage.shutdown(); } catch (Throwable t) { }
                this.storage = null;
                throw e;
            }
        }
        else {
            this.storage = makeNewStorage(f);
        }
        
        this.storageFile = f;
    }
    
    // --------------------------------------------------------------

    private FileStorage makeNewStorage(File f) throws IOException {
        FileStorage storage = null;
        try {
            if (this.logger.isLoggable(500)) {
                this.logger.log(" ------------------[FileRelationStorage/makeNewStorage:start] [FileName:" + f.getName() + "]------------------");
            }

            // With the 64 KiB size XidMapper passes, the file is set to 65536 + 16 = 65552 bytes.
            storage = createStorageFile(f, this.initial + 16);
            
            storage.writeInt(0, 1980208985);
            storage.writeInt(4, 327681);

            RelationHeader header   = new RelationHeader(FileRecordHeader.EOF);
            RelationFileRecord record    = storage.createRelationRecord(header);
            storage.writeRecord(record);

            // Whatever writeRecord left the pointer at, appends start at offset 16, the same
            // offset restore reads from.
            storage.position(16L);
            
            if (this.logger.isLoggable(500)) {
                this.logger.log(" ------------------[FileRelationStorage/makeNewStorage:finish] [FileName:" + f.getName() + "]------------------");
            }
            return storage;
        }
        catch (IOException e) {
            // A half-created file is closed and deleted so the next start does not try to restore it.
            if (storage != null) try { storage.shutdown(); } catch (Throwable t) { }
            f.delete();
            
            throw e;
        }
    }

    private FileStorage createStorageFile(File f, long len) throws IOException {
       FileStorage file = getStorageFile(f);
       file.setLength(len);
       
       return file;
    }

    private FileStorage getStorageFile(File f) throws IOException {
        if (this.logger.isLoggable(500)) {
            this.logger.log(" ------------------[FileRelationStorage/getStorageFile] [FileName:" + f.getName() + "]------------------");
        }
        
        return new FileStorage(f, "rw", false);
    }

    // --------------------------------------------------------------
    
    private String getFileName() {
        // make full path
        return this.path + "/" + this.fileName + ".lfs";
    }
    
    // --------------------------------------------------------------
    
    private void packing() throws IOException {
        if (this.logger.isLoggable(500)) {
            this.logger.log(" ------------------[FileRelationStorage/packing] start------------------");
        }
        // Saved so each failure path can reopen the old file with its pointer where appends had
        // left off.
        long oldPosition = this.storage.position();

        this.storage.shutdown();

        File temp = new File(getFileName() + ".tmp");
        // The file must be closed before it is renamed. If the rename fails, the same file is
        // reopened and nothing changes.
        if(!storageFile.renameTo(temp)) {
            this.storage = getStorageFile(this.storageFile);
            this.storage.position(oldPosition);
            throw new IOException(" ------ [FileRelationStorage/packing] FAILED TO RENAME");
        }

        this.storageFile = new File(getFileName());
        try {
            this.storage = makeNewStorage(this.storageFile);
        }
        catch (IOException e) {
            // The old file is moved back and reopened at its previous pointer.
            temp.renameTo(this.storageFile);
            this.storage = getStorageFile(this.storageFile);
            this.storage.position(oldPosition);
            throw e;
        }

        // Only VALID entries are copied, so removed links are dropped and the new file holds one
        // record per live link.
        Iterator it = getValues().iterator();
        while(it.hasNext()) {
            RelationFileRecord entry = (RelationFileRecord) it.next();
            if(entry.getEntryState() == FileRecordHeader.VALID) {
                // Clears the per-record fsync so the bulk rewrite does not flush once per entry.
                entry.setSync(false);
                this.storage.writeRecord(entry);
            }
        }

        // The end marker goes after the last record and the pointer moves back onto it, so the
        // next append overwrites the marker.
        long lastPosition = this.storage.position();
        this.storage.writeByte(FileRecordHeader.EOF);
        this.storage.position(lastPosition);

        // The old file is deleted only after every live record is in the new one.
        temp.delete();
        
        if (this.logger.isLoggable(500)) {
            this.logger.log(" ------------------[FileRelationStorage/packing] end------------------");
        }
    }

    // --------------------------------------------------------------

    private void restore() throws IOException {
        int magic = this.storage.readInt(0);
        if(magic != 1980208985) {
            throw new IOException("file storage " + this.fileName + " has invalid magic number " + magic);
        }

        int version = this.storage.readInt(4);
        if(version != 327681) {
            throw new IOException("file storage " + this.fileName + " has invalid version number " + version);
        }

        // read file only in once !!
        this.storage.position(16L);

        while(true) {
            long lastPosition = this.storage.position();

            RelationHeader header = this.storage.readRecordHeader();
            // Each header keeps the offset it was read from.
            header.setPosition(lastPosition);

            RelationFileRecord record;
            switch(header.getEntryState()) {
                case FileRecordHeader.EOF:
                    // The pointer is left on the marker, so the next append overwrites it and the
                    // log stays contiguous.
                    this.storage.position(lastPosition);
                    if (this.logger.isLoggable(500)) {
                        this.logger.log(" ------ [FileRelationStorage/restore:" + getFileName() + "] " + header);
                    }
                    return;

                case FileRecordHeader.VALID:
                    record = this.storage.readRecordData(header);
                    addEntry(header.getTuxedoXid(), record);
                    if (this.logger.isLoggable(500)) {
                        this.logger.log(" ------ [FileRelationStorage/restore:" + getFileName() + "] " + record);
                    }
                    break;

                case FileRecordHeader.REMOVED:
                    // The data is read only to move past the record. A later REMOVED record
                    // cancels an earlier VALID one: VALID(x), VALID(y), REMOVED(x) leaves only y.
                    record = this.storage.readRecordData(header);
                    removeEntry(header.getTuxedoXid());
                    if (this.logger.isLoggable(500)) {
                        this.logger.log(" ------ [FileRelationStorage/restore:" + getFileName() + "] " + record);
                    }
                    break;

                default:
                    this.logger.log(" ------ [FileRelationStorage/restore:" + getFileName() + "] invalid state.. " + header);
                    // An unknown state byte ends replay at that offset. Records read so far stay
                    // loaded, and new appends overwrite from there.
                    this.storage.position(lastPosition);
                    return;
            }
        }
    }

    // --------------------------------------------------------------
    
    public void append(TuxedoXid tuxedoXid, ExternalXid externalXid, boolean sync) throws IOException {
        RelationHeader header = new RelationHeader(tuxedoXid);
        RelationFileRecord record = this.storage.createRelationRecord(header);
        record.setExternal(externalXid);
        
        // Capacity is checked before the write, so packing or growth happens before this record
        // needs the room.
        checkStorageCapacity();
        
        record.setEntryState(FileRecordHeader.VALID);
        if(sync) {
            record.setSync(true);
        }
        else {
            record.setSync(false);
        }
        
        // The write comes before addEntry; if it throws, the link is not added to the table.
        this.storage.writeRecord(record);
        
        addEntry(tuxedoXid, record);
        
        if (this.logger.isLoggable(500)) {
            this.logger.log(" ------ [FileRelationStorage/store:" + this.storageFile.getName() + "] written " + record);
        }
    }
    
    public void remove(TuxedoXid tuxedoXid) throws IOException {
        // The entry leaves the table before its REMOVED record is written, so packing started by
        // the capacity check no longer copies it.
        RelationFileRecord entry = (RelationFileRecord) removeEntry(tuxedoXid);
        
        if(entry == null) {
            this.logger.log(" ------ [FileRelationStorage/remove:" + this.storageFile.getName() + "] not found " + tuxedoXid);
            return;
        }
        
        checkStorageCapacity();

        // The same record object is rewritten with the removed state, and restore then drops the
        // xid.
        entry.setEntryState(FileRecordHeader.REMOVED);
        
        this.storage.writeRecord(entry);
        
        if (this.logger.isLoggable(500)) {
            this.logger.log(" ------ [FileRelationStorage/remove:" + this.storageFile.getName() + "] removed " + entry);
        }
    }

    public void sync(long time) throws IOException {
        this.storage.syncChannel(time);
    }
    
    /**
     * Acts when fewer than 512 bytes remain past the pointer. For length 65552 and pointer 65100:
     * 65612 > 65552. If twice sizeofTable() is below 65552 the file is packed; otherwise it grows
     * to max(131104, 67600) = 131104.
     */
    private synchronized void checkStorageCapacity() throws IOException {
        long length = this.storage.getLength();
        if((this.storage.position() + 512) > length) {
            if(sizeofTable() * 2 < length) {
                packing();
            }
            else {
                this.storage.setLength(Math.max(length * 2, length + 2048));
            }
        }
    }
    
    public void close() {
        try {
            if (this.logger.isLoggable(500)) {
                this.logger.log(" ------ [FileRelationStorage/close:" + this.storageFile.getName() + "]");
            }
            
            this.storage.shutdown();
        }
        catch (Throwable e) {
            // ignored
        }
        finally {
            // storage becomes null even when shutdown fails, and the table is cleared afterwards.
            this.storage = null;
        }
        
        clearAll();
    }
}
