/*
 * Holds the repeated values of one typed field, with the type taken from the top bits of its key,
 * and writes or reads them in an 8-byte-aligned binary layout. Each value that is added, inserted
 * or replaced becomes a numeric element or a byte element, depending on that type. Inserting or
 * replacing past the end fills the gap with null placeholders, which length and serialize skip.
 * Removed elements move to a second list instead of being dropped, so length still counts them and
 * serialize writes them after the live ones with removedFlag set in the key. deserialize reads one
 * element's payload per call into whichever list removedMode selects.
 */
package tmax.webt.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.WebtFieldElement;
import tmax.webt.util.MessageUtil;

public class WebtFieldImpl extends WebtField
{
    /**
     * Set in the key written for each removed element. It is bit 24, below the type bits read by
     * key >> 26, so setting it never changes the decoded type.
     */
    private static final int removedFlag = 0x01000000;

    /**
     * resolveFieldType runs before charset is stored and throws, so construction fails for any key
     * whose type is outside 1 to 8.
     */
    public WebtFieldImpl( int key, String charset) throws WebtBufferException
    {
        fieldKey = key;
        fieldType = resolveFieldType( key);
        this.charset = charset;
    }

    /**
     * Takes the type from bit 26 upward and sets numericType as a side effect. For example,
     * 0x0C000005 >> 26 gives 3, which is numeric. Because the shift keeps the sign, a key with the
     * top bit set yields a negative type and is rejected like every other value outside 1 to 8.
     */
    private int resolveFieldType( int key) throws WebtBufferException
    {
        int type = key >> 26;

        switch (type)
        {
            case 1:
            case 7:
            case 8:
                numericType = false;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                numericType = true;
                break;
            default:
                throw new WebtBufferException( MessageUtil.getText( "", 5010, String.valueOf( key)));
        }

        return type;
    }

    public int length() throws WebtBufferException
    {	
        // An empty field answers 0 without building any enumerations.
        if( fieldElements.size() <=0 && fieldRemovedElements.size() <=0)
        {
                return 0;
        }

        int len = 0;
        // Both the live and the removed lists are summed because serialize writes both. Each
        // element adds its aligned (padded) length rather than its data length.
        Enumeration[] elemnum = new Enumeration[2];

        elemnum[0] = fieldElements.elements();
        elemnum[1] = fieldRemovedElements.elements();
                
        for ( int i=0; i<2 ; i++) {
            while ( elemnum[i].hasMoreElements() )
            {
                WebtFieldElementImpl e = (WebtFieldElementImpl) elemnum[i].nextElement();

                // Null slots are placeholders left by insert0 or replace0 and add nothing.
                if( e != null) len += e.getAlignedLength();
            }
        }

        return len;
    }

    public void add(WebtFieldElement e) throws WebtBufferException
    {
        // A null element is ignored rather than stored, so add never creates a placeholder.
        if( e != null)
        {
            fieldElements.addElement( e);
        }	
    }

    /**
     * Numeric types turn the string into a number element; other types store its bytes in the
     * field's charset.
     */
    public void add(String value) throws WebtBufferException { 
        if( numericType )
        {
            fieldElements.addElement( new WebtNumberFieldElement( this, value)); 
        }
        else
        {
            fieldElements.addElement( new WebtByteFieldElement( this, value, charset));
        }
    }

    /**
     * The charset argument hides the field and applies only to byte elements; numeric elements
     * ignore it.
     */
    public void add(String value, String charset) throws WebtBufferException { 
        if( numericType )
        {
            fieldElements.addElement( new WebtNumberFieldElement( this, value)); 
        }
        else
        {
            fieldElements.addElement( new WebtByteFieldElement( this, value, charset));
        }
    }

    public void add(byte value) throws WebtBufferException {
        if( numericType )
        {
            fieldElements.addElement( new WebtNumberFieldElement( this, value));
        }
        else
        {
            fieldElements.addElement( new WebtByteFieldElement( this, value)); 
        }
    }

