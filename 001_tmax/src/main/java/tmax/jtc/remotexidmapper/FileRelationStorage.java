/*
 * Keeps the TuxedoXid-to-ExternalXid mapping in a file under path with a .lfs suffix and mirrors
 * it in the superclass's in-memory table. The file holds a magic int at offset 0 and a version int
 * at offset 4, and records begin at offset 16, each led by a state byte. initialize either replays
 * an existing file or creates a new one; append and remove then write VALID or REMOVED records at
 * the file pointer, growing or compacting the file first when space runs short. close shuts the
 * file and clears the table.
 */
package tmax.jtc.remotexidmapper;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;

public final class FileRelationStorage extends RelationStorage {
	/**
	 * Extra bytes, beyond the 16 header bytes, that a new file is sized to.
	 */
	private final int initial;
    private final String path;
    private final String fileName;
    
    private final Journal logger;
    private File storageFile;
    /**
     * Null after close or after a failed restore.
     */
    protected FileStorage storage;
    
    public FileRelationStorage(final String path, final String fileName, final int size) {
        this.path = path;
        this.fileName = fileName;
        this.initial = size;
        this.logger = WebtLogger.getDefaultLogger();
    }
    
    public synchronized void initialize() throws IOException {
    	prepareFileStorage();
    }
    
    // -------------------------------------------------------------
    // --------------- initializing STORAGE ------------------------
    // -------------------------------------------------------------
    
    private void prepareFileStorage() throws IOException {
        File f = new File(path);
        // The directory is created if missing; failing to create it aborts initialization.
        if (! f.exists() && ! f.mkdirs()) {
            throw new IOException("failed to create storage directory " + path);
        }
        f = new File(getFileName());
        if (f.exists()) {
            storage = getStorageFile(f);
            // If replay fails, the half-opened file is closed and storage reset to null before
            // rethrowing, and storageFile is left unset.
            try {
                restore();
            } catch (IOException e) {
                try { storage.shutdown(); } catch (Throwable t) { }
                storage = null;
                throw e;
            }
        } else {
            storage = makeNewStorage(f);
        }
        
        storageFile = f;
    }
    
    private FileStorage makeNewStorage(final File f) throws IOException {
    	try {
            if (logger.isLoggable(500)) { logger.log(" ------------------[FileRelationStorage/makeNewStorage:start] [FileName:" + f.getName() + "]------------------");}

            // Sized to the initial size plus the 16 header bytes, so records have room before the
            // first capacity check grows the file.
            FileStorage storage = createStorageFile(f, initial + 16);
            storage.writeInt(0, 0x76079759);
            storage.writeInt(4, 0x00050001);
            RelationHeader header = new RelationHeader(FileRecordHeader.EOF);
            RelationFileRecord record = storage.createRelationRecord(header);
            // The EOF record is written before the pointer is moved to 16, the offset restore
            // starts reading from.
            storage.writeRecord(record);
            storage.position(16);
            
            if (logger.isLoggable(500)) { logger.log(" ------------------[FileRelationStorage/makeNewStorage:finish] [FileName:" + f.getName() + "]------------------"); }

            return storage;
        } catch (IOException e) {
            // A new file that could not be set up is deleted, so the next initialize does not try
            // to replay it.
            f.delete();
            throw e;
        }
    }
    
    private FileStorage createStorageFile(final File f, final long initialSize) throws IOException {
        FileStorage file = getStorageFile(f);
        file.setLength(initialSize);
        return file;
    }
    
    private FileStorage getStorageFile(final File f) throws IOException {
    	if (logger.isLoggable(500)) { logger.log(" ------------------[FileRelationStorage/getStorageFile] [FileName:" + f.getName() + "]------------------"); }
        
    	return new FileStorage(f, "rw", false);
    }
    
    private String getFileName() {
    	return path + "/" + fileName + ".lfs";
    }   
    
    // -------------------------------------------------------------
    // ------------ RESTORING STORAGE FOR RECOVERY ---------------
    // -------------------------------------------------------------
    
    private void packing() throws IOException {
    	if (logger.isLoggable(500)) { logger.log(" ------------------[FileRelationStorage/packing] start------------------"); }
    	
    	// Compaction: the old file is closed and renamed to .tmp, a new file is created under the
    	// original name, and only VALID entries still in the table are written to it, so removed
    	// entries disappear.
    	storage.shutdown();
    	
        File temp = new File(getFileName() + ".tmp");
        if (!storageFile.renameTo(temp)) {
        	throw new IOException(" ------ [FileRelationStorage/packing] FAILED TO RENAME");
        }
        storageFile = new File(getFileName());
        storage = makeNewStorage(storageFile);

        for (Iterator it = getValues().iterator(); it.hasNext();) {
            RelationFileRecord entry = (RelationFileRecord)it.next();
            if (entry.getEntryState() == FileRecordHeader.VALID) {
                // Sync is turned off for each rewritten entry.
                entry.setSync(false);
                storage.writeRecord(entry);
            }
        }
        // An EOF byte ends the rewritten records, and the pointer goes back onto it so the next
        // record is written over it.
        long lastPosition = storage.position();
        storage.writeByte((byte)FileRecordHeader.EOF);
        storage.position(lastPosition);

        // The renamed old file is deleted only after all live entries are written.
        temp.delete();
        
        if (logger.isLoggable(500)) { logger.log(" ------------------[FileRelationStorage/packing] end------------------"); }
    }
    
