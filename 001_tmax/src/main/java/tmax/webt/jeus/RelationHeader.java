/*
 * A record header that carries a TmaxXid after the state byte, and restore() uses that id as the
 * key to add or remove entries.
 */
package tmax.webt.jeus;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public final class RelationHeader extends FileRecordHeader
{
	public static final int HEADER_SIZE = 13;

	private TmaxXid tmaxXid;

	public RelationHeader(TmaxXid tmaxXid)
	{
		super(FileRecordHeader.VALID);

		this.tmaxXid = tmaxXid;
	}

	public RelationHeader(byte state)
	{
		super(state);
		// A state-only header, such as the EOF marker, still serializes a full TmaxXid.
		this.tmaxXid = TmaxXid.NULL_XID;
	}

	public RelationHeader(DataInputStream in)
		throws IOException
	{
		super(in);
	}

	public TmaxXid getTmaxXid()
	{
		return tmaxXid;
	}

	public void serialize(DataOutput out)
		throws IOException
	{
		super.serialize(out);
		// The field order must match deserialize(): the state byte, then the TmaxXid.
		tmaxXid.serialize(out);
	}

	public void deserialize(DataInput in)
		throws IOException
	{
		super.deserialize(in);
		tmaxXid = new TmaxXid(in);
	}

	public String toString()
	{
		return super.toString() + " " + tmaxXid;
	}
}
