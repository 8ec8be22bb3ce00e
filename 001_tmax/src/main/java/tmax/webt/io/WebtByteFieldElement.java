/*
 * Stores one field value as a byte array and works out the aligned, padding and data lengths that
 * value takes, based on the owning field's type. The constructors turn their input into byteValue:
 * type 1 keeps a single byte, and other types keep encoded text or raw bytes. Every constructor
 * then calls the private getAlignedLength(int) to fill the three length fields. The read methods
 * byteValue, getAsBytes, getAsString and getAsNumber all pass through checkValue before decoding
 * the stored bytes.
 */
package tmax.webt.io;

import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.util.MessageUtil;

public class WebtByteFieldElement extends WebtFieldElementImpl {

    /**
     * The stored value. It is the caller's own array when the byte[] constructor shares rather
     * than copies.
     */
    private byte[] byteValue = null;
    /**
     * Total bytes the element occupies, a multiple of 8, set by getAlignedLength(int).
     */
    private int alignedLength;
    private int paddingLength = 0;
    /**
     * Count of meaningful value bytes; it is forced to 1 for type 1.
     */
    private int realDataLength = 0;

    public WebtByteFieldElement(WebtField field, byte value) {
        super(field);
        if (field.getFieldType() == 7 && value == 0) {
            // a NUL character for this field type is kept as an empty array
            byteValue = new byte[0];
        }
        else {
            // Any other byte, and every byte for non-7 types including type 1, is kept as a
            // one-element array.
            byteValue = new byte[1];
            byteValue[0] = value;
        }
        getAlignedLength(field.getFieldType());
    }

    public WebtByteFieldElement(WebtField field, byte[] value, int off, int len, boolean doCopy)
            throws WebtBufferException {
        super(field);
        // Bounds are checked before the switch. With a 4-byte array, off 2 and len 3 fails with
        // message 5001 because 5 > 4.
        if (off < 0 || len < 0 || off + len > value.length) {
            throw new WebtBufferException(MessageUtil.getText("", 5001, String.valueOf(value.length),
                    String.valueOf(off), String.valueOf(len)));
        }

        int type = field.getFieldType();
        switch (type) {
        // Type 1 takes value[0] whatever off is, and stores 0 for an empty array.
        case 1: {
            byteValue = new byte[1];

            if (value.length > 0) {
                byteValue[0] = value[0];
            }
            else {
                byteValue[0] = 0;
            }
            break;
        }
        case 7:
        case 8: {
            // Copies when asked to or when the slice is shorter than the array. Otherwise len
            // equals value.length, and the bounds check then forces off to 0, so sharing the array
            // covers exactly the slice.
            if (doCopy | (len < value.length)) {
                byteValue = new byte[len];
                System.arraycopy(value, off, byteValue, 0, len);
            }
            else {
                byteValue = value;
            }
            break;
        }
        }
        getAlignedLength(type);
    }

    public WebtByteFieldElement(WebtField field, String value, String charset) {
        super(field);

        int type = field.getFieldType();

        byte[] valueBytes = null;
        // An unknown charset falls back to the platform default encoding and logs message 5002
        // instead of failing.
        if (charset != null) {
            try {
                valueBytes = value.getBytes(charset);
            }
            catch (UnsupportedEncodingException uee) {
                valueBytes = value.getBytes();
                WebtLogger.getDefaultLogger().log(MessageUtil.getText("", 5002, charset));
            }
        }
        else {
            valueBytes = value.getBytes();
        }

        // Type 1 keeps only the first encoded byte, or 0 for an empty string. Other types keep the
        // whole encoding, so "AB" gives two bytes.
        if (type == 1) {
            byteValue = new byte[1];
            if (valueBytes.length > 0) {
                byteValue[0] = valueBytes[0];
            }
            else {
                byteValue[0] = 0;
            }

        }
        else {
            byteValue = valueBytes;
        }
        getAlignedLength(type);
    }

    /**
     * The numeric constructors all work the same way. Type 1 stores a narrowing cast, so 300
     * becomes (byte) 44. Other types store the decimal text, so 300 becomes the three bytes "300".
     */
    public WebtByteFieldElement(WebtField field, short value) {
        super(field);
        int type = field.getFieldType();
        if (type == 1) {
            byteValue = new byte[1];
            byteValue[0] = (byte) value;
        }
        else {
            byteValue = Short.toString(value).getBytes();
        }
        getAlignedLength(type);
    }

    public WebtByteFieldElement(WebtField field, int value) {
        super(field);
        int type = field.getFieldType();

        if (type == 1) {
            byteValue = new byte[1];
            byteValue[0] = (byte) value;
        }
        else {
            byteValue = Integer.toString(value).getBytes();
        }
        getAlignedLength(type);
    }