    public void add(byte[] value, int off, int len) throws WebtBufferException
    {
        // A null array adds nothing.
        if( value == null)
        {
                return;
        }

        // A negative or oversized len falls back to the whole array; for example, len 20 on a
        // 10-byte array becomes 10. off is passed on unchanged.
        if( len < 0 || len > value.length)
        {
            len = value.length;
        }

        if( numericType)
        {
            // Numeric fields decode the bytes with the field charset. Byte fields pass true as the
            // final constructor flag, whereas deserialize passes false.
            fieldElements.addElement( new WebtNumberFieldElement(this, value, off, len, charset));
        }
        else
        {    
            fieldElements.addElement( new WebtByteFieldElement( this, value, off, len, true));
        }
    }  

    public void add(short value) throws WebtBufferException { 
        if( numericType )
        {
            fieldElements.addElement( new WebtNumberFieldElement( this, value)); 
        }
        else
        {
            fieldElements.addElement( new WebtByteFieldElement( this, value)); 
        }
    }

    public void add(int value) throws WebtBufferException { 
        if( numericType )
        {
            fieldElements.addElement( new WebtNumberFieldElement( this, value)); 
        }
        else
        {
            fieldElements.addElement( new WebtByteFieldElement( this, value)); 
        }
    }

    public void add(long value) throws WebtBufferException { 
        if( numericType )
        {
            fieldElements.addElement( new WebtNumberFieldElement( this, value)); 
        }
        else
        {
            fieldElements.addElement( new WebtByteFieldElement( this, value)); 
        }
    }

    public void add(float value) throws WebtBufferException { 
        if( numericType )
        {
            fieldElements.addElement( new WebtNumberFieldElement( this, value)); 
        }
        else
        {
            fieldElements.addElement( new WebtByteFieldElement( this, value)); 
        }
    }

    public void add(double value) throws WebtBufferException { 
        if( numericType )
        {
            fieldElements.addElement( new WebtNumberFieldElement( this, value)); 
        }
        else
        {
            fieldElements.addElement( new WebtByteFieldElement( this, value)); 
        }
    }

    /**
     * Each insert overload checks the index before building the element, then delegates to
     * insert0, which may pad with nulls. Only negative indexes are rejected.
     */
    public void insert(String value, int index) throws WebtBufferException { 
        WebtFieldElement e;

        checkIndex( index);

        if( numericType )
        {
            e = new WebtNumberFieldElement( this, value); 
        }
        else
        {
            e = new WebtByteFieldElement( this, value, charset);
        }

        insert0( e, index);
    }

    public void insert(String value, String charset, int index) throws WebtBufferException { 
        WebtFieldElement e;

        checkIndex( index);

        if( numericType )
        {
            e = new WebtNumberFieldElement( this, value); 
        }
        else
        {
            e = new WebtByteFieldElement( this, value, charset);
        }

        insert0( e, index);
    }

    public void insert(byte value, int index) throws WebtBufferException { 
        WebtFieldElement e;

        checkIndex( index);

        if( numericType )
        {
            e = new WebtNumberFieldElement( this, value); 
        }
        else
        {
            e = new WebtByteFieldElement( this, value); 
        }

        insert0( e, index);
    }

    public void insert(byte[] value, int off, int len, int index) throws WebtBufferException { 
        WebtFieldElement e;

        checkIndex( index);

        if( numericType )
        {
            e = new WebtNumberFieldElement( this, value, off, len, charset); 
        }
        else
        {
            e = new WebtByteFieldElement( this, value, off, len, true);
        }

        insert0( e, index);
    }

    public void insert(short value, int index) throws WebtBufferException { 
        WebtFieldElement e;

        checkIndex( index);

        if( numericType )
        {
            e = new WebtNumberFieldElement( this, value);
        }
        else
        {
            e = new WebtByteFieldElement( this, value);
        }

        insert0( e, index);
    }

    public void insert(int value, int index) throws WebtBufferException { 
        WebtFieldElement e;

        checkIndex( index);

        if( numericType )
        {
            e = new WebtNumberFieldElement( this, value); 
        }
        else
        {
            e = new WebtByteFieldElement( this, value); 
        }

        insert0( e, index);
    }

