/*
 * Holds a set of keyed fields, each with its elements, and writes or reads them as a 16-bit or
 * 32-bit field buffer selected by fml32. Fields live in a TreeMap by numeric key, which sets
 * serialization order to ascending key, and in the order Vector, which keeps creation order for
 * listing and interleaving. String keys become numbers through the optional TuxFieldTable.
 * serialize sums field lengths and occurrence counts into a 24-byte field header before writing
 * every field, wrapped in a tagged body record in the newer layout; deserialize reverses this,
 * creating fields as their keys arrive.
 */
package tmax.jtc.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import tmax.jtc.util.TuxFieldTable;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.WebtFieldElement;
import tmax.webt.WebtSystem;
import tmax.webt.util.MessageUtil;

public class TuxFieldBuffer extends TuxBuffer {

	// 16bit fields
	public static final int FB_MAGIC16 = -9999;

	// 32bit fields
	public static final int FB_MAGIC32 = -10000;

	/**
	 * Because this is a TreeMap, writeFields and toString visit fields in ascending key order.
	 */
	private TreeMap fields; // fml key to field
	/**
	 * A flat list of field elements, filled and changed only through the element methods at the
	 * end of this class.
	 */
	private ArrayList elements;
	/**
	 * Fields in creation order; createField and removeField keep it in step with fields.
	 */
	private Vector order; // fml order

	/**
	 * Byte size of the field buffer from the last serialize: the sum of all field lengths plus the
	 * 24-byte header.
	 */
	private int fblen;

	private boolean fml32; // fml16, fml32
	private TuxFieldTable keyTable;

	public TuxFieldBuffer(TuxHeader hdr) {
		super(hdr);
		// Buffer type 6 selects 32-bit fields; any other type gives 16-bit fields.
		fml32 = (hdr.getBufferType() == 6);
		this.charset = WebtSystem.getDefaultCharset();
		fields = new TreeMap();
		elements = new ArrayList();
		order = new Vector();
	}

	public TuxFieldBuffer(TuxFieldTable table) {
		super(table.getVersion());
		fields = new TreeMap();
		elements = new ArrayList();
		order = new Vector();
		setFieldTable(table);

	}

	public TuxFieldBuffer(TuxFieldTable table, String charset) {
		super(table.getVersion());
		this.charset = charset;
		fields = new TreeMap();
		elements = new ArrayList();
		order = new Vector();
		setFieldTable(table);
	}

	public TuxFieldBuffer(boolean fml32) {
		// The buffer type follows the flag, 6 for 32-bit and 5 for 16-bit, matching the checks in
		// the other constructor and in setFieldTable.
		super(fml32 ? 6 : 5);
		this.fml32 = fml32;
		this.charset = WebtSystem.getDefaultCharset();
		fields = new TreeMap();
		elements = new ArrayList();
		order = new Vector();
	}

	public void setFieldTable(TuxFieldTable table) {
		this.keyTable = table;

		if (keyTable != null) {
			// The table's version sets both the header buffer type and the field width; a null
			// table leaves both unchanged.
			fml32 = (keyTable.getVersion() == 6);
			header.setBufferType(keyTable.getVersion());
		}
	}

	/**
	 * Fails when no table is set or when the table returns a negative id for an unknown name.
	 */
	private int getKeyFromString(String key) throws WebtBufferException {
		if (keyTable == null)
			throw new WebtBufferException(MessageUtil.getText("", 5007));

		int result = keyTable.getFieldId(key);
		if (result < 0)
			throw new WebtBufferException(MessageUtil.getText("", 5008, key));

		return result;
	}

	/**
	 * 
	 * @param key
	 * @return WebtField
	 * @throws WebtBufferException
	 */
	public WebtField createField(String key) throws WebtBufferException {
		return createField(getKeyFromString(key));
	}

	/**
	 * 
	 * @param key
	 * @return WebtField
	 * @throws WebtBufferException
	 */
	public WebtField createField(int key) throws WebtBufferException {
		// Creating a key that already exists returns the stored field, so a repeated key never
		// makes a second field.
		WebtField field = getField(key);
		if (field != null)
			return field;

		if (fml32)
			field = new TuxFieldImpl(this, key, charset);
		else
			field = new TuxFieldImpl16(this, key, charset);

		fields.put(new Integer(key), field);
		order.addElement(field);

		return field;
	}

	/**
	 * 
	 * @param key:
	 *            the field key
	 * @return the field, null if the field is missing
	 * @throws WebtBufferException
	 */
	public WebtField getField(String key) throws WebtBufferException {
		return getField(getKeyFromString(key));
	}

