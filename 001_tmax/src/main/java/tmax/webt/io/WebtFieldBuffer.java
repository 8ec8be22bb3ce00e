package tmax.webt.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtFDLKeyTable;
import tmax.webt.WebtField;
import tmax.webt.WebtSystem;
import tmax.webt.util.MessageUtil;

/**
 * Default implementation of dynamic field buffers that complied with this product.
 * <br>
 *
 * A dynamic field buffer is a buffer that contains variable number of fields.
 * A service code de-multiplexes a field buffer by using field keys and field indexes.
 * <br>WebtFieldBuffer 메시지 구조<br>
 *
 *
 * @see WebtBuffer
 * @see WebtField
 *
<pre>
<code><pre>	
+------------------+---------------+--------------------------------
|    Magic (4)     |   몸체길이 (4)  |  몸체 Field List ...
|    ( 8888 )      |               |
+------------------+---------------+--------------------------------
</code>
</pre>
</pre>
 */
public class WebtFieldBuffer extends WebtBufferImpl {
    /**
     * Every serialized body begins with this value, and deserialize rejects any other.
     */
    private static final int FB_MAGIC           = 8888;
    /**
     * Set on a key in the stream to mark a removed field. readFields strips it before creating the
     * field.
     */
    private static final int removedFlag                    = 0x01000000;

    private transient WebtFDLKeyTable keyTable;
    /**
     * fields maps each key to its field for lookup, and order keeps insertion order for writing.
     * Both must change together.
     */
    private Hashtable fields;
    private Vector order;

    /**
     * Stays -1 until a body is serialized or read.
     */
    private int fblen = -1;
    /**
     * creates a <code>WebtFieldBuffer</code>
     *
     */
    public WebtFieldBuffer() {
        super(2);
        fields = new Hashtable();
        order = new Vector();
    }

    /**
     * creates a <code>WebtFieldBuffer</code> with the character set used to decode or encode a string type field.
     *
     * @param charset the character set
     */
    public WebtFieldBuffer(String charset) {
        super(2);
        fields = new Hashtable();
        order = new Vector();
        this.charset = charset;
    }

    /**
     * creates a <code>WebtFieldBuffer</code> with the header information.
     *
     * @param header the WebtHeader
     */
    public WebtFieldBuffer(WebtHeader header) {
        super(header);
        fields = new Hashtable();
        order = new Vector();
    }

    /**
     * creates a <code>WebtFieldBuffer</code> with the character set used to decode or encode a string type field
     * and with the maximum length.
     *
     * @param charset the character set
     * @param length the buffer length
     */
    public WebtFieldBuffer(String charset, int length) {
        super(2, length);
        fields = new Hashtable();
        order = new Vector();
        this.charset = charset;
    }
    
    public int getBufferLength() {
    	return fblen;
    }

    /**
     * sets the field key table that this buffer uses.
     *
     * @param keyTable the field key table
     */
    public void setFieldTable(WebtFDLKeyTable keyTable) {
        this.keyTable = keyTable;
    }

    /**
     * gets the field key table set on this buffer.
     *
     * @return the field key table set on this buffer, or null if none is set
     */
    public WebtFDLKeyTable getFieldTable() {
        return this.keyTable;
    }

    public WebtFDLKeyTable getCurrentFieldTable() {
        // Falls back to the system default table when none is set on this buffer.
        return (keyTable == null) ? WebtSystem.getDefaultFieldKeyTable() : keyTable;
    }

    /**
     * Throws when no table is available or the name has no key (a negative result).
     */
    private int getKeyFromString(String fldkey) throws WebtBufferException {
        WebtFDLKeyTable table = getCurrentFieldTable();

        if (table == null) {
            throw new WebtBufferException(MessageUtil.getText("", 5007));
        }

        int key = table.getKey(fldkey);
        if (key < 0) {
            throw new WebtBufferException(MessageUtil.getText("", 5008, fldkey));
        }
        
        return key;
    }

    public WebtField createField(String fldkey) throws WebtBufferException {
        int key = getKeyFromString(fldkey);
        return createField(key);
    }

    public WebtField createField(int fldkey) throws WebtBufferException {
        // An existing field for the key is returned instead of a duplicate, so order holds each
        // key once.
        WebtField field = getField(fldkey);
        
        if (field != null) return field;
        
        field = new WebtFieldImpl(fldkey, charset);
        fields.put(new Integer(fldkey), field);
        order.addElement(field);

        return field;
    }

    public WebtField getField(String fldkey) throws WebtBufferException {
        int key = getKeyFromString(fldkey);
        return getField(key);
    }

    public WebtField getField(int fldkey) throws WebtBufferException {
        return (WebtField) fields.get(new Integer(fldkey));
    }

    /**
     * gets all of the fields in an array of fields.
     * As each field in an array is associated with a field key, user need to call another method
     * in order to get the field like
     * <code>WebtFieldBuffer fb;
     * Vector fields = fb.getFields();
     * for (Enumeration e = fields.elements(); e.hasMoreElements();) {
     *     field = (WebtField) e.nextElement();
     *     // do something.
     * } </code>
     *<br>
     *
     */
    public Vector getFields() throws WebtBufferException {
        // Returns the live Vector. Changes made to it bypass the key map.
        return order;
    }