    public void insert(long value, int index) throws WebtBufferException { 
        WebtFieldElement e;

        checkIndex( index);

        if( numericType )
        {
            e = new WebtNumberFieldElement( this, value); 
        }
        else
        {
            e = new WebtByteFieldElement( this, value); 
        }

        insert0( e, index);
    }

    public void insert(float value, int index) throws WebtBufferException { 
        WebtFieldElement e;

        checkIndex( index);

        if( numericType )
        {
            e = new WebtNumberFieldElement( this, value); 
        }
        else
        {
            e = new WebtByteFieldElement( this, value); 
        }

        insert0( e, index);
    }

    public void insert(double value, int index) throws WebtBufferException { 
        WebtFieldElement e;

        checkIndex( index);

        if( numericType )
        {
            e = new WebtNumberFieldElement( this, value); 
        }
        else
        {
            e = new WebtByteFieldElement( this, value); 
        }

        insert0( e, index);
    }

    /**
     * Each replace overload builds the element the same way as insert but overwrites the slot
     * through replace0 instead of shifting later elements.
     */
    public void replace(String value, int index) throws WebtBufferException { 
        WebtFieldElement e;

        checkIndex( index);

        if( numericType )
        {
            e = new WebtNumberFieldElement( this, value); 
        }
        else
        {
            e = new WebtByteFieldElement( this, value, charset);
        }

        replace0( e, index);
    }

    public void replace(String value, String charset, int index) throws WebtBufferException { 
        WebtFieldElement e;

        checkIndex( index);

        if( numericType )
        {
            e = new WebtNumberFieldElement( this, value); 
        }
        else
        {
            e = new WebtByteFieldElement( this, value, charset);
        }

        replace0( e, index);
    }

    public void replace(byte value, int index) throws WebtBufferException { 
        WebtFieldElement e;

        checkIndex( index);

        if( numericType )
        {
            e = new WebtNumberFieldElement( this, value); 
        }
        else
        {
            e = new WebtByteFieldElement( this, value); 
        }

        replace0( e, index);
    }

    public void replace(byte[] value, int off, int len, int index) throws WebtBufferException { 
        WebtFieldElement e;

        checkIndex( index);

        if( numericType )
        {
            e = new WebtNumberFieldElement( this, value, off, len, charset); 
        }
        else
        {
            e = new WebtByteFieldElement( this, value, off, len, true);
        }

        replace0( e, index);
    }

    public void replace(short value, int index) throws WebtBufferException { 
        WebtFieldElement e;

        checkIndex( index);

        if( numericType )
        {
            e = new WebtNumberFieldElement( this, value); 
        }
        else
        {
            e = new WebtByteFieldElement( this, value); 
        }

        replace0( e, index);
    }

    public void replace(int value, int index) throws WebtBufferException { 
        WebtFieldElement e;

        checkIndex( index);

        if( numericType )
        {
            e = new WebtNumberFieldElement( this, value); 
        }
        else
        {
            e = new WebtByteFieldElement( this, value); 
        }

        replace0( e, index);
    }

    public void replace(long value, int index) throws WebtBufferException { 
        WebtFieldElement e;

        checkIndex( index);

        if( numericType )
        {
            e = new WebtNumberFieldElement( this, value); 
        }
        else
        {
            e = new WebtByteFieldElement( this, value); 
        }

        replace0( e, index);
    }

    public void replace(float value, int index) throws WebtBufferException { 
        WebtFieldElement e;

        checkIndex( index);

        if( numericType )
        {
            e = new WebtNumberFieldElement( this, value); 
        }
        else
        {
            e = new WebtByteFieldElement( this, value); 
        }

        replace0( e, index);
    }

    public void replace(double value, int index) throws WebtBufferException { 
        WebtFieldElement e;

        checkIndex( index);

        if( numericType )
        {
            e = new WebtNumberFieldElement( this, value); 
        }
        else
        {
            e = new WebtByteFieldElement( this, value); 
        }

        replace0( e, index);
    }

