package tmax.jtc.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;

import tmax.jtc.util.TuxFieldTable;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.WebtFieldElement;
import tmax.webt.io.WebtFieldElementImpl;
import tmax.webt.util.MessageUtil;

/**
 * Field of one FML32 key whose elements are kept twice, in fieldElements and in the shared
 * TuxFieldBuffer; every change here updates both so their order stays the same.
 */
public class TuxFieldImpl extends WebtField
{
    /**
     * Type bits sit in bits 25 to 31 of a 32-bit key; the rest of the key is not used to pick the
     * type.
     */
    private static final int TUX_FB_CHAR32 = 0x04000000;
    private static final int TUX_FB_SHORT32 = 0x00000000;
    private static final int TUX_FB_LONG32 = 0x02000000;
    private static final int TUX_FB_FLOAT32 = 0x06000000;
    private static final int TUX_FB_DOUBLE32 = 0x08000000;
    private static final int TUX_FB_STRING32 = 0x0a000000;
    private static final int TUX_FB_CARRAY32 = 0x0c000000;

    private TuxFieldBuffer buffer;

    /**
     * resolveTuxFieldType is overridable and runs here, so a subclass picks the type before its
     * own constructor body runs; the 16-bit constants are compile-time values, so they are already
     * usable at that point.
     */
    public TuxFieldImpl(TuxFieldBuffer buffer, int fieldKey, String charset)
        throws WebtBufferException
    {
        this.buffer = buffer;
        this.fieldKey = fieldKey;
        this.charset = charset;
        // Also sets numericType, which picks the element class for every add, insert and replace.
        fieldType = resolveTuxFieldType(fieldKey);
    }

    /**
     * Tells the 32-bit key layout from the 16-bit one; TuxFieldImpl16 returns false.
     */
    boolean isFML32()
    {
        return true;
    }

    // maps the type bits of the field key to the field type code
    // (1 char, 2 short, 4 long, 5 float, 6 double, 7 string, 8 carray)
    protected int resolveTuxFieldType(int key)
    {
        // Example: key 0x0a000064 masks to 0x0a000000, giving type 7 (string).
        int type = key & 0xFE000000;
        switch (type) {
        case TUX_FB_SHORT32:
            numericType = true;
            return 2;
        case TUX_FB_CHAR32:
            numericType = true;
            return 1;
        case TUX_FB_LONG32:
            numericType = true;
            return 4;
        case TUX_FB_FLOAT32:
            numericType = true;
            return 5;
        case TUX_FB_DOUBLE32:
            numericType = true;
            return 6;
        case TUX_FB_STRING32:
            numericType = false;
            return 7;
        case TUX_FB_CARRAY32:
            numericType = false;
            return 8;
        // Unknown type bits fail construction with message 5012 carrying the masked value.
        default:
            throw new WebtBufferException(
                MessageUtil.getText("", 5012, String.valueOf(type)));
        }

    }

    /**
     * Sum of the aligned lengths of all elements; 0 when the field is empty.
     */
    public int length()
    {
        if (fieldElements.size() <= 0)
            return 0;

        int len = 0;
        Enumeration ordered = fieldElements.elements();
        while (ordered.hasMoreElements()) {
            WebtFieldElementImpl e = (WebtFieldElementImpl)ordered.nextElement();
            // Null entries add nothing to the length.
            if (e != null) {
                len += e.getAlignedLength();
            }
        }

        return len;
    }

    public int getCount() {
        return fieldElements.size();
    }

    //-------------------------------------------------------
    //    a d d
    //-------------------------------------------------------
    /**
     * the specifed user defined WebtFieldElement object is added to the end
     * this field table.
     * 
     * @param e       field element
     * @throws        WebtBufferException
     */
    public void add(WebtFieldElement e) throws WebtBufferException {
        // A null element is ignored; a non-null one is added without checking it matches the field
        // type.
        if(e != null)
            addElement(e);
    }

    /**
     * the specified value is added to the end of this field table.
     * 
     * @param value       field value ;
     * @throws            WebtBufferException
     */
    public void add(String value) throws WebtBufferException
    {
        // Numeric fields turn the text into a number element; other fields store it as bytes in
        // the field's charset.
        if (numericType)
            addElement(new TuxNumberFieldElement(this, value));
        else
            addElement(new TuxByteFieldElement(this, value, charset));
    }

    /**
     * The charset argument only matters for string and carray fields.
     */
    public void add(String value, String charset) throws WebtBufferException
    {
        if (numericType)
            addElement(new TuxNumberFieldElement(this, value));
        else
            addElement(new TuxByteFieldElement(this, value, charset));
    }

