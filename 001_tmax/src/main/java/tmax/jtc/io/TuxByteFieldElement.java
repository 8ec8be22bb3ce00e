package tmax.jtc.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.io.WebtFieldElementImpl;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;

/**
 * tuxedo의 field buffer를 구성하는 field element(byte 구성)<br>
 * 문자열 값을 갖는 필드 엘리먼트를 대응하는 클래스<br>
 */
public class TuxByteFieldElement extends WebtFieldElementImpl {

	private byte[] byteValue = null;
	private int alignedLength;
	private int paddingLength;

	/**
	 * realDataLength1 is the length field written first in serialize, and realDataLength2 is the
	 * data-section length written second.
	 */
	private int realDataLength1; // data length in BufferLengthHeader
	private int realDataLength2; // data length in DataSection

	/**
	 * 주어진 필드 객체에 byte 값을 갖는 필드 엘리먼트를 생성한다.<br>
	 * @param field 필드 객체
	 * @param value  byte 값
	 */
    public TuxByteFieldElement(WebtField field, byte value) {
        super(field);
        // For type 7 a zero byte becomes an empty value. serialize then writes only the trailing 0
        // byte plus padding.
        if (field.getFieldType() == 7 && value == 0) {
            byteValue = new byte[0];
        } else {
            byteValue = new byte[1];
            byteValue[0] = value;
        }

        // The lengths are fixed here rather than computed by calcAlignedLength: the data section
        // (1 byte, or the value plus the trailing 0 for type 7) plus padding fills one 4-byte slot.
        realDataLength2 = (field.getFieldType() == 7) ? byteValue.length + 1 : 1;
        realDataLength1 = realDataLength2;
        paddingLength = 4 - realDataLength2;
        alignedLength = realDataLength2 + paddingLength;
    }
    	
	/**
	 * 주어진 필드 객체에 byte 배열 값을 갖는 필드 엘리먼트를 생성한다.<br>
	 * @param field 필드 객체
	 * @param value  byte 배열 값을 갖는 필드 엘리먼트
	 */
	public TuxByteFieldElement(WebtField field, byte[] value, int off, int len, boolean doCopy) {
		super(field);
		if (off < 0 || len < 0 || (off + len) > value.length) {
			throw new WebtBufferException(
				MessageUtil.getText("", 5001, String.valueOf(value.length),
					String.valueOf(off), String.valueOf(len)));
		}
		int type = field.getFieldType();
		switch (type) {
            case 7 :
            case 8 :
                // Uses a non-short-circuit |. The range check above means the caller's array is
                // shared only when off is 0, len equals its length and doCopy is false. Later
                // changes to that array then show through.
                if (doCopy | len < value.length) {
                    byteValue = new byte[len];
                    System.arraycopy(value, off, byteValue, 0, len);
                } else {
                    byteValue = value;
                }
                break;
            // Any other type leaves byteValue null, and calcAlignedLength then throws for it.
            default :
		}
		calcAlignedLength(type);
	}
	
	/**
	 * 주어진 필드 객체에 문자열 값을 갖는 필드 엘리먼트를 생성한다.<br>
	 * @param field 필드 객체
	 * @param value 문자열 값을 갖는 필드 엘리먼트
	 * @param charset 캐릭터셋
	 */
    public TuxByteFieldElement(WebtField field, String value, String charset) {
        super(field);
		int type = field.getFieldType();
		byte[] bytes = null;
		if (charset != null) {
			try {
				bytes = value.getBytes(charset);
			} catch (UnsupportedEncodingException uee) {
				bytes = value.getBytes();
				WebtLogger.getDefaultLogger().log(MessageUtil.getText("", 5002, charset), uee);
			}
		} else {
			bytes = value.getBytes();
		}
		byteValue = bytes;
        calcAlignedLength(type);
    }

	/**
	 * 주어진 필드 객체에 문자열 값을 갖는 필드 엘리먼트를 생성한다.<br>
	 * @param field 필드 객체
	 * @param value 문자열 값을 갖는 필드 엘리먼트
	 */
	public TuxByteFieldElement(WebtField field, short value) {
		super(field);
		int type = field.getFieldType();
		// Numbers are stored as decimal text, e.g. 42 becomes the two bytes of "42".
		byteValue = Short.toString(value).getBytes();
		calcAlignedLength(type);
	}

	/**
	 * 주어진 필드 객체에 문자열 값을 갖는 필드 엘리먼트를 생성한다.<br>
	 * @param field 필드 객체
	 * @param value 문자열 값을 갖는 필드 엘리먼트
	 */
	 public TuxByteFieldElement(WebtField field, int value) {
		super(field);
		int type = field.getFieldType();
		byteValue = Integer.toString(value).getBytes();
		calcAlignedLength(type);
	 }