    /**
     * Appends nulls until the list is as long as index, so insertElementAt never gets an index
     * past the end. For example, size 2 and index 5 give diff 3, so three nulls are added, the
     * element lands at 5 and the size becomes 6. For an index inside the list, diff is negative
     * and later elements shift right. Locking the Vector keeps the size check and the insert
     * together against other code that locks the same list.
     */
    private void insert0( WebtFieldElement e, int index)
    {
        synchronized( fieldElements)
        {
            int size = fieldElements.size();
            int diff = index - size;

            for( int i=0; i<diff; i++)
            {
                fieldElements.addElement( null);
            }

            fieldElements.insertElementAt( e, index);
        }
    }

    /**
     * Pads one slot further than insert0 because setElementAt needs an existing slot. Size 2 and
     * index 5 give diff 3, so four nulls are added (size 6) and then slot 5 is overwritten. When
     * index equals size, diff 0 still adds the one slot needed. For a smaller index nothing is
     * added, and the old element is replaced and dropped rather than moved to the removed list.
     */
    private void replace0( WebtFieldElement e, int index)
    {
        synchronized( fieldElements)
        {
            int size = fieldElements.size();
            int diff = index - size;

            for( int i=0; i<=diff; i++)
            {
                fieldElements.addElement( null);
            }

            fieldElements.setElementAt( e, index);
        }
    }

    /**
     * Live elements, placeholders included, are appended to the removed list before the live list
     * is cleared. They therefore keep counting in length and are serialized with removedFlag.
     */
    public void removeAll() throws WebtBufferException
    {
        fieldRemovedElements.addAll( fieldElements);
        fieldElements.removeAllElements();
    }

    /**
     * Moves the element, which may be a null placeholder, to the removed list and returns it. The
     * catch turns Vector's out-of-range error into a WebtBufferException for both negative and
     * too-large indexes.
     */
    public WebtFieldElement remove(int index) throws WebtBufferException
    {  
        try
        {
            WebtFieldElement element = (WebtFieldElement) fieldElements.elementAt( index);
            fieldElements.removeElementAt( index);
            fieldRemovedElements.addElement(element);
            return element;
        }
        catch( ArrayIndexOutOfBoundsException e)
        {
            throw new WebtBufferException( MessageUtil.getText( "", 5011, String.valueOf(index)));
        }
    }

    /**
     * May return null for a placeholder slot; out-of-range indexes raise WebtBufferException, as
     * in remove.
     */
    public WebtFieldElement get(int index) throws WebtBufferException
    {
        try
        {
            return (WebtFieldElement) fieldElements.elementAt(index);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            throw new WebtBufferException( MessageUtil.getText( "", 5011, String.valueOf(index)));
        }
    }

    /**
     * Only the lower bound is checked; indexes past the end are allowed because insert0 and
     * replace0 pad the list.
     */
    private void checkIndex(int index)
    {
        if( index < 0)
        {
            throw new WebtBufferException(
                MessageUtil.getText( "", 5011, String.valueOf( index)));
        }
    }

