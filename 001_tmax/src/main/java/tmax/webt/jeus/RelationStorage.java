package tmax.webt.jeus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The TmaxXid to ExternalXid relations kept for recovery: the in-memory table here, the
 * persistence in the subclasses.
 */
public abstract class RelationStorage {
  private final Map table = new LinkedHashMap();

  public abstract void initialize() throws IOException;

  public abstract void append(TmaxXid txid, ExternalXid exid, boolean sync) throws IOException;

  public abstract void remove(TmaxXid txid) throws IOException;

  /**
   * A copy of the entries (TmaxXid to RelationFileRecord).
   */
  public synchronized Set getEntries() {
    return new LinkedHashMap(table).entrySet();
  }

  public synchronized Collection getValues() {
    return new ArrayList(table.values());
  }

  public synchronized void addEntry(TmaxXid txid, RelationFileRecord record) {
    table.put(txid, record);
  }

  public synchronized RelationFileRecord removeEntry(TmaxXid txid) {
    return (RelationFileRecord) table.remove(txid);
  }

  /**
   * Bytes the live records take in the file.
   */
  public synchronized long sizeofTable() {
    long size = 0;
    for (Object record : table.values()) {
      size += ((RelationFileRecord) record).getSize();
    }
    return size;
  }

  public synchronized void clearAll() {
    table.clear();
  }
}
