/*
 * Extends the record header with the Tuxedo xid it belongs to, written right after the state byte.
 * Every file record therefore begins with its state and its xid.
 */
package tmax.jtc.xidmanager;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

import tmax.webt.jeus.TuxedoXid;

public final class RelationHeader extends FileRecordHeader {
    public static final int HEADER_SIZE = FILE_HEADER_SIZE + TuxedoXid.SIZE;
    
    /**
     * Has no initializer because the stream constructor sets this field inside super's call to
     * deserialize. An initializer would overwrite that value afterwards.
     */
    private TuxedoXid tuxedoXid;
    
    public RelationHeader(TuxedoXid tuxedoXid) {
        super(FileRecordHeader.VALID);
        this.tuxedoXid = tuxedoXid;
    }
    
    public RelationHeader(byte initStatus) {
        super(initStatus);
        // Used for the end-of-records header. The null xid still gives serialize a full-size
        // header to write.
        tuxedoXid = TuxedoXid.NULL_TUXEDO_XID;
    }
    
    public RelationHeader(DataInputStream dis) throws IOException {
        super(dis);
    }
    
    public TuxedoXid getTuxedoXid() {
        return tuxedoXid;
    }
    
    public void serialize(DataOutput dos) throws IOException {
        super.serialize(dos);
        tuxedoXid.serialize(dos);
    }

    public void deserialize(DataInput dis) throws IOException {
        super.deserialize(dis);
        tuxedoXid = new TuxedoXid(dis);
    }
    
    public String toString() {
        return super.toString() + " " + tuxedoXid;
    }

}