    public WebtByteFieldElement(WebtField field, long value) {
        super(field);
        int type = field.getFieldType();

        if (type == 1) {
            byteValue = new byte[1];
            byteValue[0] = (byte) value;
        }
        else {
            byteValue = Long.toString(value).getBytes();
        }
        getAlignedLength(type);
    }

    public WebtByteFieldElement(WebtField field, float value) {
        super(field);
        int type = field.getFieldType();

        if (type == 1) {
            byteValue = new byte[1];
            byteValue[0] = (byte) value;
        }
        else {
            // Float.toString gives Java's format: 1.5f becomes "1.5" and 1e10f becomes "1.0E10".
            byteValue = Float.toString(value).getBytes();
        }
        getAlignedLength(type);
    }

    public WebtByteFieldElement(WebtField field, double value) {
        super(field);
        int type = field.getFieldType();

        if (type == 1) {
            byteValue = new byte[1];
            byteValue[0] = (byte) value;
        }
        else {
            byteValue = Double.toString(value).getBytes();
        }
        getAlignedLength(type);
    }

    /**
     * Fills realDataLength, alignedLength and paddingLength from byteValue and the type. Despite
     * its name, it returns nothing.
     */
    private void getAlignedLength(int type) {
        realDataLength = byteValue.length;
        switch (type) {
        // Type 1 always takes 8 bytes, with 3 of padding and 1 data byte.
        case 1: {
            alignedLength = 8;
            paddingLength = 3;
            realDataLength = 1;
            break;
        }
        // Type 7 counts a trailing NUL plus a 4-byte prefix and rounds up to 8. With 3 bytes, n =
        // 8, so aligned is 8 and padding 1. With 5 bytes, n = 10, so aligned is 16 and padding is
        // 16 − 4 − 5 = 7.
        case 7: {
            int len = byteValue.length + 1;
            int n = len + 4;
            if (n % 8 == 0) {
                alignedLength = n;
                paddingLength = 1;
                break;
            }
            alignedLength = ((n / 8) + 1) * 8;
            paddingLength = alignedLength - 4 - byteValue.length;
            break;
        }
        // Type 8 adds two 4-byte words to the data and rounds up to 8. With 0 bytes, n = 8 and
        // padding is 0. With 3 bytes, n = 11, aligned is 16 and padding is 16 − 8 − 3 = 5.
        case 8: {
            int len = byteValue.length + 4;
            int n = len + 4;
            if (n % 8 == 0) {
                alignedLength = n;
                paddingLength = 0;
                break;
            }
            alignedLength = ((n / 8) + 1) * 8;
            paddingLength = alignedLength - 4 - 4
                    - byteValue.length;
            break;
        }
        // Any other type gets the same 8/3 layout as type 1 but keeps the full array length as its
        // data length.
        default: {
            realDataLength = byteValue.length;
            alignedLength = 8;
            paddingLength = 3;
        }
        }
    }

    public int getAlignedLength() {
        return alignedLength;
    }

    public int getDataLength() {
        return realDataLength;
    }

    public int getPaddingLength() {
        return paddingLength;
    }

    /**
     * Returns a zero-filled array of the padding size, or null when padding is 0, so a caller
     * writing it must check for null.
     */
    public byte[] getPaddingBytes() {
        return paddingLength == 0 ? null : new byte[paddingLength];
    }

    /**
     * The empty array a type-7 NUL produces gives 0.
     */
    public byte byteValue() throws WebtBufferException {
        byte[] bytes = this.getAsBytes();
        return bytes.length == 0 ? 0 : bytes[0];
    }

    public Double getAsNumber(String charset) throws WebtBufferException {
        checkValue();
        if (field.getFieldType() == 1) {
            // Type 1 converts the signed byte directly, so 0xFF reads as -1.0. Other types parse
            // the decoded text and wrap a parse failure in message 5004.
            return new Double(byteValue.length > 0 ? byteValue[0] : 0);
        }
        String tmp = getAsString(charset);
        try {
            return new Double(tmp);
        }
        catch (NumberFormatException nfe) {
            throw new WebtBufferException(MessageUtil.getText("", 5004, tmp), nfe);
        }
    }

    public byte[] getAsBytes() throws WebtBufferException {
        checkValue();
        return byteValue;
    }

    public String getAsString(String charset) throws WebtBufferException {
        checkValue();
        try {
            // A null charset decodes with the platform default. An unsupported one is reported as
            // message 5005 instead of falling back the way the String constructor does.
            return charset == null ? new String(byteValue) : new String(byteValue, charset);
        }
        catch (UnsupportedEncodingException uee) {
            throw new WebtBufferException(MessageUtil.getText("", 5005, charset), uee);
        }
    }

    /**
     * This method has no throws clause yet throws WebtBufferException, so that exception type is
     * unchecked. Message 5003 signals that no value is stored.
     */
    private void checkValue() {
        if (byteValue == null) {
            throw new WebtBufferException(MessageUtil.getText("", 5003));
        }
    }

}