	/**
	 * 
	 * @param key:
	 *            the field key
	 * @return the field, null if the field is missing
	 * @throws WebtBufferException
	 */
	public WebtField getField(int key) throws WebtBufferException {
		return (WebtField) fields.get(new Integer(key));
	}

	/**
	 * 
	 * @return a Vector of the fields of this buffer in insertion order
	 * @throws WebtBufferException
	 */
	public Vector getFields() throws WebtBufferException {
		// Returns the internal order Vector itself, so changes made by the caller change the
		// buffer's field list.
		return order;
	}

	/**
	 * 
	 * @param key:
	 *            the field key
	 * @return The field removed from the buffer
	 * @throws WebtBufferException
	 */
	public WebtField removeField(String key) throws WebtBufferException {
		return removeField(getKeyFromString(key));
	}

	/**
	 * 
	 * @param key:
	 *            the field key
	 * @return The field removed from the buffer
	 * @throws WebtBufferException
	 */
	public WebtField removeField(int key) throws WebtBufferException {
		WebtField result = (WebtField) fields.remove(new Integer(key));
		if (result != null) {
			// Empties the removed field, then drops it from the creation-order list as well.
			result.removeAll();
			order.removeElement(result);
		}

		return result;
	}

	/**
	 * 
	 * @return a Vector of the key names of this buffer's fields, null if
	 *         there is no field table
	 * @throws WebtBufferException
	 */
	public Vector getFieldKeyNames() throws WebtBufferException {
		if (keyTable == null)
			return null;

		Vector result = new Vector();
		String str;
		Enumeration e = order.elements();
		while (e.hasMoreElements()) {
			WebtField field = (WebtField) e.nextElement();
			int key = field.getFieldKey();
			// Keys the table does not know become empty strings, so the result stays index-aligned
			// with getFields().
			str = keyTable.getFieldName(key);
			if (str != null)
				result.addElement(str);
			else
				result.addElement("");
		}

		return result;
	}

	public String getFieldName(int fieldKey) {
		return this.keyTable.getFieldName(fieldKey);
	}

	public TuxFieldTable getFieldTable() {
		return keyTable;
	}

	public void clear() {
		super.clear();
		fields.clear();
		order.clear();
		elements.clear();
		fblen = 0;
	}

	public void serialize(DataOutputStream stream) throws IOException {

		// fblen is accumulated in the loop below, so it is reset to zero on every call.
		fblen = 0;
		header.serialize(stream);

		if (header.isNewer()) {
			setSerializedHeaderSize(stream.size() - 12);

			// get type, subtype string
			String btype = header.getBufferTypeString();
			String bsubtype = header.getSubBufferTypeString();

			int fldnum = 0;

			// calcuate accurate buffer type,subtype string padding size
			int paddedTypeLen = (btype == null ? 4 : (((btype.length() + 3) / 4) + 1) * 4);
			// Each type string gets a slot sized as its length rounded up to a multiple of four
			// plus four more bytes, or 4 when null: "FML32" gives 12.
			int paddedSubTypeLen = (bsubtype == null ? 4 : (((bsubtype.length() + 3) / 4) + 1) * 4);

			Iterator e = fields.values().iterator();
			while (e.hasNext()) {
				TuxFieldImpl field = (TuxFieldImpl) e.next();
				fblen += field.length();
				// Counts element occurrences, not fields, so one field with three elements adds 3
				// to fldnum.
				fldnum += field.getCount();
			}
			fblen += 24; // includes the 24-byte field buffer header

			// write body TLV header
			stream.writeInt(0);
			// The body length covers 12 bytes for the tag, length and marker ints, plus the string
			// slots and the field buffer. For example, fields of 8 and 12 bytes give fblen 44, and
			// with "FML32" and a null subtype the body length is 44 + 12 + 12 + 4 = 72.
			stream.writeInt(fblen + 12 + paddedTypeLen + paddedSubTypeLen);

			stream.writeInt(0x1230);

			writeString(stream, header.getBufferTypeString());
			writeString(stream, header.getSubBufferTypeString());
			// write Fields
			stream.writeInt(fml32 ? FB_MAGIC32 : FB_MAGIC16);
			// Six ints make up the 24 bytes added to fblen: the magic, the total size, a maximum
			// of Integer.MAX_VALUE or 65535 by width, the occurrence count, and the constants 0
			// and 16.
			stream.writeInt(fblen);
			stream.writeInt((fml32 ? Integer.MAX_VALUE : 65535));
			stream.writeInt(fldnum);
			stream.writeInt(0);
			stream.writeInt(16);

			writeFields(stream);

			header.serializeTrailer(stream);
		} else {
			// The old layout writes the same field header and fields directly after the header,
			// with no tagged body and no trailer.
			setSerializedHeaderSize(stream.size());
			int fldnum = 0;
			Iterator e = fields.values().iterator();
			while (e.hasNext()) {
				TuxFieldImpl field = (TuxFieldImpl) e.next();
				fblen += field.length();
				fldnum += field.getCount();
			}
			fblen += 24; // includes the 24-byte field buffer header

			stream.writeInt(fml32 ? FB_MAGIC32 : FB_MAGIC16);
			stream.writeInt(fblen);
			stream.writeInt((fml32 ? Integer.MAX_VALUE : 65535));
			stream.writeInt(fldnum);
			stream.writeInt(0);
			stream.writeInt(16);
			writeFields(stream);
		}

	}

