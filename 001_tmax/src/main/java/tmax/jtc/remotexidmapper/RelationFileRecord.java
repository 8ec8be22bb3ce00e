/*
 * Holds one persisted mapping record, made of a RelationHeader keyed by a TuxedoXid and an
 * ExternalXid body. setExternal keeps the header size in step with the body. prepareStorable
 * serializes the header and then the body into a byte buffer. getStorableBuffer exposes that
 * buffer until releaseStorable drops it.
 */
package tmax.jtc.remotexidmapper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import tmax.webt.jeus.ExternalXid;

public final class RelationFileRecord extends FileRecord {
    // header
    private RelationHeader header;
    
    // contents
    private ExternalXid external;

    private byte[] storable;

    public RelationFileRecord(FilePersistence persistence, RelationHeader header) {
        super(persistence, header);
        this.header = header;
        // Starts with NULL_XID so toString and prepareStorable have a body before setExternal is
        // called.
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
        // The size is the body length plus HEADER_SIZE, which is one byte plus TuxedoXid.SIZE.
        header.setSize(external.getLength() + RelationHeader.HEADER_SIZE);
    }

    FileRecordBlock createBlock() {
        return new SequencialDirectBlock();
    }

    void prepareStorable() throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream(128);
        DataOutput out = new DataOutputStream(bao);

        header.serialize(out);
        external.serialize(out);
        storable = bao.toByteArray();

        // The size is reset to the bytes actually written, so getSize reports the buffer length
        // from here on.
        header.setSize(storable.length);
    }

    byte[] getStorableBuffer() {
        return storable;
    }

    void releaseStorable() {
        storable = null;
    }

    public String toString() {
        return header.toString() + " --> " + external.toString();
    }
}