    /**
     * Appends to both lists, so the buffer sees elements in the same order they were added.
     */
    private void addElement(WebtFieldElement fe)
    {
        fieldElements.addElement(fe);
        buffer.addFieldElement(fe);
    }

    /**
     * the specified value is added to the end of this field table.
     * 
     * @param value       field value
     * @throws            WebtBufferException
     */
    public void add (byte value) throws WebtBufferException
    {
        if (numericType)
            addElement(new TuxNumberFieldElement(this, value));
        else
            addElement(new TuxByteFieldElement(this, value));
    }

    /**
     * the specified value is added to the end of this field table.
     * 
     * @param value       field value
     * @throws            WebtBufferException
     */
    public void add (byte[] value, int off, int len) throws WebtBufferException
    {
        // A null array adds nothing.
        if (value == null)
            return;

        // A negative or too-large len falls back to the whole array, for example len -1 on a
        // 10-byte array gives 10; off is not adjusted.
        if (len < 0 || len > value.length)
            len = value.length;

        if (numericType)
            addElement(new TuxNumberFieldElement(this, value, off, len, charset));
        else
            addElement(new TuxByteFieldElement(this, value, off, len, true));
    }

    /**
     * the specified value is added to the end of this field table.
     * 
     * @param value       field value
     * @throws            WebtBufferException
     */
    public void add (short value) throws WebtBufferException
    {
        if (numericType)
            addElement(new TuxNumberFieldElement(this, value));
        else
            addElement(new TuxByteFieldElement(this, value));
    }

    /**
     * the specified value is added to the end of this field table.
     * 
     * @param value       field value
     * @throws            WebtBufferException
     */
    public void add (int value) throws WebtBufferException
    {
        if (numericType)
            addElement(new TuxNumberFieldElement(this, value));
        else
            addElement(new TuxByteFieldElement(this, value));
    }

    /**
     * the specified value is added to the end of this field table.
     * 
     * @param value       field value
     * @throws            WebtBufferException
     */
    public void add (long value) throws WebtBufferException
    {
        if (numericType)
            addElement(new TuxNumberFieldElement(this, value));
        else
            addElement(new TuxByteFieldElement(this, value));
    }

    /**
     * the specified value is added to the end of this field table.
     * 
     * @param value       field value
     * @throws            WebtBufferException
     */
    public void add (float value) throws WebtBufferException
    {
        if (numericType)
            addElement(new TuxNumberFieldElement(this, value));
        else
            addElement(new TuxByteFieldElement(this, value));
    }

    /**
     * the specified value is added to the end of this field table.
     * 
     * @param value       field value
     * @throws            WebtBufferException
     */
    public void add (double value) throws WebtBufferException
    {
        if (numericType)
            addElement(new TuxNumberFieldElement(this, value));
        else
            addElement(new TuxByteFieldElement(this, value));
    }


    //-------------------------------------------------------
    //    i n s e r t
    //-------------------------------------------------------
    /**
     * the specified value is inserted at position index of this field table.
     * 
     * @param value      field value
     * @param index      index position 
     * @throws           WebtBufferException
     */
    public void insert(String value, int index) throws WebtBufferException {
        insert(value, charset, index);
    }

    public void insert(String value, String charset, int index) throws WebtBufferException
    {
        // Only negative indexes fail here; insert0 pads when the index is past the end.
        checkIndex(index);
        WebtFieldElement e = getFieldElement(value, charset);
        insert0(e, index);
    }

    /**
     * the specified value is inserted at position index of this field table.
     * 
     * @param value      field value
     * @param index      index position 
     * @throws           WebtBufferException
     */
    public void insert(byte value, int index) throws WebtBufferException {

        checkIndex(index);
        WebtFieldElement e = getFieldElement(value);
        insert0(e, index);
    }

    /**
     * the specified value is inserted at position index of this field table.
     * 
     * @param value      field value
     * @param index      index position 
     * @throws           WebtBufferException
     */
    public void insert(byte[] value, int off, int len, int index) throws WebtBufferException
    {
        checkIndex(index);
        WebtFieldElement e = getFieldElement(value, off, len);
        insert0(e, index);
    }

