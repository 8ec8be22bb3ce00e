/*
 * Holds an Xid as a format id plus two ByteArray ids so it can be serialized, compared and stored.
 * The wire form is a four-byte format id, then the global id, then the branch id, each
 * length-prefixed, and getLength() counts exactly those bytes.
 */
package tmax.webt.jeus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.transaction.xa.Xid;

public class ExternalXid implements ISerializable, Xid
{
	public static final ExternalXid NULL_XID =
		new ExternalXid(0, ByteArray.NULL_KEY, ByteArray.NULL_KEY);

	private int formatID;
	private ByteArray gtid;
	private ByteArray bqid;
	/**
	 * Transient, so serialize() never writes it and a deserialized instance starts as false.
	 */
	private transient boolean recover;

	public ExternalXid(int formatID, ByteArray gtid, ByteArray bqid)
	{
		this.formatID = formatID;
		this.gtid = gtid;
		this.bqid = bqid;
	}

	public ExternalXid(Xid xid)
	{
		formatID = xid.getFormatId();
		gtid = new ByteArray(xid.getGlobalTransactionId());
		bqid = new ByteArray(xid.getBranchQualifier());
	}

	public ExternalXid(DataInput in)
		throws IOException
	{
		deserialize(in);
	}

	public boolean isRecover()
	{
		return recover;
	}

	public void setRecover(boolean b)
	{
		recover = b;
	}

	public ByteArray getGTID()
	{
		return gtid;
	}

	public int getFormatId()
	{
		return formatID;
	}

	public byte[] getBranchQualifier()
	{
		return bqid.getValue();
	}

	public byte[] getGlobalTransactionId()
	{
		return gtid.getValue();
	}

	public void serialize(DataOutput out) throws IOException
	{
		out.writeInt(formatID);
		gtid.serialize(out);
		bqid.serialize(out);
	}

	public void deserialize(DataInput in) throws IOException
	{
		formatID = in.readInt();
		gtid = new ByteArray(in);
		bqid = new ByteArray(in);
	}

	/**
	 * Hashing only the global id stays consistent with equals(), because equal objects always have
	 * equal global ids.
	 */
	public int hashCode()
	{
		return gtid.hashCode();
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof ExternalXid == false)
			return false;

		ExternalXid another = (ExternalXid) obj;
		// The format id is not compared, so two xids that differ only in format count as equal.
		return gtid.equals(another.gtid) && bqid.equals(another.bqid);
	}

	public int getLength()
	{
		// For example, ids of 3 and 2 bytes give 4 + (1 + 3) + (1 + 2) = 11.
		return 4 + gtid.length() + bqid.length();
	}

	public String toString()
	{
		return formatID + " : " + gtid + " : " + bqid;
	}
}
