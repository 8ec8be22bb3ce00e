/*
 * Holds a numeric field value as a Double and renders it according to the field's type code. The
 * value can be built from a long, double or byte, from decimal text, or from a byte range decoded
 * with a charset. getAsString and getAlignedLength both switch on field.getFieldType(). Codes 1 to
 * 6 are handled, and any other code throws WebtBufferException. checkValue guards the read paths
 * against a null value.
 */
package tmax.jtc.io;

import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.io.WebtFieldElementImpl;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;

public class TuxNumberFieldElement extends WebtFieldElementImpl{

    private Double numberValue;

    public TuxNumberFieldElement(WebtField field, long value){
        super(field);
        numberValue = new Double(value);
    }
    public TuxNumberFieldElement(WebtField field, double value){
        super(field);
        numberValue = new Double(value);
    }
    public TuxNumberFieldElement(WebtField field, String value){
        super(field);
        numberValue = new Double(value);
    }

    public TuxNumberFieldElement(WebtField field, byte[] value, int off, int len, String charset){
        super(field);
        String value2;

        // Rejects ranges outside the array. For example, length 10 with off 8 and len 4 gives 12 >
        // 10 and throws with the three numbers in the message.
        if(off<0 || len<0 || off+len>value.length){
            throw new WebtBufferException(MessageUtil.getText("" ,5001,
                                       String.valueOf(value.length),String.valueOf(off),String.valueOf(len)));
        }

        if (charset != null){
            try {
                value2 = new String(value, off, len, charset);
            }catch (UnsupportedEncodingException uee){
                value2 = new String(value, off, len);
                WebtLogger.getDefaultLogger().log(MessageUtil.getText("" ,5002, charset));
            }
        }else{
            value2 = new String(value, off, len);
        }
        // Double parsing trims surrounding whitespace but throws NumberFormatException for
        // non-numeric text such as "12a".
        numberValue = new Double(value2);
    }

    public TuxNumberFieldElement(WebtField field, byte value){
        super(field);
        numberValue = new Double(value);
    }

    @Override
    public byte byteValue()   throws WebtBufferException {
        // Narrowing follows Double.byteValue, which keeps the low 8 bits of the int conversion, so
        // 300.0 yields 44.
        return getAsNumber().byteValue();
    }

    @Override
    public Double getAsNumber(String charset) throws WebtBufferException {
        checkValue();
        return numberValue;
    }

    @Override
    public byte[] getAsBytes() throws WebtBufferException {
        // Uses the text form for the field type, encoded with the platform default charset.
        return getAsString(null).getBytes();
    }

    @Override
    public String getAsString(String charset) throws WebtBufferException {
        checkValue();

        // The type code picks the primitive used for narrowing. For example, type 3 with 3.7 gives
        // "3", because intValue truncates toward zero, while type 6 keeps "3.7".
        int type = field.getFieldType();
        switch(type){
            case 1:
                return Byte.toString(numberValue.byteValue());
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
            default:
                throw new WebtBufferException(
                    MessageUtil.getText("" ,5012, String.valueOf(type)));
        }
    }

    @Override
    public int getAlignedLength() {
        // Type codes 1 to 5 all report 8 and type 6 reports 12; the same unknown-type error as
        // getAsString applies.
        int type = field.getFieldType();
        switch(type){
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return 8;
            case 6:
                return 12;
            default:
                throw new WebtBufferException(
                MessageUtil.getText("" ,5012, String.valueOf(type)));
        }
    }

    private void checkValue(){
        if (numberValue == null){
            throw new WebtBufferException(MessageUtil.getText("" ,5003));
        }
    }
}