    /**
     * the specified value is inserted at position index of this field table.
     * 
     * @param value      field value
     * @param index      index position 
     * @throws           WebtBufferException
     */
    public void insert(short value, int index) throws WebtBufferException
    {
        checkIndex(index);
        WebtFieldElement e = getFieldElement(value);
        insert0(e, index);
    }
    /**
     * the specified value is inserted at position index of this field table.
     * 
     * @param value      field value
     * @param index      index position 
     * @throws           WebtBufferException
     */
    public void insert(int value, int index) throws WebtBufferException
    {
        checkIndex(index);
        WebtFieldElement e = getFieldElement(value);
        insert0(e, index);
    }
    /**
     * the specified value is inserted at position index of this field table.
     * 
     * @param value      field value
     * @param index      index position 
     * @throws           WebtBufferException
     */
    public void insert(long value, int index) throws WebtBufferException
    {
        checkIndex(index);
        WebtFieldElement e = getFieldElement(value);
        insert0(e, index);
    }
    /**
     * the specified value is inserted at position index of this field table.
     * 
     * @param value      field value
     * @param index      index position 
     * @throws           WebtBufferException
     */
    public void insert(float value, int index) throws WebtBufferException
    {
        checkIndex(index);
        WebtFieldElement e = getFieldElement(value);
        insert0(e, index);
    }
    /**
     * the specified value is inserted at position index of this field table.
     * 
     * @param value      field value
     * @param index      index position 
     * @throws           WebtBufferException
     */
    public void insert(double value, int index) throws WebtBufferException
    {
        checkIndex(index);
        WebtFieldElement e = getFieldElement(value);
        insert0(e, index);
    }

    

    //-------------------------------------------------------
    //    r e p l a c e
    //-------------------------------------------------------
    /**
     * the specified value is replaced at position index of this field table.
     * 
     * @param value      field value
     * @param index      index position 
     * @throws           WebtBufferException
     */
    public void replace(String value, int index) throws WebtBufferException {
        replace(value, charset, index);
    }

    public void replace(String value, String charset, int index) throws WebtBufferException
    {
        checkIndex(index);
        WebtFieldElement e = getFieldElement(value, charset);
        replace0(e, index);
    }

    /**
     * the specified value is replaced at position index of this field table.
     * 
     * @param value      field value
     * @param index      index position
     * @throws           WebtBufferException
     */
    public void replace(byte value, int index) throws WebtBufferException
    {
        checkIndex(index);
        WebtFieldElement e = getFieldElement(value);
        replace0(e, index);
    }

    /**
     * the specified value is replaced at position index of this field table.
     * 
     * @param value      field value
     * @param index      index position
     * @throws           WebtBufferException
     */
    public void replace(byte[] value, int off, int len, int index) throws WebtBufferException
    {
        checkIndex(index);
        WebtFieldElement e = getFieldElement(value, off, len);
        replace0(e, index);
    }
    /**
     * the specified value is replaced at position index of this field table.
     * 
     * @param value      field value
     * @param index      index position
     * @throws           WebtBufferException
     */
    public void replace(short value, int index) throws WebtBufferException
    {
        checkIndex(index);
        WebtFieldElement e = getFieldElement(value);
        replace0(e, index);
    }
    /**
     * the specified value is replaced at position index of this field table.
     * 
     * @param value      field value
     * @param index      index position
     * @throws           WebtBufferException
     */
    public void replace(int value, int index) throws WebtBufferException
    {
        checkIndex(index);
        WebtFieldElement e = getFieldElement(value);
        replace0(e, index);
    }
    /**
     * the specified value is replaced at position index of this field table.
     * 
     * @param value      field value
     * @param index      index position
     * @throws           WebtBufferException
     */
    public void replace(long value, int index) throws WebtBufferException
    {
        checkIndex(index);
        WebtFieldElement e = getFieldElement(value);
        replace0(e, index);
    }
    /**
     * the specified value is replaced at position index of this field table.
     * 
     * @param value      field value
     * @param index      index position
     * @throws           WebtBufferException
     */
    public void replace(float value, int index) throws WebtBufferException
    {
        checkIndex(index);
        WebtFieldElement e = getFieldElement(value);
        replace0(e, index);
    }
    /**
     * the specified value is replaced at position index of this field table.
     * 
     * @param value      field value
     * @param index      index position
     * @throws           WebtBufferException
     */
    public void replace(double value, int index) throws WebtBufferException
    {
        checkIndex(index);
        WebtFieldElement e = getFieldElement(value);
        replace0(e, index);
    }


