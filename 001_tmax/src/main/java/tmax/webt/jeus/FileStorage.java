package tmax.webt.jeus;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.channels.Channels;

/**
 * The xid map file: relation records are appended at the file pointer and read back in order
 * through a stream over the same file (no read-ahead, so the pointer stays on the next record).
 */
public class FileStorage extends FilePersistence {
  private final boolean forceSync;
  private final DataInputStream in;

  /**
   * @param forceSync when true, every record written is forced to disk whatever its own flag.
   */
  public FileStorage(File file, String mode, boolean forceSync) throws IOException {
    super(file, mode);
    this.forceSync = forceSync;
    this.in = new DataInputStream(Channels.newInputStream(raf.getChannel()));
  }

  public RelationFileRecord createRelationRecord(RelationHeader header) {
    return new RelationFileRecord(this, header);
  }

  public synchronized void writeRecord(FileRecord record) throws IOException {
    if (forceSync) {
      record.setSync(true);
    }
    record.prepareStorable();
    try {
      record.begin();
      record.prepare(record);
      record.accessTime = record.commit();
    } finally {
      record.releaseStorable();
    }
  }

  public synchronized RelationHeader readRecordHeader() throws IOException {
    return new RelationHeader(in);
  }

  public synchronized RelationFileRecord readRecordData(RelationHeader header) throws IOException {
    RelationFileRecord record = createRelationRecord(header);
    record.setExternal(new ExternalXid(in));
    return record;
  }
}
