/*
 * Holds one byte array as the body of a typed buffer and converts it to and from a stream. Setters
 * fill carrayData and length, and getters read them back as bytes or decoded text. serialize and
 * deserialize pick one of two layouts by header.isNewer(). The newer layout wraps the bytes in a
 * tagged body record that carries the type and subtype strings, followed by the header trailer.
 * The older layout writes the header followed directly by the raw bytes.
 */
package tmax.jtc.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtSystem;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.Utility;

public class TuxCarrayBuffer extends TuxBuffer {

	/**
	 * May be null, and may be longer than length because setString pads it to a multiple of four
	 * bytes.
	 */
	private byte[] carrayData = new byte[0];

	/**
	 * Count of meaningful bytes in carrayData; getString(String) decodes only this many, so
	 * padding is left out.
	 */
	private int length = 0;

	public TuxCarrayBuffer(String charsetName) {
		super(4);
		// Replaces the zero-length initializer with null, so getters return "" or null until data
		// is set.
		carrayData = null;
		setDefaultCharset(charsetName);
	}

	public TuxCarrayBuffer(TuxHeader hdr) {
		super(hdr);
		setDefaultCharset(WebtSystem.getDefaultCharset());
	}

	public void setString(String data, String charsetName) throws WebtBufferException {

		// Null or empty text clears the buffer instead of storing a zero-length array.
		if ((data == null) || data.equals("")) {
			carrayData = null;
			length = 0;
			return;
		}

		byte[] tmp = null;
		// A null or unsupported charset falls back to the platform default encoding.
		if (charsetName == null)
			tmp = data.getBytes();
		else
			try {
				tmp = data.getBytes(charsetName);
			} catch (UnsupportedEncodingException e) {
				tmp = data.getBytes();
			}

		// Pads the array with zero bytes up to the next multiple of four while length keeps the
		// real size: 5 encoded bytes give an 8-byte array with length 5, and 8 bytes are stored as
		// they are.
		int padlen = tmp.length % 4;
		if (padlen > 0) {
			carrayData = new byte[(tmp.length / 4 + 1) * 4];
			System.arraycopy(tmp, 0, carrayData, 0, tmp.length);
			length = tmp.length;
		} else {
			carrayData = tmp;
			length = tmp.length;
		}
	}

	public String getString(String charsetname) throws WebtBufferException {
		if (carrayData == null)
			return "";

		if (charsetname == null)
			return new String(carrayData, 0, length);

		try {
			return new String(carrayData, 0, length, charsetname);
		} catch (UnsupportedEncodingException e) {
			return new String(carrayData, 0, length);
		}
	}

	public void setBytes(byte[] data) throws WebtBufferException {
		setBytes(data, true);
	}

	public void setBytes(byte[] data, boolean copy) throws WebtBufferException {
		if (data == null) {
			carrayData = null;
			length = 0;
			return;
		}
		setBytes0(data, 0, data.length, copy);
	}

	/**
	 * Returns the internal array itself, padding included, so changes made by the caller alter the
	 * buffer.
	 */
	public byte[] getBytes() throws WebtBufferException {
		return carrayData;
	}

	public byte[] getBytes(boolean copy) throws WebtBufferException {
		byte[] ret = null;
		// With copy, the whole array including any padding is duplicated; a null array is returned
		// as null either way.
		if (copy && (carrayData != null)) {
			ret = new byte[carrayData.length];
			System.arraycopy(carrayData, 0, ret, 0, ret.length);
		} else
			ret = carrayData;

		return ret;
	}

	public byte[] getBytes(int off, int len) throws WebtBufferException {
		if (carrayData == null)
			return null;

		int dataLen = carrayData.length;

		// Bounds are checked against the array size, padding included, not against length; for an
		// 8-byte array, off 2 and len 6 pass while off 2 and len 7 throw.
		if ((off < dataLen) && (len <= dataLen) && (len <= dataLen - off)) {
			byte[] ret = new byte[len];
			System.arraycopy(carrayData, off, ret, 0, len);
			return ret;
		} else {
			throw new WebtBufferException(MessageUtil.getText("", 5001, String.valueOf(dataLen),
					String.valueOf(off), String.valueOf(len)));
		}
	}

