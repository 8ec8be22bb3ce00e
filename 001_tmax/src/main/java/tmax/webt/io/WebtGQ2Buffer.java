/*
 * Wraps a string key and a nested WebtBuffer value behind a WebtHeader, and also keeps a child key
 * and a list of key descriptors for other reply kinds. serialize computes the body lengths, stores
 * them in the header, then writes the header, the key bytes and the nested buffer. deserialize
 * expects the header to be filled already and uses header.getReserved3() to choose what to read.
 */
package tmax.webt.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import tmax.webt.GQ2KeyList;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.util.WebtConnectionID;

public class WebtGQ2Buffer extends WebtBuffer
{
	private String key, childKey;
	private WebtBuffer value;
	private GQ2KeyList[] keyList;

	public WebtGQ2Buffer() { }

	public WebtGQ2Buffer(WebtHeader header) { super(header); }
	
	public void setString(String val, String charset) throws WebtBufferException { }
	
	public int setString(int offset, String value) throws WebtBufferException { return 0; }
	
	public void setBytes(byte[] val) throws WebtBufferException { }
	
	public void setBytes(byte[] val, boolean clone) throws WebtBufferException { }
	
	public int setBytes(int offset, byte[] value) throws WebtBufferException { return 0; }
	
	public int setBytes(byte[] value, int off, int len) throws WebtBufferException { return 0; }
	
	public String getString(String charset) throws WebtBufferException{ return null; }
	
	public String getString(int offset, int length) throws WebtBufferException { return null; }

	public byte[] getBytes() throws WebtBufferException { return null; }
	
	public byte[] getBytes(int offset, int length) throws WebtBufferException { return null; }
	
	public byte[] getBytes(boolean clone) throws WebtBufferException { return null; }

	public WebtField createField(int fldkey) throws WebtBufferException { return null; }

	public WebtField createField(String fldkeyName) throws WebtBufferException { return null; }

	public WebtField getField(int fldkey) throws WebtBufferException { return null; }

	public WebtField getField(String fldkeyName) throws WebtBufferException { return null; }
	
	public WebtField removeField(int fldkey) throws WebtBufferException { return null; }

	public WebtField removeField(String fldkeyName) throws WebtBufferException { return null; }

	public Vector getFields() throws WebtBufferException { return null; }

	public Vector getFieldKeyNames() throws WebtBufferException { return null; }

	public void clear() { }

    /**
     * msgLen must be complete before header.serialize runs, because the header carries it ahead of
     * the body. For key "AB" and a type 3 value of 5 bytes, 2 + 136 + 5 + 1 gives 144, so etc is 2
     * and etc2 is 142. key.getBytes() uses the platform default charset, both when counting and
     * when writing.
     */
    public void serialize(DataOutputStream out) throws IOException
	{
		int msgLen = 0;
		int keyLen = 0;

		if(key != null) {
			msgLen += key.getBytes().length;
			keyLen = key.getBytes().length;
		}

		if(value != null) {
			msgLen += 136;
			// Type 2 values report their length through getFblen; type 3 counts one byte more than
			// getBytes returns.
			if(value.getHeader().getBufferType() == 2) {
				msgLen += ((WebtFieldBuffer)value).getFblen();
			} else {
				if(value.getHeader().getBufferType() == 3) {
					msgLen += value.getBytes().length + 1;
				} else {
					msgLen += value.getBytes().length;
				}
			}
		}

		header.setEtc(keyLen);
		header.setEtc2(msgLen - keyLen);
		header.setSvciLen(msgLen);
		header.setAlignedSize(msgLen);
		header.serialize(out);

		if(key != null)
			out.write(key.getBytes());

		if(value != null) {
			value.getHeader().setMagic(0x90352082);
			value.serialize(out);
		}
	}

