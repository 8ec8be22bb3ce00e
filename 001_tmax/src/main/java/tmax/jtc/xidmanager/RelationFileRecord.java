/*
 * Pairs a relation header with its external xid and serializes both into one byte buffer, which a
 * sequential direct block appends to the file. The size is estimated when the external xid is set.
 * It is replaced by the exact buffer length once the buffer is built.
 */
package tmax.jtc.xidmanager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import tmax.webt.jeus.ExternalXid;

public final class RelationFileRecord extends FileRecord {
    private RelationHeader header;
    private ExternalXid external;
    private byte[] storable;
    
    public RelationFileRecord(FilePersistence persistence, RelationHeader header) {
        super(persistence, header);
        this.header = header;
        // Starts with the null external xid, so serialization has a value even if setExternal is
        // never called.
        external = ExternalXid.NULL_XID;
    }

    public int getSize() {
        return header.getSize();
    }

    public ExternalXid getExternal() {
        return external;
    }

    public void setExternal(ExternalXid external) {
        this.external = external;
        // Estimate equals external length + 1 + TuxedoXid.SIZE.
        header.setSize(external.getLength() + RelationHeader.HEADER_SIZE);
    }

    FileRecordBlock createBlock() {
        return new SequencialDirectBlock();
    }

    void prepareStorable() throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream(128);
        DataOutput out = new DataOutputStream(bao);
        this.header.serialize(out);
        this.external.serialize(out);
        this.storable = bao.toByteArray();
        // Replaces the estimate with the exact byte count just written.
        this.header.setSize(this.storable.length);
    }

    byte[] getStorableBuffer() {
        return this.storable;
    }

    void releaseStorable() {
        this.storable = null;
    }

    public String toString() {
        return header.toString() +  " --> " + external.toString();
    }
}