	public String getString(int off, int len) throws WebtBufferException {
		if (carrayData == null)
			return "";

		int dataLen = carrayData.length;

		if ((off < dataLen) && (len <= dataLen) && (len <= dataLen - off)) {
			byte[] cpy = new byte[len];
			String output = null;
			if (carrayData != null)
				System.arraycopy(carrayData, off, cpy, 0, len);
			else
				cpy = carrayData;

			// Decodes with the buffer's charset field rather than a parameter, falling back to the
			// default encoding when it is null or unsupported.
			if (charset != null)
				try {
					output = new String(cpy, charset);
				} catch (UnsupportedEncodingException e) {
					output = new String(cpy);
				}
			else
				output = new String(cpy);

			return output;
		} else {
			throw new WebtBufferException(MessageUtil.getText("", 5001, String.valueOf(dataLen),
					String.valueOf(off), String.valueOf(len)));
		}
	}

	public int setBytes(int offset, byte[] data) throws WebtBufferException {
		if (data == null) {
			carrayData = null;
			length = 0;
			return 0;
		}

		int byteLen = data.length;

		// The offset must lie inside data; the bytes from offset to the end become the new body,
		// so 10 bytes at offset 3 store 7 bytes and return 7.
		if (offset >= byteLen)
			throw new WebtBufferException(MessageUtil.getText("", 5006, String.valueOf(byteLen), String
					.valueOf(offset)));

		int inputLen = byteLen - offset;

		carrayData = new byte[inputLen];
		System.arraycopy(data, offset, carrayData, 0, inputLen);
		length = carrayData.length;
		return carrayData.length;
	}

	/**
	 * Copies len bytes starting at off into a fresh array of exactly len bytes, so no padding is
	 * added here.
	 */
	private int setBytes0(byte[] value, int off, int len, boolean copy) throws WebtBufferException {

		if (value == null) {
			carrayData = null;
			length = 0;
			return 0;
		}

		// Rejects negative offsets or lengths and any range that runs past the end of value.
		if ((off < 0) || (len < 0) || (off + len > value.length))
			throw new WebtBufferException(MessageUtil.getText("", 5001, String.valueOf(off), String.valueOf(off),
					String.valueOf(length)));

		carrayData = new byte[len];
		System.arraycopy(value, off, carrayData, 0, len);
		length = carrayData.length;
		return carrayData.length;
	}

	public int setString(int offset, String data) throws WebtBufferException {

		if ((data == null) || data.equals("")) {
			carrayData = null;
			length = 0;
			return 0;
		}

		byte[] dataByte = null;
		// Encodes with the buffer's charset, then keeps the bytes from offset onward; the offset
		// counts encoded bytes, not characters.
		if (charset != null)
			try {
				dataByte = data.getBytes(charset);
			} catch (UnsupportedEncodingException e) {
				dataByte = data.getBytes();
			}
		else
			dataByte = data.getBytes();

		int byteLen = dataByte.length;

		if (offset >= byteLen)
			throw new WebtBufferException(MessageUtil.getText("", 5006, String.valueOf(byteLen), String
					.valueOf(offset)));

		int inputLen = byteLen - offset;

		carrayData = new byte[inputLen];
		System.arraycopy(dataByte, offset, carrayData, 0, inputLen);
		length = carrayData.length;
		return carrayData.length;
	}

	public void clear() {
		super.clear();
		carrayData = null;
	}