    /**
     * Inserts at index, padding with zero elements when index is past the end. Other fields'
     * elements in the buffer keep their places.
     */
    private void insert0(WebtFieldElement e, int index)
    {
        synchronized (fieldElements) {

            int size = fieldElements.size();
            int diff = index - size;

            int i;
            // Example: size 2, index 4 appends two zero elements so e lands at position 4.
            for (i = 0; i < diff; i++) {
                if (numericType)
                    addElement(new TuxNumberFieldElement(this, 0L));
                else
                    addElement(new TuxByteFieldElement(this, (byte)0x00));
            }

            // After padding, index is at most size, which insertElementAt accepts.
            fieldElements.insertElementAt(e, index);

            // shift the following elements one place back in the buffer as well
            WebtFieldElement previous = e;
            // Example: [a,b,c] with e inserted at 1: e takes b's buffer slot, b takes c's slot,
            // and c is appended at the end.
            for (i = index + 1; i < fieldElements.size(); i++) {
                WebtFieldElement fe = (WebtFieldElement)fieldElements.get(i);
                int targetIndex = buffer.getIndexOfElements(fe);
                buffer.removeElements(fe);
                buffer.insertElements(previous, targetIndex);
                previous = fe;
            }
            // The last displaced element, or e itself when nothing follows it, goes to the end of
            // the buffer.
            buffer.addFieldElement(previous);
        }
    }

    /**
     * Replaces in place. The new element takes the old one's buffer slot, so the buffer order is
     * unchanged.
     */
    private void replace0(WebtFieldElement e, int index)
    {
        synchronized (fieldElements) {

            int size = fieldElements.size();
            int diff = index - size;

            WebtFieldElement souce;
            // Pads diff+1 times so index exists. Example: size 2, index 4 adds three zero
            // elements, giving size 5. Nothing is added when index < size.
            for (int i = 0; i <= diff; i++) {
                if (numericType)
                    addElement(new TuxNumberFieldElement(this, 0L));
                else
                    addElement(new TuxByteFieldElement(this, (byte)0x00));
            }

            souce = (WebtFieldElement)fieldElements.get(index);
            // Read the buffer slot before the local list forgets the old element.
            int eIndex = buffer.getIndexOfElements(souce);
            fieldElements.setElementAt(e, index);
            buffer.replaceElements(e, eIndex);
        }
    }

    //-------------------------------------------------------
    //    r e m o v e
    //-------------------------------------------------------

    /**
     * all of this field table's elements are removed explicitly;
     * 
     * @throws      WebtBufferException
     */
    public void removeAll() throws WebtBufferException {

        // remove raw elements from the field buffer too
        Iterator it = fieldElements.iterator();
        while (it.hasNext()) {
            WebtFieldElement e = (WebtFieldElement)it.next();
            buffer.removeElements(e);
        }

        // The local list is cleared only after each element has left the buffer.
        fieldElements.removeAllElements();
    }

    /**
     * a field element is removed at position index of this field table.
     * 
     * @param index     index position
     * @throws          WebtBufferException
     * @return WebtFieldElement     field element
     */
    public WebtFieldElement remove (int index) throws WebtBufferException
    {
        // An index past the end throws from elementAt before the buffer is touched, so a failed
        // remove changes nothing.
        checkIndex(index);
        try {
            WebtFieldElement element = (WebtFieldElement)fieldElements.elementAt(index);
            buffer.removeElements(element);
            fieldElements.removeElementAt(index);
            return element;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new WebtBufferException(MessageUtil.getText("", 5011, String.valueOf(index)));
        }
    }

    /**
     * a field element is removed at position index of this field table,
     * the same as remove(int).
     * 
     * @param index     index position
     * @throws          WebtBufferException
     * @return WebtFieldElement     field element
     */
    public WebtFieldElement removeFlag(int index) throws WebtBufferException
    {
        return remove(index);
    }

    

    //-------------------------------------------------------------
    //    g e t
    //-------------------------------------------------------------
    /**
     * get the specified WebtFieldElement associated to the given index
     * from the field table.
     * 
     * @param index index position
     * @return      field element
     * @throws      WebtBufferException if the index < 0.
     */
    public WebtFieldElement get(int index) throws WebtBufferException
    {
        // An index past the end becomes WebtBufferException 5011, the same message as a negative
        // one.
        checkIndex(index);
        try {
            return (WebtFieldElement)fieldElements.elementAt(index);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new WebtBufferException(MessageUtil.getText("", 5011, String.valueOf(index)));
        }
    }