	public void deserialize(DataInputStream stream) throws IOException {
		if (header.isNewer()) {
			while (stream.available() > 0) {
				int tag = stream.readInt() >> 16;
				switch (tag) {
				// Body
				case 0:
					// read Tuxedo body tag
					stream.readInt();
					// Discards the body length and the marker; the body is parsed field by field
					// rather than by its length.
					stream.readInt();

					header.setBufferTypeString(readString(stream));
					header.setSubBufferTypeString(readString(stream));

					// Of the six field-header ints, only the occurrence count is used.
					stream.readInt();
					stream.readInt();
					stream.readInt();
					int fldnum = stream.readInt();
					stream.readInt();
					stream.readInt();

					// Each occurrence starts with its key; createField returns the existing field
					// for a key already seen, so later occurrences go to that same field.
					for (; fldnum > 0; fldnum--) {
						int key = stream.readInt();
						WebtField field = this.createField(key);
						field.deserialize(stream);
					}

					break;

				default:
					header.deserializeTrailer(tag, stream);
					break;
				}
			}

			header.deserializeTrailer();

		} else {
			stream.readInt();
			stream.readInt();
			stream.readInt();
			int fldnum = stream.readInt();
			stream.readInt();
			stream.readInt();

			for (; fldnum > 0; fldnum--) {
				int key = stream.readInt();
				WebtField field = this.createField(key);
				field.deserialize(stream);
			}
		}
	}

	private void writeFields(DataOutputStream stream) throws IOException {
		WebtField field;

		Iterator fieldList = fields.values().iterator();
		while (fieldList.hasNext()) {
			field = (WebtField) fieldList.next();
			field.serialize(stream);
		}
	}

	public String toString() {
		StringBuffer l_buf = new StringBuffer();
		l_buf.append("[Field Type Buffer] size = ");
		l_buf.append(fields.size()).append(" {");

		TuxFieldImpl field;
		Iterator fieldList = fields.values().iterator();
		while (fieldList.hasNext()) {
			field = (TuxFieldImpl) fieldList.next();
			l_buf.append("\n").append(field.toString());
		}

		l_buf.append("}");

		return l_buf.toString();
	}

	public void addFieldElement(WebtFieldElement fe) {
		elements.add(fe);
	}

	public int getIndexOfElements(WebtFieldElement target) {
		return elements.indexOf(target);
	}

	public void replaceElements(WebtFieldElement e, int eIndex) {
		elements.set(eIndex, e);
	}

	public void removeElements(WebtFieldElement e) {
		elements.remove(e);
	}

	public void insertElements(WebtFieldElement e, int targetIndex) {
		elements.add(targetIndex, e);
	}

	public Iterator getAllElementsIterator() {
		return elements.iterator();
	}

	/**
	 * Interleaves elements by index across fields in creation order and passes over fields that
	 * have run out: fields holding a0, a1, a2 and b0 yield a0, b0, a1, a2.
	 */
	public Iterator getAllElementsIterator2() {

		Iterator iter = order.iterator();
		int maxSize = 0;
		ArrayList elements2 = new ArrayList();

		// 최대 길이 추출
		while (iter.hasNext()) {
			WebtField field = (WebtField) iter.next();
			int size = field.size();
			if (size > maxSize)
				maxSize = size;
		}

		// interleave the elements of all fields by index
		for (int i = 0; i < maxSize; i++) {
			for (int j = 0; j < order.size(); j++) {
				WebtField f = (WebtField) order.get(j);

				if (f.size() > i) {
					WebtFieldElement fe = f.get(i);
					elements2.add(fe);
				}

			}
		}
		return elements2.iterator();
	}

}