	public void serialize(DataOutputStream stream) throws IOException {
		if (header.isNewer()) {
			header.serialize(stream);
			// In the newer layout, 12 of the bytes written so far are left out of the recorded
			// header size.
			setSerializedHeaderSize(stream.size() - 12);

			// get type, subtype string
			String btype = header.getBufferTypeString();
			String bsubtype = header.getSubBufferTypeString();

			// calcuate accurate buffer type,subtype string padding size
			int paddedTypeLen = (btype == null ? 4 : (((btype.length() + 3) / 4) + 1) * 4);
			// Each type string gets a slot sized as its length rounded up to a multiple of four
			// plus four more bytes, or 4 when null: "CARRAY" gives 12 and a 4-character name gives
			// 8. The body length counts these slots, so they must equal what writeString emits.
			int paddedSubTypeLen = (bsubtype == null ? 4 : (((bsubtype.length() + 3) / 4) + 1) * 4);

			// write body TLV header
			stream.writeInt(0);
			// The leading zero int reads back as tag 0, the body case in deserialize. The body
			// length counts 12 bytes for the tag, length and marker ints, plus both string slots
			// and the full array with any padding; the padding bytes written after the data are
			// not counted.
			stream.writeInt(12 + paddedTypeLen + paddedSubTypeLen + (carrayData == null ? 0 : carrayData.length));

			// This marker is read and discarded by deserialize.
			stream.writeInt(0x1230);

			writeString(stream, header.getBufferTypeString());
			writeString(stream, header.getSubBufferTypeString());

			// write carray value
			stream.write(carrayData == null ? new byte[0] : carrayData);

			// write padding
			int padding = getPadding(carrayData == null ? 0 : carrayData.length);
			// Pads the body to a four-byte boundary; when setString already padded the array, the
			// count is 0.
			for (int i = 0; i < padding; i++)
				stream.writeByte(0);

			header.serializeTrailer(stream);
		} else {
			header.serialize(stream);
			setSerializedHeaderSize(stream.size());
			stream.write(carrayData == null ? new byte[0] : carrayData);
		}

	}

	public void deserialize(DataInputStream stream) throws IOException {

		if (header.isNewer()) {
			// Reads tagged records until the stream is empty; the tag is the upper 16 bits of each
			// leading int, 0 means body, and any other tag goes to the header's trailer reader.
			while (stream.available() > 0) {
				int tag = stream.readInt() >> 16;
				switch (tag) {
				// Body
				case 0:

					// read Tuxedo body tag
					int available = stream.available();
					int tuxBodyLen = stream.readInt();
					stream.readInt();

					header.setBufferTypeString(readString(stream));
					header.setSubBufferTypeString(readString(stream));

					// Data size is the body length, minus the bytes consumed since the tag (length
					// int, marker and both strings), minus 4 for the tag: a body length of 33 with
					// 24 bytes consumed gives 5 data bytes, followed by 3 padding bytes that are
					// skipped.
					length = tuxBodyLen - (available - stream.available()) - 4;
					// Rejects a negative length or one larger than the remaining input before any
					// array is allocated.
					if ((length < 0) || (length > stream.available()))
						throw new IOException("invalid carray body length: " + length);
					carrayData = new byte[length];
					stream.readFully(carrayData);
					int padding = getPadding(length);
					for (int i = 0; i < padding; i++)
						stream.readByte();
					break;

				default:
					header.deserializeTrailer(tag, stream);
					break;
				}
			}

			header.deserializeTrailer();

		} else {
			// In the old layout, everything left in the stream after the header is the body.
			carrayData = new byte[stream.available()];
			stream.readFully(carrayData);
			length = carrayData.length;
		}
	}

	/**
	 * Bytes needed to reach the next multiple of four: 5 gives 3, and 8 gives 0.
	 */
	private int getPadding(int length) {
		int padding = 4 - (length % 4);
		if (padding < 4)
			return padding;
		return 0;
	}

	private String getDump(int length) {
		if (carrayData == null)
			return "";

		// Dumps the first length bytes and appends "..." when the array is longer.
		return Utility.getDump(carrayData, length) + (carrayData.length > length ? "..." : "");
	}

	public String toString() {
		return "[Carray Type Buffer] length[" + getDataLength() + "]" + " data[" + getDump(16) + "]";
	}
}