    private void restore() throws IOException {
        // A wrong magic or version number makes restore fail, which initialize turns into a closed
        // storage and a rethrown IOException.
        int magic = storage.readInt(0);
        if (magic != 0x76079759) {
            throw new IOException("file storage " + fileName + " has invalid magic number " + magic);
        }
        int version = storage.readInt(4);
        if (version != 0x00050001) {
            throw new IOException("file storage " + fileName + " has invalid version number " + version);
        }
        storage.position(16L);

        RelationFileRecord record;
        while (true) {
            // Each header is stamped with the offset it was read from, so the record knows where
            // it sits in the file.
            long lastPosition = storage.position();
            RelationHeader header = storage.readRecordHeader();
            header.setPosition(lastPosition);

            switch (header.getEntryState()) {
            case FileRecordHeader.EOF:
            	// The pointer is put back on the EOF marker so the next write starts there.
            	storage.position(lastPosition);
            	if (logger.isLoggable(500)) { logger.log(" ------ [FileRelationStorage/restore:" + getFileName() + "] " + header); }
                return;
            case FileRecordHeader.REMOVED:
            	record = storage.readRecordData(header);
            	// Records are replayed in file order, so a REMOVED record cancels an earlier VALID
            	// one for the same id.
            	removeEntry(header.getTuxedoXid());
            	if (logger.isLoggable(500)) { logger.log(" ------ [FileRelationStorage/restore:" + getFileName() + "] " + record); }
            	break;
            case FileRecordHeader.VALID:
            	record = storage.readRecordData(header);
                addEntry(header.getTuxedoXid(), record);
                if (logger.isLoggable(500)) { logger.log(" ------ [FileRelationStorage/restore:" + getFileName() + "] " + record); }
                break;
            default:
            	// An unknown state byte stops the replay, keeping the entries read so far.
            	logger.log(" ------ [FileRelationStorage/restore:" + getFileName() + "] invalid state.. " + header);
                return;
            }
        }
    }
    
    // -------------------------------------------------------------
    // --------------- STORING THE MAPPING RELATION ----------------
    // -------------------------------------------------------------
    
    public void append(final TuxedoXid txid, final ExternalXid exid, final boolean sync) throws IOException {
        RelationHeader header = new RelationHeader(txid);
        RelationFileRecord record = storage.createRelationRecord(header);
        record.setExternal(exid);
        // Capacity is checked before the write because packing may replace the file and move the
        // pointer; the table entry is added only after writeRecord returns.
        checkStorageCapacity();
        record.setEntryState(FileRecordHeader.VALID);
        record.setSync(sync);
        storage.writeRecord(record);
        addEntry(txid, record);
        if (logger.isLoggable(500)) { logger.log(" ------ [FileRelationStorage/store:" + storageFile.getName() + "] written " + record); }
    }
    
    public void remove(final TuxedoXid txid) throws IOException {
        // The table entry is dropped first; an id not in the table is only logged and nothing is
        // written.
        RelationFileRecord entry = removeEntry(txid);
        if (entry == null) {
        	logger.log(" ------ [FileRelationStorage/remove:" + storageFile.getName() + "] not found " + txid);
            return;
        }
        checkStorageCapacity();
        // The entry is written again with state REMOVED so a later restore replays the removal.
        entry.setEntryState(FileRecordHeader.REMOVED);
        storage.writeRecord(entry);
        if (logger.isLoggable(500)) { logger.log(" ------ [FileRelationStorage/remove:" + storageFile.getName() + "] removed " + entry); }
    }
    
    public void sync(final long accessTime) throws IOException {
    	storage.syncChannel(accessTime);
    }
    
    private synchronized void checkStorageCapacity() throws IOException {
        long length = storage.getLength();
        // Acts only when fewer than 512 bytes remain past the pointer. If twice the table size is
        // below the file length the file is packed; otherwise it grows to the larger of double its
        // length and length plus 2048, so 1000 bytes becomes 3048 and 4096 becomes 8192.
        if (storage.position() + 512 > length) {
            if (sizeofTable() * 2 < length) {
            	packing();
            } else {
                storage.setLength(Math.max(length * 2, length + 2048));
            }
        }
    }
    
    // -------------------------------------------------------------
    // ---------------------- CLOSING STORAGE ----------------------
    // -------------------------------------------------------------
    
    public void close() {
        try {
            if (logger.isLoggable(500)) { logger.log(" ------ [FileRelationStorage/close:" + storageFile.getName() + "]");}
            // Errors from shutdown are ignored; storage is nulled and the table cleared either
            // way.
            storage.shutdown();
        } catch (Throwable t) {
        } finally {
            storage = null;
        }
        
        clearAll();
    }
}
