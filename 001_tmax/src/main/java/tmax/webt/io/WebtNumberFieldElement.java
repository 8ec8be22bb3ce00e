package tmax.webt.io;

import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.util.MessageUtil;

/**
 * <code>WebtNumberFieldElement</code> implements FML numeric type.
 *
 * @see WebtFieldElement
 */
public class WebtNumberFieldElement
    extends WebtFieldElementImpl {
    /**
     * Every numeric field type is held as one Double; the field type only matters when rendering.
     */
    private Double numberValue;

    /**
     * Constructs <code>WebtNumberFieldElement</code> with the given fieldid and
     * long numeric value.
     */
    public WebtNumberFieldElement(WebtField field, long value) {
        super(field);
        // Longs beyond 2^53 lose precision: 9007199254740993 is stored as 9007199254740992.
        numberValue = new Double((double) value);
    }

    /**
     * Constructs <code>WebtNumberFieldElement</code> with the given fieldid and
     * double numeric value.
     */
    public WebtNumberFieldElement(WebtField field, double value) {
        super(field);
        numberValue = new Double(value);
    }

    /**
     * Constructs <code>WebtNumberFieldElement</code> with the given fieldid and
     * string value.
     */
    public WebtNumberFieldElement(WebtField field, String value) {
        super(field);

        // Throws NumberFormatException for text that is not a number, and NullPointerException for
        // null.
        numberValue = new Double(value);
    }

    /**
     * Constructs <code>WebtNumberFieldElement</code> with the given fieldid and
     * the string form of the number as bytes in the specified encoding.
     */
    public WebtNumberFieldElement(WebtField field, byte[] value, int offset,
	int size, String encoding) throws WebtBufferException {
        super(field);

        // The offset and size must lie within value before decoding; the error reports length,
        // offset and size.
        if (offset < 0 || size < 0 || offset + size > value.length) {
            throw new WebtBufferException(MessageUtil.getText("", 5001,
                String.valueOf(value.length), String.valueOf(offset),
                String.valueOf(size)));
        }

        String stringValue;
        if (encoding != null) {
            try {
                stringValue = new String(value, offset, size, encoding);
            } catch (UnsupportedEncodingException uee) {
                // An unsupported encoding falls back to the platform default charset and logs
                // message 5002 instead of failing.
                stringValue = new String(value, offset, size);
                WebtLogger.getDefaultLogger().log(
                    MessageUtil.getText("", 5002, encoding));
            }
        } else {
            stringValue = new String(value, offset, size);
        }

        numberValue = new Double(stringValue);
    }

    /**
     * Returns byte representation of this number field element.
     */
    public byte byteValue()
	throws WebtBufferException {
        return getAsNumber().byteValue();
    }

    /**
     * Returns number representation of this number field element.
     */
    public Double getAsNumber(String encoding)
	throws WebtBufferException {
        if (numberValue == null) {
            throw new WebtBufferException(MessageUtil.getText("", 5003));
        }
        return numberValue;
    }

    /**
     * Returns byte representation of this number field element. This
     * method converts this number to string, and covnert them into bytes.
     */
    public byte[] getAsBytes()
	throws WebtBufferException {
        // Encoded with the platform default charset.
        return getAsString(null).getBytes();
    }

    /**
     * Returns string representation of the value contained in this field
     * element. In case of numeric type, this method returns string
     * representation of the number.
     */
    public String getAsString(String encoding)
	throws WebtBufferException {
        if (numberValue == null) {
            throw new WebtBufferException(MessageUtil.getText("", 5003));
        }

        // Narrowing truncates toward zero and wraps: 3.9 gives "3" for type 3, and 40000 gives
        // "-25536" for type 2. Other types throw with code 5012.
        int fieldType = field.getFieldType();
        switch (fieldType) {
            case 2:
                return Short.toString(numberValue.shortValue());
            case 3:
                return Integer.toString(numberValue.intValue());
            case 4:
                return Long.toString(numberValue.longValue());
            case 5:
                return Float.toString(numberValue.floatValue());
            case 6:
                return Double.toString(numberValue.doubleValue());
        }

        throw new WebtBufferException(MessageUtil.getText("",
            5012, String.valueOf(fieldType)));
    }

    public int getAlignedLength()
	throws WebtBufferException {
        // Types 2 to 5 take 8 bytes and type 6 takes 16. Any other type throws the same error as
        // getAsString.
        int fieldType = field.getFieldType();
        switch (fieldType) {
            case 2:
            case 3:
            case 4:
            case 5:
                return 8;
            case 6:
                return 16;
        }
        throw new WebtBufferException(MessageUtil.getText("",
            5012, String.valueOf(fieldType)));
    }
}