    public WebtField removeField(String fldkey) throws WebtBufferException {
        int key = getKeyFromString(fldkey);
        return removeField(key);
    }

    public WebtField removeField(int fldkey) throws WebtBufferException {
        // Removes the field from both the map and the order list.
        WebtField result = (WebtField) fields.remove(new Integer(fldkey));
        if (result != null) order.removeElement(result);
        return result;
    }

    public Vector getFieldKeyNames() throws WebtBufferException {
        // Names come from this buffer's table, or the default table when none is set. An unknown
        // key yields an empty string, so positions still match order.
        WebtFDLKeyTable table = getCurrentFieldTable();
        Vector result = new Vector();
        Enumeration enu = order.elements();
        WebtField field;
        String keyname;
        int key;

        while (enu.hasMoreElements()) {
            field = (WebtField) enu.nextElement();
            key = field.getFieldKey();
            if ((keyname=table.getKeyName(key)) != null)
                result.addElement(keyname);
            else result.addElement("");
        }

        return result;
    }

    /**
     * clears all of the fields in this buffer.
     *
     */
    public void clear() {
        super.clear();
        fields.clear();
    	order.clear();
    	fblen = -1;
    }

    public void serialize(DataOutputStream out) throws IOException {
        // The length is recomputed and stored in the header before the header is written.
        fblen  = getFblen();
        header.setSvciLen(fblen);
        header.serialize(out);
    	out.writeInt(FB_MAGIC);
    	out.writeInt(fblen);
        writeFields(out);
    }

    public void deserialize(DataInputStream in) throws IOException {
        // A zero or negative length means there is no body: nothing is read and fblen keeps its
        // value.
        if (header.getSvciLen() <= 0){
            return;
        }
    	int fbmagic = in.readInt();
    	if (fbmagic != FB_MAGIC) {
    		throw new IOException(MessageUtil.getText("", 5007, String.valueOf(fbmagic)));
        }
        fblen = in.readInt();
        readFields(in);
    }

    private void writeFields(DataOutputStream out) throws IOException {
        Enumeration enu = order.elements();//using vector

        while (enu.hasMoreElements()) {
            WebtField field = (WebtField) enu.nextElement();
            field.serialize(out);
        }
    }

    private void readFields(DataInputStream in) throws IOException {
        int remainlen = 0, skiplen = 0, readlen = 0;
        boolean isRemovedField;
    	// Header length beyond the body length. These bytes are skipped once the body is fully
    	// read.
    	skiplen = header.getSvciLen() - fblen;
        while (in.available() >= WebtFieldElementImpl.FLDKEY_SIZE){            
            // Body bytes left after the 8-byte magic and length. fblen 40 with 32 read gives 0.
            remainlen = fblen - readlen - 8;
            if (remainlen == 0)
                in.skip(skiplen); //남은 더미 필드 데이터를 버린다.
            else{
                int key = in.readInt();
                isRemovedField = false;
                // Strips the removed bit to get the real key, so 0x01000005 becomes 5.
                if((key & removedFlag) != 0) {
                    key -= removedFlag;
                    isRemovedField = true;
                }
                // A repeated key appends into the same field, because createField returns the
                // existing one.
                WebtField field = createField(key);
                field.setRemovedMode(isRemovedField);
                field.deserialize(in);
                // Advances by the padded size of the element just read, so remainlen can reach 0
                // exactly.
                readlen += ((WebtFieldElementImpl)field.getLast(isRemovedField)).getAlignedLength();
            }
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[Field Type Buffer] size = ");

        buf.append(fields.size()).append(" {");

        // Prints in hash order, not insertion order.
        Enumeration enu = fields.elements();
        WebtField field;
        while (enu.hasMoreElements()) {
            field = (WebtField) enu.nextElement();
            buf.append("\n").append(field.toString());
        }
        buf.append("}");

        return buf.toString();
    }

    public void bodySerialize(DataOutputStream out) throws IOException {
    	out.writeInt(FB_MAGIC);
    	out.writeInt(getFblen());
        writeFields(out);
    }
    
    public void bodyDeserialize(DataInputStream in) throws IOException {
        // Here the body length is the header length minus getEtc().
        if ((header.getSvciLen() - header.getEtc()) <= 0) return;
    	int fbmagic = in.readInt();
    	if (fbmagic != FB_MAGIC) {
    		throw new IOException(MessageUtil.getText("", 5007, String.valueOf(fbmagic)));
        }
        fblen = in.readInt();
        readFields(in);
    }
    
    //필드버퍼의 데이터 길이
    public int getFblen() throws IOException {
    	// Sums the field lengths plus 8 for magic and length, so an empty buffer gives 8.
    	int n = 0;
        Enumeration enu = fields.elements();
        while (enu.hasMoreElements()) {
            // Every stored field must be a WebtFieldImpl, or this cast fails.
            WebtFieldImpl field = (WebtFieldImpl) enu.nextElement();
            n += field.length();
        }
        // magic(4) + length(4)
        n  += 8 ;
        return n;
    }
}