    private WebtFieldElement getFieldElement(byte value)
    {
        if (numericType)
            return new TuxNumberFieldElement(this, value);
        return new TuxByteFieldElement(this, value);
    }
    private WebtFieldElement getFieldElement(short value)
    {
        if (numericType)
            return new TuxNumberFieldElement(this, value);
        return new TuxByteFieldElement(this, value);
    }
    private WebtFieldElement getFieldElement(int value)
    {
        if (numericType)
            return new TuxNumberFieldElement(this, value);
        return new TuxByteFieldElement(this, value);
    }
    private WebtFieldElement getFieldElement(long value)
    {
        if (numericType)
            return new TuxNumberFieldElement(this, value);
        return new TuxByteFieldElement(this, value);
    }
    private WebtFieldElement getFieldElement(float value)
    {
        if (numericType)
            return new TuxNumberFieldElement(this, value);
        return new TuxByteFieldElement(this, value);
    }
    private WebtFieldElement getFieldElement(double value)
    {
        if (numericType)
            return new TuxNumberFieldElement(this, value);
        return new TuxByteFieldElement(this, value);
    }

    private WebtFieldElement getFieldElement(String value, String charset)
    {
        if (numericType)
            return new TuxNumberFieldElement(this, value);
        return new TuxByteFieldElement(this, value, charset);
    }

    /**
     * Numeric fields decode the bytes with the field's charset; byte fields copy them.
     */
    private WebtFieldElement getFieldElement(byte[] value, int off, int len)
    {
        if (numericType)
            return new TuxNumberFieldElement(this, value, off, len, charset);
        return new TuxByteFieldElement(this, value, off, len, true);
    }


    /**
     * Rejects only negative indexes; callers handle indexes past the end themselves.
     */
    private void checkIndex(int index)
    {
        if (index < 0)
            throw new WebtBufferException(MessageUtil.getText("", 5011, String.valueOf(index)));
    }

    //------------------------------------------------------------
    //    D a t a   S t r e a m
    //------------------------------------------------------------

    /**
     * This field table is written to the specified output stream;
     * 
     * @param out       the data output stream
     * @throws          IOException
     */
    public void serialize(DataOutputStream out) throws IOException {

        Enumeration fields = fieldElements.elements();
        // Writes the key before every value, once per element. Elements are cast by field type, so
        // a field must hold only the matching element class.
        switch (fieldType) {
        // Float: 4-byte key then 4-byte IEEE float.
        case 5:
            while (fields.hasMoreElements()) {
                TuxNumberFieldElement e = (TuxNumberFieldElement)fields.nextElement();
                out.writeInt(fieldKey);
                out.writeFloat(e.getAsNumber().floatValue());
            }
            break;
        // Double: 4-byte key then 8-byte IEEE double.
        case 6:
            while (fields.hasMoreElements()) {
                TuxNumberFieldElement e = (TuxNumberFieldElement)fields.nextElement();
                out.writeInt(fieldKey);
                out.writeDouble(e.getAsNumber().doubleValue());
            }
            break;
        case 7:
        case 8:
            // TuxByteFieldElement have own keys and SHOULD serialize itself
            while (fields.hasMoreElements()) {
                TuxByteFieldElement e = (TuxByteFieldElement)fields.nextElement();
                e.serialize(out);
            }
            break;
        // Char, short and long are all widened to a 4-byte int, which deserialize reads back and
        // narrows.
        default:
            while (fields.hasMoreElements()) {
                TuxNumberFieldElement e = (TuxNumberFieldElement)fields.nextElement();
                out.writeInt(fieldKey);
                out.writeInt(e.getAsNumber().intValue());
            }
            break;
        }
    }