	/**
	 * 주어진 필드 객체에 문자열 값을 갖는 필드 엘리먼트를 생성한다.<br>
	 * @param field 필드 객체
	 * @param value 문자열 값을 갖는 필드 엘리먼트
	 */
	 public TuxByteFieldElement(WebtField field, long value) {
		super(field);
		int type = field.getFieldType();
		byteValue = Long.toString(value).getBytes();
		calcAlignedLength(type);
	 }

	/**
	 * 주어진 필드 객체에 문자열 값을 갖는 필드 엘리먼트를 생성한다.<br>
	 * @param field 필드 객체
	 * @param value 문자열 값을 갖는 필드 엘리먼트
	 */
	 public TuxByteFieldElement(WebtField field, float value) {
		super(field);
		int type = field.getFieldType();
		byteValue = Float.toString(value).getBytes();
		calcAlignedLength(type);
	 }

	/**
	 * 주어진 필드 객체에 문자열 값을 갖는 필드 엘리먼트를 생성한다.<br>
	 * @param field 필드 객체
	 * @param value 문자열 값을 갖는 필드 엘리먼트
	 */
	 public TuxByteFieldElement(WebtField field, double value) {
		super(field);
		int type = field.getFieldType();
		byteValue = Double.toString(value).getBytes();
		calcAlignedLength(type);
	 }

	/**
	 * The field must be a TuxFieldImpl. Type 7 adds a 0 terminator to the data section, and
	 * realDataLength1 exceeds realDataLength2 by 8 for FML32 or 4 otherwise. For example, 5 bytes
	 * of type 7 in FML32 give length2 6, padding 2, aligned 8 and length1 14. Types other than 7
	 * and 8 throw.
	 */
	private void calcAlignedLength(int type) {
		boolean isFML32 = ((TuxFieldImpl) field).isFML32();
		switch (type) {
			case 7 :
				if (isFML32) {
					realDataLength1 = byteValue.length + 9;
				} else {
					realDataLength1 = byteValue.length + 5;
				}
				realDataLength2 = byteValue.length + 1;
				paddingLength = (4 - realDataLength2 % 4) % 4;
				alignedLength = realDataLength2 + paddingLength;
				break;
	
			case 8 :
				if (isFML32) {
					realDataLength1 = byteValue.length + 8;
				} else {
					realDataLength1 = byteValue.length + 4;
				}
				realDataLength2 = byteValue.length;
				paddingLength = (4 - realDataLength2 % 4) % 4;
				alignedLength = realDataLength2 + paddingLength;
				break;
	
			default : throw new WebtBufferException("invalid field type : " + type);
		}
	}
	
    public int getAlignedLength() {
        // Adds the three 4-byte ints serialize writes first (key, length1, length2), e.g. 8 + 12 =
        // 20.
        return alignedLength + 12;
    }

    public int getDataLength() {
        return realDataLength2;
    }

	public byte[] getPaddingBytes() {
		if (paddingLength == 0) {
			return null;
		} else {
			return new byte[paddingLength];
		}
	}


    public byte byteValue() throws WebtBufferException {
    	byte[] bytes = getAsBytes();
    	return bytes.length == 0 ? 0 : bytes[0];
    }

    public Double getAsNumber(String charset) throws WebtBufferException {
		checkValue();
        String tmp = getAsString(charset);
        try {
            return tmp == null ? null : new Double(tmp);
        } catch (NumberFormatException nfe) {
            throw new WebtBufferException(
                MessageUtil.getText("", 5004, tmp), nfe);
        }
    }

    public byte[] getAsBytes() throws WebtBufferException {
		checkValue();
        return byteValue;
    }

    public String getAsString(String charset) throws WebtBufferException {
		checkValue();
		try {
			return (charset == null)
				? new String(byteValue)
				: new String(byteValue, charset);
        } catch (UnsupportedEncodingException uee) {
        	throw new WebtBufferException(
        	MessageUtil.getText("", 5005, charset),
			uee);
        }
	}

		/**
		 * The write order must match getAlignedLength: key, length1, length2, data, the type 7
		 * terminator, then padding.
		 */
		public void serialize(DataOutputStream out) throws IOException {
			out.writeInt(field.getFieldKey());
			out.writeInt(realDataLength1);
			out.writeInt(realDataLength2);
			out.write(byteValue);
			if (field.getFieldType() == 7) {
				out.writeByte(0);
			}
			byte[] pad = getPaddingBytes();

			if (pad != null) {
				out.write(pad);
			}
        
		}
	
		private void checkValue() {
			if (byteValue == null) {
			throw new WebtBufferException(
				MessageUtil.getText("", 5003));
				}
		}
}
