/*
 * Header of a relation record that adds a TuxedoXid after the base header fields, written and read
 * in the same order.
 */
package tmax.jtc.remotexidmapper;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

import tmax.webt.jeus.TuxedoXid;

public final class RelationHeader extends FileRecordHeader {
    /**
     * RelationFileRecord adds this to the external xid length to get the record size.
     */
    public static final int HEADER_SIZE = 1 + TuxedoXid.SIZE; 

    private TuxedoXid tuxedoXid;

    public RelationHeader(TuxedoXid tuxedoXid) {
        super((byte) 118);

        this.tuxedoXid = tuxedoXid;
    }

    public RelationHeader(byte state) {
        super(state);
        // A null xid placeholder, so serialize and toString have a value to use.
        tuxedoXid = TuxedoXid.NULL_TUXEDO_XID;
    }

    public RelationHeader(DataInputStream in) throws IOException {
        super(in);
    }

    public TuxedoXid getTuxedoXid() {
        return tuxedoXid;
    }

    public void serialize(DataOutput out) throws IOException {
        super.serialize(out);

        // Written after the base fields; deserialize reads them back in this same order.
        tuxedoXid.serialize(out);
    }

    public void deserialize(DataInput in) throws IOException {
        super.deserialize(in);

        tuxedoXid = new TuxedoXid(in);
    }

    public String toString() {
        return super.toString() + " " + tuxedoXid;
    }
}
