/*
 * Persists a mapping from TmaxXid to ExternalXid in an append-only log file at path/fileName.lfs,
 * while the inherited table holds the live entries. initialize() either replays an existing file
 * through restore() or creates a new one with a magic number at offset 0 and a version at offset
 * 4, with records starting at offset 16. append() writes a VALID record and remove() rewrites the
 * entry as REMOVED. Both first call checkStorageCapacity(), which grows the file or compacts it
 * with packing(). close() shuts the file and clears the table.
 */
package tmax.webt.jeus;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtLogger;

public final class FileRelationStorage extends RelationStorage
{
    /**
     * Requested initial size; a new file gets 16 more bytes for the header area.
     */
    private final int initial;
    private final String path; 
    private final String fileName;
	private Journal logger;
	private File storageFile;
	protected FileStorage storage;	


	public FileRelationStorage(String path, String fileName, int size, Journal logger)
	{
       this.path = path;
       this.fileName = fileName; 
       this.initial = size;
	   this.logger = WebtLogger.getDefaultLogger();
	   // A null logger falls back to the default one.
	   if (logger != null) this.logger = logger;
	}

	public synchronized void initialize()
		throws IOException
	{
        prepareFileStorage();
    }
    private void prepareFileStorage() throws IOException {
        
        File f = new File(this.path); 
        if (!f.exists()) {
           // mkdirs also creates missing parent directories, and failing to create them stops
           // initialization.
           if (!f.mkdirs() ) {
               throw new IOException("failed to create storage directory " + this.path); 
           }  
        }

        f = new File(getFileName());
		if (f.exists()) { 
           storage = getStorageFile(f); 
           try {
               restore();
           } catch (IOException e) {
               // A file that fails to restore is closed and storage reset to null before the error
               // propagates.
               try { storage.shutdown(); } catch (Throwable t) { }
               storage = null;
               throw e;
           }
		} else
		{
           storage = makeNewStorage(f);
		}
        storageFile = f;

    }

    private FileStorage makeNewStorage(File f) throws IOException {
        FileStorage storage = null;
        try {
			if (logger.isLoggable(500))
	           logger.log(" ------------------[FileRelationStorage/makeNewStorage:start] [FileName:" + f.getName() + "]------------------" );
           storage = createStorageFile(f, initial + 16);
            // Write header Information
           storage.writeInt(0, 1980208985);
           storage.writeInt(4, 327681);
           final RelationHeader header = new RelationHeader(FileRecordHeader.EOF);
           final RelationFileRecord record = storage.createRelationRecord(header);
           storage.writeRecord(record);
           // Records begin at offset 16, where restore() starts reading.
           storage.position(16L);
		   if (logger.isLoggable(500))
	          logger.log(" ------------------[FileRelationStorage/makeNewStorage:finish] [FileName:" + f.getName() + "]------------------" );
           return storage;
        }catch(IOException ioe) {
           // A partly created file is closed and deleted so a later attempt starts fresh.
           if (storage != null) try { storage.shutdown(); } catch (Throwable t) { }
           f.delete();
           throw ioe;
        }
    }
    private FileStorage createStorageFile(File f, long initialSize) throws IOException {
       final FileStorage file = getStorageFile(f);
	   file.setLength(initialSize);
       return file;
    }
    private FileStorage getStorageFile(File f) throws IOException {
	    if (logger.isLoggable(500)) 
	       logger.log(" ------------------[FileRelationStorage/getStorageFile] [FileName:" + f.getName() + "]------------------" );
		String fmode = "rw";
		// Boolean.getBoolean reads a JVM system property, and in "rws" mode every write updates
		// content and metadata synchronously.
		if (Boolean.getBoolean("tmax.webt.xid.mapping.file.sync")) {
			 fmode = "rws"; 
		} 
		return new FileStorage(f, fmode, false);
    }

    private String getFileName() {
       return this.path + "/" + this.fileName + ".lfs";
    }
	private void packing()
		throws IOException
	{
		if (logger.isLoggable(500))
			logger.log(" ------------------[FileRelationStorage/packing] start------------------");

		// Kept so the old file can be reopened at the same place if renaming fails.
		final long oldPosition = storage.position();
		storage.shutdown();

		final File temp = new File(getFileName() + ".tmp");

		// The old file is renamed aside rather than deleted, so it survives until the new one is
		// written.
		if (storageFile.renameTo(temp) == false) {
			storage = getStorageFile(storageFile);
			storage.position(oldPosition);
			throw new IOException(" ------ [FileRelationStorage/packing] FAILED TO RENAME");
		}
		storageFile =  new File(getFileName());
		try {
			storage = makeNewStorage(storageFile);
		} catch (IOException e) {
			// Creation failed, so the old file is moved back and reopened at its old position.
			temp.renameTo(storageFile);
			storage = getStorageFile(storageFile);
			storage.position(oldPosition);
			throw e;
		}

		// move key table
		for (final Iterator it = getValues().iterator(); it.hasNext();) {
			final RelationFileRecord entry = (RelationFileRecord) it.next();
			// Only VALID entries are copied, and with sync off each copy skips its own fsync.
			if (entry.getEntryState() == FileRecordHeader.VALID) { // skip removed
				entry.setSync(false);
				storage.writeRecord(entry);
			}
		}

        long lastPosition = storage.position();
        // The EOF byte marks the end for restore(), and stepping back lets the next record
        // overwrite it.
        storage.writeByte((byte) FileRecordHeader.EOF);
        storage.position(lastPosition);
		temp.delete();

		if (logger.isLoggable(500))
			logger.log(" ------------------[FileRelationStorage/packing] end------------------");
	}