    public void deserialize(DataInputStream in) throws IOException
    {
		byte[] temp;

		// Values of reserved3 not listed here read nothing and leave the fields as they were.
		switch(header.getReserved3()) {
			case 3:
			case 10:
				// The key is read only when both etc and svciLen are positive, and its length is
				// etc. The nested buffer follows whenever svciLen exceeds etc and is read through
				// a new WebtInputStream over the same stream with a fresh connection id.
				if(header.getEtc() > 0 && header.getSvciLen() > 0) {
					temp = new byte[header.getEtc()];
					in.readFully(temp, 0, header.getEtc());
					key = new String(temp, 0, temp.length);
				}

				if(header.getSvciLen() - header.getEtc() > 0) {
					WebtConnectionID cid = new WebtConnectionID();
					WebtInputStream win = new WebtInputStream(cid, in);
					value = win.readBuffer();
				}
				else {
					return;
				}
 
				break;
			case 6:
				if(header.getEtc() > 0 && header.getSvciLen() > 0) {
					temp = new byte[header.getEtc()];
					in.readFully(temp, 0, header.getEtc());
					key = new String(temp, 0, temp.length);
				}

				// The child key length comes from the reserved header field rather than from etc.
				if(header.getReserved() > 0) { 
					temp = new byte[header.getReserved()];
					in.readFully(temp, 0, header.getReserved());
					childKey = new String(temp, 0, temp.length);
				}

				break;	
			case 11:
				// The count comes from svciCd. All the 16-byte descriptors are read first, then
				// the key names in the same order.
				int count = header.getSvciCd();
				if(count < 0)
					throw new IOException("invalid key count " + count);
				Vector elems = new Vector();
				GQ2KeyList arrelem;
			
				for(int i=0;i<count;i++) {
					arrelem = new GQ2KeyList();
					arrelem.setKeyType(in.readInt()); // get key type
					arrelem.setKeyLen(in.readInt()); // get key length
					arrelem.setDataLen(in.readInt()); // get data length 
					arrelem.setKeyoffset(in.readInt()); // get key offset
					elems.addElement(arrelem);
				}

				GQ2KeyList[] arr = new GQ2KeyList[elems.size()];
				elems.copyInto(arr);

				for(int i=0;i<count;i++) {
					// Each name takes keyLen + 1 bytes, and the extra byte is read but not kept.
					// Rejecting Integer.MAX_VALUE stops keyLen + 1 from overflowing to a negative
					// array size.
					if(arr[i].getKeyLen() < 0 || arr[i].getKeyLen() == Integer.MAX_VALUE)
						throw new IOException("invalid key length " + arr[i].getKeyLen());
					temp = new byte[arr[i].getKeyLen()+1];
					in.readFully(temp, 0, arr[i].getKeyLen()+1); // read key name
					arr[i].setKey(new String(temp, 0, arr[i].getKeyLen()));
				}

				keyList = arr;

				break;			
			case 17:
				// Performs the same reads as cases 3 and 10.
				if(header.getEtc() > 0 && header.getSvciLen() > 0) {
					temp = new byte[header.getEtc()];
					in.readFully(temp, 0, header.getEtc());
					key = new String(temp, 0, temp.length);
				}
				
				if(header.getSvciLen() - header.getEtc() > 0) {
					WebtConnectionID cid = new WebtConnectionID();
					WebtInputStream win = new WebtInputStream(cid, in);
					value = win.readBuffer();
				}
				
				break;
		}
    }	

	/**
	 * Counts characters after trimming, so it can differ from the byte count serialize uses for
	 * the same key.
	 */
	public int getKeyLength()
	{
		if(key == null)
			return 0;
		else
			return key.trim().length();
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}

	public void setValue(WebtBuffer data)
	{
		value = data;
	}

	public WebtBuffer getValue()
	{
		return value;
	}

	public GQ2KeyList[] getKeyList()
	{
		return keyList;
	}

	public void setKeyList(GQ2KeyList[] keyList)
	{
		this.keyList = keyList;
	}

	public String getChildKey()
	{
		return childKey;
	}

	public void setChildKey(String childKey)
	{
		this.childKey = childKey;
	}
}