    /**
     * This field table is created and all of the data is loaded from the specified input stream.
     * 
     * @param in        the data input stream
     * @throws          IOException
     */
    public void deserialize(DataInputStream in) throws IOException {

        // Reads one element per call and appends it to this field and to the buffer.
        WebtFieldElementImpl fe = null;

        switch (fieldType) {
        case 1:
            // Char and short arrive as 4-byte ints and are narrowed by the cast, so 0x00000141
            // becomes byte 0x41.
            byte byteValue = (byte)in.readInt();
            fe = new TuxNumberFieldElement(this, byteValue);
            break;
        case 2:
            short shortValue = (short)in.readInt();
            fe = new TuxNumberFieldElement(this, shortValue);
            break;
        // resolveTuxFieldType never returns 3, but it is read the same as long.
        case 3:
        case 4:
            int intValue = in.readInt();
            fe = new TuxNumberFieldElement(this, intValue);
            break;
        case 5:
            float floatValue = in.readFloat();
            fe = new TuxNumberFieldElement(this, floatValue);
            break;
        case 6:
            double doubleValue = in.readDouble();
            fe = new TuxNumberFieldElement(this, doubleValue);
            break;
        case 7:
            // Strings and carrays carry their own key word, which is read and dropped, then a
            // length word.
            in.readInt(); // key
            int realDataLength = in.readInt(); // realDataLength
                byte[] stringValue = readAlignedData(in, realDataLength);
                // The last counted byte, the string terminator, is left out. Length 6 keeps 5
                // bytes while 8 bytes are read.
                fe = new TuxByteFieldElement(this, stringValue, 0, realDataLength-1, false);
                break;
        case 8:
            in.readInt(); // key
            realDataLength = in.readInt(); // realDataLength
                byte[] carrayValue = readAlignedData(in, realDataLength);
                // Carray keeps every counted byte; the padding bytes past the length are ignored.
                fe = new TuxByteFieldElement(this, carrayValue, 0, realDataLength, false);
                break;
            default:
        }

        // An unknown type adds nothing and consumes no input.
        if (fe != null) {
            fieldElements.addElement(fe);
            buffer.addFieldElement(fe);
        }

    }

    // reads the data padded to a multiple of 4 bytes; the array grows with the bytes received
    private static byte[] readAlignedData(DataInputStream in, int realDataLength) throws IOException
    {
        // A negative length is rejected before any allocation.
        if (realDataLength < 0)
            throw new IOException("invalid field data length: " + realDataLength);
        // Round up to a multiple of 4 in long so a length near Integer.MAX_VALUE cannot wrap.
        // Example: 5 gives 8, 8 stays 8, 0 gives 0.
        long aligned = ((long)realDataLength + 3L) & ~3L;
        if (aligned > Integer.MAX_VALUE)
            throw new IOException("invalid field data length: " + realDataLength);
        int alignedLength = (int)aligned;

        // Start with at most 8192 bytes, so a large length word does not allocate the whole array
        // before the bytes arrive.
        byte[] data = new byte[Math.min(alignedLength, 8192)];
        int filled = 0;
        while (filled < alignedLength) {
            if (filled == data.length) {
                // Doubles the array, capped at alignedLength, so the returned array is exactly
                // alignedLength long.
                byte[] grown = new byte[(int)Math.min((long)alignedLength, (long)data.length * 2)];
                System.arraycopy(data, 0, grown, 0, filled);
                data = grown;
            }
            int n = in.read(data, filled, data.length - filled);
            // A stream that ends before all aligned bytes arrive throws EOFException; partly read
            // data is discarded.
            if (n < 0)
                throw new EOFException();
            filled += n;
        }
        return data;
    }

    public String toString()
    {
        // Without a field table, the name part is left empty.
        TuxFieldTable table = buffer.getFieldTable();

        StringBuffer buf = new StringBuffer();
        buf.append("(");
        buf.append("key = ").append(fieldKey).append(":")
           .append((table == null) ? "" : table.getFieldName(fieldKey))
           .append(", type = ");
        switch (fieldType) {
        case 1:
            buf.append("char"); break;
        case 2:
            buf.append("short"); break;
        case 3:
            buf.append("int"); break;
        case 4:
            buf.append("long"); break;
        case 5:
            buf.append("float"); break;
        case 6:
            buf.append("double"); break;
        case 7:
            buf.append("string"); break;
        case 8:
            buf.append("carray"); break;
        }
        buf.append(", ");
        buf.append("size = ").append(fieldElements.size()).append(", ");
        buf.append("data = ");
        Enumeration fields = fieldElements.elements();
        while (fields.hasMoreElements()) {
            WebtFieldElement e = (WebtFieldElement)fields.nextElement();
            switch (fieldType) {
            case 1:
                buf.append("[").append(e.byteValue()).append("]"); break;
            case 2:
                buf.append("[").append(e.shortValue()).append("]"); break;
            case 3:
            case 4:
                buf.append("[").append(e.intValue()).append("]"); break;
            case 5:
                buf.append("[").append(e.floatValue()).append("]"); break;
            case 6:
                buf.append("[").append(e.doubleValue()).append("]"); break;
            case 7:
                buf.append("[").append(e.stringValue(charset)).append("]"); break;
            case 8:
                buf.append("[").append(java.util.Arrays.toString(e.bytesValue())).append("]"); break;
            }
        }
        buf.append(")");
        return buf.toString();
    }
}
