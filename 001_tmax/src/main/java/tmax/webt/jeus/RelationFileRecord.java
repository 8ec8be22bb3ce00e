/*
 * A relation record that serializes its RelationHeader and ExternalXid into one byte buffer for
 * the sequential block to append.
 */
package tmax.webt.jeus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RelationFileRecord extends FileRecord
{
	private RelationHeader header;
	private ExternalXid external;
	private byte[] storable;

	public RelationFileRecord(FilePersistence persistence, RelationHeader header)
	{
		super(persistence, header);
		this.header = header;
		// Starts as NULL_XID, so a header-only record such as the EOF marker still serializes.
		this.external = ExternalXid.NULL_XID;
	}

	public int getSize()
	{
		return header.getSize();
	}

	public ExternalXid getExternal()
	{
		return external;
	}

	public void setExternal(ExternalXid external)
	{
		this.external = external;
		// An estimate only; prepareStorable() replaces it with the real buffer length.
		header.setSize(RelationHeader.HEADER_SIZE + external.getLength());
	}

	FileRecordBlock createBlock()
	{
		return new SequencialDirectBlock();
	}

	void prepareStorable()
		throws IOException
	{
		final ByteArrayOutputStream bao = new ByteArrayOutputStream(128);
		final DataOutput out = new DataOutputStream(bao);
		header.serialize(out);
		external.serialize(out);
		// The buffer stays until releaseStorable() clears it.
		storable = bao.toByteArray();
		header.setSize(storable.length);
	}

	byte[] getStorableBuffer()
	{
		return storable;
	}

	void releaseStorable()
	{
		this.storable = null;
	}

	public String toString()
	{
		return header.toString() + " --> " + external.toString();
	}

}