    /**
     * Writes every live element and then every removed element, each as a 4-byte key followed by a
     * payload that depends on the type, and skips null placeholders. Fixed-size numeric entries
     * take 8 bytes in all, or 16 for type 6, matching what deserialize reads back.
     */
    public void serialize(DataOutputStream out) throws IOException
    {
        Enumeration[] enumeration = new Enumeration[2];

        enumeration[0] = getFieldEnumeration();
        enumeration[1] = getRemovedFieldEnumeration();
         
        int key = getFieldKey();
        
        for ( int i=0; i<2; i++) {
            // The flag is ORed in once before the second pass and stays set for every removed
            // element; live elements keep the plain key.
            if (i == 1)    key |= removedFlag;
            
            switch( fieldType)
            {
                case 1:
                case 7:
                {
                    while ( enumeration[i].hasMoreElements())
                    {
                        WebtByteFieldElement e = (WebtByteFieldElement) enumeration[i].nextElement();

                        if( e == null) continue;

                        out.writeInt( key);
                        // Types 1 and 7 write the element's bytes and then its padding, if any,
                        // with no length prefix.
                        out.write( e.getAsBytes());
                        byte[] pad = e.getPaddingBytes();

                        if( pad != null)
                        {
                            out.write( pad);
                        }
                    }

                    break;
                }
                case 2:
                {
                    while ( enumeration[i].hasMoreElements())
                    {
                        WebtNumberFieldElement e = (WebtNumberFieldElement) enumeration[i].nextElement();

                        if( e == null) continue;

                        out.writeInt( key);
                        out.writeShort( e.getAsNumber().shortValue());
                        // Type 2 writes a 2-byte value and 2 zero bytes, so the entry fills 8
                        // bytes together with its key.
                        out.writeShort( 0);
                    }

                    break;
                }
                case 3:
                case 4:
                {
                    while ( enumeration[i].hasMoreElements())
                    {
                        WebtNumberFieldElement e = (WebtNumberFieldElement) enumeration[i].nextElement();

                        if( e == null) continue;

                        out.writeInt( key);
                        out.writeInt( e.getAsNumber().intValue());
                    }

                    break;
                }
                case 5:
                {
                    while ( enumeration[i].hasMoreElements())
                    {
                        WebtNumberFieldElement e = (WebtNumberFieldElement) enumeration[i].nextElement();

                        if( e == null) continue;

                        out.writeInt( key);
                        out.writeFloat( e.getAsNumber().floatValue());
                    }

                    break;
                }
                case 6:
                {
                    while ( enumeration[i].hasMoreElements())
                    {
                        WebtNumberFieldElement e = (WebtNumberFieldElement) enumeration[i].nextElement();

                        if( e == null) continue;

                        out.writeInt( key);
                        // Four zero bytes after the key put the 8-byte double on an 8-byte
                        // boundary, giving a 16-byte entry.
                        out.writeInt( 0);
                        out.writeDouble( e.getAsNumber().doubleValue());
                    }

                    break;
                }
                case 8:
                {
                    while ( enumeration[i].hasMoreElements())
                    {
                        WebtByteFieldElement e = (WebtByteFieldElement) enumeration[i].nextElement();

                        if( e == null) continue;

                        out.writeInt( key);
                        // Type 8 puts the data length first so the reader knows how many bytes
                        // come before the padding; parseCarray rounds that length up to a multiple
                        // of 8.
                        out.writeInt( e.getDataLength());
                        out.write( e.getAsBytes());
                        byte[] pad = e.getPaddingBytes();

                        if( pad != null)
                        {
                            out.write( pad);
                        }
                    }

                    break;
                }
                default:
                {
                    throw new WebtBufferException( MessageUtil.getText( "", 5012, String.valueOf( getFieldType())));
                }
            }
        }
    }

    /**
     * Reads the payload of one element; the key is not read here. The local fieldElements hides
     * the field and points at the removed list when removedMode is set. Each case mirrors the
     * layout serialize writes.
     */
    public void deserialize(DataInputStream in) throws IOException
    {
        Vector fieldElements = null;

        if( removedMode)
        {
            fieldElements = fieldRemovedElements;
        }
        else
        {
            fieldElements = this.fieldElements;
        }

        switch( fieldType)
        {
            case 1:
            {
                byte byteValue = in.readByte();
                // One data byte plus 3 padding bytes fills the 8-byte entry together with the key.
                readBytes( in, 3);

                fieldElements.addElement( new WebtByteFieldElement( this, byteValue));
                break;
            }
            case 2:
            {
                short shortValue = in.readShort();
                readBytes( in, 2);

                fieldElements.addElement( new WebtNumberFieldElement( this, shortValue));
                break;
            }
            case 3:
            case 4:
            {
                int intValue = in.readInt();

                fieldElements.addElement( new WebtNumberFieldElement( this, intValue));
                break;
            }
            case 5:
            {
                float floatValue = in.readFloat();

                fieldElements.addElement( new WebtNumberFieldElement( this, floatValue));
                break;
            }
            case 6:
            {
                // Skips the 4 zero bytes that serialize writes before the double.
                readBytes( in, 4);
                double doubleValue = in.readDouble();

                fieldElements.addElement( new WebtNumberFieldElement( this, doubleValue));
                break;
            }
            case 7:
            {
                byte[] strArray = parseString( in);
                fieldElements.addElement( new WebtByteFieldElement( this, strArray, 0, strArray.length, false));

                break;
            }
            case 8:
            {
                byte[] carray = parseCarray( in);
                fieldElements.addElement( new WebtByteFieldElement( this, carray, 0, carray.length, false));

                break;
            }
            default:
            {
                throw new IOException( "invalid field type " + fieldType);
            }
        }
    }