	private void restore()
		throws IOException
	{
		final int magic = storage.readInt(0);
		if (magic != 1980208985)
			throw new IOException("file storage " + fileName +
				" has invalid magic number " + magic);
		final int version = storage.readInt(4);
		if (version != 327681)
			throw new IOException("file storage " + fileName +
				" has invalid version number " +  version);

        storage.position(16L);
		while (true)
		{
			// Saved so that an EOF or unknown state can rewind here, leaving the next append to
			// overwrite the marker.
			final long lastPosition = storage.position();
			final RelationHeader header = storage.readRecordHeader();
			header.setPosition(lastPosition);

			RelationFileRecord record;
			switch (header.getEntryState())
			{
			case FileRecordHeader.VALID :
				record = (RelationFileRecord) storage.readRecordData(header);
				addEntry(header.getTmaxXid(), record);

				if (logger.isLoggable(500))
					logger.log(" ------ [FileRelationStorage/restore:" + getFileName() + "] " + record);
				break;
			case FileRecordHeader.REMOVED :
				// The removed record's data is still read so the loop moves past it.
				record = (RelationFileRecord) storage.readRecordData(header);
				removeEntry(header.getTmaxXid());

				if (logger.isLoggable(500))
					logger.log(" ------ [FileRelationStorage/restore:" + getFileName() + "] " + record);
				break;
			case FileRecordHeader.EOF :
				storage.position(lastPosition);
				if (logger.isLoggable(500))
					logger.log(" ------ [FileRelationStorage/restore:" + getFileName() + "] " + header);
				return;
			default :
				storage.position(lastPosition);
				// Unlike the other cases, this is logged whatever the log level.
				logger.log(" ------ [FileRelationStorage/restore:" + getFileName() + "] invalid state.. " + header);
				return;
			}
		}

	}

	public synchronized void append(TmaxXid txid, ExternalXid exid, boolean sync)
		throws IOException
	{
		RelationHeader header = new RelationHeader(txid);

		RelationFileRecord record = storage.createRelationRecord(header);
		record.setExternal(exid);

		// Checked before the write, so a compaction copies only older entries and the new record
		// lands in the new file.
		checkStorageCapacity();

		record.setEntryState(FileRecordHeader.VALID);
		record.setSync(sync);
		storage.writeRecord(record);

		addEntry(txid, record);
		if (logger.isLoggable(500))
			logger.log(" ------ [FileRelationStorage/store:" + storageFile.getName() + "] written " + record);
	}

	public synchronized void remove(TmaxXid txid)
		throws IOException
	{
		// The entry leaves the table first, so a compaction triggered below does not copy it.
		final RelationFileRecord entry = (RelationFileRecord) removeEntry(txid);
		if (entry == null) {
			logger.log(" ------ [FileRelationStorage/remove:" + storageFile.getName() + "] not found " + txid);
			return;
		}

		checkStorageCapacity();
		entry.setEntryState(FileRecordHeader.REMOVED);
		storage.writeRecord(entry);
		if (logger.isLoggable(500)) 
		logger.log(" ------ [FileRelationStorage/remove:" + storageFile.getName() + "] removed " + entry);
	}

	public void sync(long accessTime)
		throws IOException
	{
		storage.syncChannel(accessTime);
	}


	private synchronized void checkStorageCapacity()
		throws IOException
	{
		final long length = storage.getLength();
		// Acts only within 512 bytes of the end. It compacts when twice sizeofTable() is below the
		// length, and otherwise grows to the larger of double or plus 2048, e.g. 1000 becomes 3048
		// and 4096 becomes 8192.
		if (storage.position() + 512 > length) {
			if (sizeofTable() * 2 < length)
				packing();
			else
				storage.setLength(java.lang.Math.max(length * 2, length + 2048));
		}
	}


	public void close()
	{
		// Shutdown errors are ignored so the table is still cleared.
		try 
		{
			if (logger.isLoggable(500))
			logger.log(" ------ [FileRelationStorage/close:" + storageFile.getName() + "]");
			storage.shutdown();
		}
		catch(final Throwable t)
		{
		} finally {
			storage = null;
		}
		clearAll();
	}
}