    /**
     * Collects bytes up to a zero terminator, which is consumed but not returned. readByte throws
     * EOFException if the stream ends first.
     */
    private byte[] parseString( DataInputStream in) throws IOException
    {
        ByteArrayOutputStream bao = new ByteArrayOutputStream( 64);
        byte value;

        while( ( value = in.readByte()) != (byte) 0x0)
        {
            bao.write( (int) value);
        }

        // The skip always lies between 0 and 7. For a 5-byte string, 4 + 5 + 1 = 10 bytes are used
        // and 8 - (9 % 8) - 1 = 6 padding bytes follow, reaching 16. A 3-byte string ends exactly
        // at 8, so nothing is skipped.
        byte[] data = bao.toByteArray();
        // skip padding up to the 8-byte boundary (key + string + terminator)
        readBytes( in, 8 - ((data.length + 4)%8) - 1);

        return data;
    }

    /**
     * Reads the 4-byte length that serialize writes for type 8, then the data, then padding up to
     * the next multiple of 8. Size 13 gives padded 16 and skip 3; size 16 skips nothing. A
     * negative length is rejected before any data is read.
     */
    private byte[] parseCarray( DataInputStream in) throws IOException
    {
        int size = in.readInt();

        if( size < 0)
        {
            throw new IOException( "invalid carray length " + size);
        }

        int padded = (size%8 == 0)?size:((size/8)+1)*8;
        int skip = padded - size;

        byte[] data = readBytes( in, size);
        readBytes( in, skip);

        return data;
    }

    /**
     * Reads exactly size bytes in chunks of at most 8192, so a large length taken from the stream
     * does not allocate a full buffer before the bytes arrive. readFully throws EOFException on a
     * short stream. A size of 0 returns an empty array, and both callers pass only sizes of 0 or
     * more.
     */
    private static byte[] readBytes( DataInputStream in, int size) throws IOException
    {
        int chunkSize = Math.min( size, 8192);
        ByteArrayOutputStream bao = new ByteArrayOutputStream( chunkSize);
        byte[] chunk = new byte[ chunkSize];
        int remaining = size;

        while( remaining > 0)
        {
            int n = Math.min( remaining, chunk.length);
            in.readFully( chunk, 0, n);
            bao.write( chunk, 0, n);
            remaining -= n;
        }

        return bao.toByteArray();
    }
    
    /**
     * Removes only the first live element equal to the argument, going through remove(int) so it
     * moves to the removed list. No match leaves the field unchanged.
     */
    public void remove(WebtFieldElement element)
    {
        for( int i=0; i<fieldElements.size(); i++)
        {
            WebtFieldElement element2 = (WebtFieldElement) fieldElements.elementAt( i);

            if( element2 != null && element2.equals( element))
            {
                remove(i);
                return;
            }
        }
    }
    
    /**
     * Returns true whenever no live element equals the argument, which includes elements never
     * added to this field.
     */
    public boolean isRemoved(WebtFieldElement element)
    {
        for( int i=0; i<fieldElements.size(); i++)
        {
            WebtFieldElement element2 = (WebtFieldElement) fieldElements.elementAt( i);

            if( element2 != null && element2.equals( element))
            {
                return false;
            }
        }

        return true;
    }    
}
