package tmax.webt.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;

/**
 * Default implementation of service control buffers that complied with this product.
 * <br>
 * <code>WebtControlBuffer</code>는 프로토콜 헤더만으로 전송되는 제어형 메시지를 읽고, 쓸 수 있는 버퍼이다.
 * 따라서, 데이터의 길이는 0, 데이터는 없는 구조이며,
 * 이러한 메시지는 통신전용 제어 메시지로써, 유틸리티, Provider System의
 * 서비스 처리 상태를 묻는 서비스 코드로 사용된다.
 * <br>
 *
 *
 * @see WebtBuffer
 */
public class WebtControlBuffer extends WebtBufferImpl {
    /**
     * Service names written into the header for each control message type. The constructor picks
     * one by message type.
     */
    private String CONTROL_TPEND = "_tpend";
    private String CONTROL_TXCOMMIT = "_tx_commit";
    private String CONTROL_TXROLLBACK = "_tx_rback";
    private String CONTROL_XASTART = "_xa_start";
    private String CONTROL_XAEND = "_xa_end";
    private String CONTROL_XACOMMIT = "_xa_commit";
    private String CONTROL_XAROLLBACK = "_xa_rback";
    private String CONTROL_XAPREPARE = "_xa_prepare";

    private byte[] controlData;

    /**
     * creates a <code>WebtControlBuffer</code> with the header information.
     *
     */
    public WebtControlBuffer(WebtHeader header) {
        super(header);
    }

    /**
     * creates a <code>WebtControlBuffer</code> with given message code.
     *
     * @param msgtype the message type
     */
    public WebtControlBuffer(int msgtype) {
        super(9, 0);
        header.setMessageType(msgtype);
        // A control message carries only a header, so the data length starts at 0.
        header.setSvciLen(0);
        // Any message type not listed here gets no service name from this switch.
        switch (msgtype) {
            case 2:
                header.setSvciName(CONTROL_TPEND);
                break;
            case 149:
                header.setSvciName(CONTROL_XASTART);
                break;
            case 150:
                header.setSvciName(CONTROL_XAEND);
                break;
            case 32:
                header.setSvciName(CONTROL_TXCOMMIT);
                break;
            case 33:
                header.setSvciName(CONTROL_TXROLLBACK);
                break;
            case 112:
                header.setSvciName(CONTROL_XAPREPARE);
                break;
            case 113:
                header.setSvciName(CONTROL_XACOMMIT);
                break;
            case 114:
                header.setSvciName(CONTROL_XAROLLBACK);
                break;
        }

    }

    /**
     * sets the control data.
     * <br>
     * do the same thing about set byte[] value.
     *
     * @param value  control data
     * @param charset the character set used to convert String value to byte array.
     *
     * @see	WebtControlBuffer#setBytes
     * @exception	tmax.webt.WebtBufferException
     */
    public void setString(String value, String charset) throws WebtBufferException {
        // Null and empty strings both clear the data, and the length then becomes 0.
        if (value != null && !value.equals("")) {
            // A null charset, or one the platform does not support, falls back to the platform
            // default encoding.
            if (charset == null) {
                controlData = value.getBytes();
            } else {
                try {
                    controlData = value.getBytes(charset);
                } catch (UnsupportedEncodingException uee) {
                    controlData = value.getBytes();
                }
            }
            // The length counts exactly the encoded data, so "abc" gives 3.
            header.setSvciLen(controlData.length);
        } else {
            controlData = null;
            header.setSvciLen(0);
        }
    }

    /**
     * gets the control data.
     * <br>
     * do the same thing about get byte[] value.
     *
     * @return String value
     * @param charset the character set used to convert byte array to String value.
     *
     * @see	WebtControlBuffer#getBytes
     * @exception	tmax.webt.WebtBufferException
     */
    public String getString(String charset) throws WebtBufferException {
    	// No data reads back as an empty string, never as null.
    	if(controlData == null) return "";
        if (charset == null) return new String(controlData);
        try {
            return new String(controlData, charset);
        } catch (UnsupportedEncodingException uee) {
            return new String(controlData);
        }
    }

    /**
     * sets the control data.
     *
     * @param value 	control data
     * @exception	tmax.webt.WebtBufferException
     */
    public void setBytes(byte[] value) throws WebtBufferException {
        // Stores the array itself; the length is the array length.
        controlData = value;
        header.setSvciLen(value.length);
    }

    /**
     * gets the control data.
     *
     * @return control data
     * @exception	tmax.webt.WebtBufferException
     */
    public byte[] getBytes() throws WebtBufferException {
        return controlData;
    }

    public void deserialize(DataInputStream in) throws IOException {
        // The length comes from the header, so the header must already be read before this runs.
        int len = header.getSvciLen();
        if (len < 0) {
            throw new IOException("invalid control data length: " + len);
        }
        controlData = readData(in, len);
    }

    /**
     * Reads exactly len bytes in chunks of at most 8192, so a large declared length is not
     * allocated all at once. A len of 0 returns an empty array, and a stream that ends early
     * throws EOFException.
     */
    private static byte[] readData(DataInputStream in, int len) throws IOException {
        int chunkSize = Math.min(len, 8192);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0) {
            // read may return fewer bytes than asked for, so the loop repeats until remaining
            // reaches 0.
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) throw new EOFException();
            bos.write(chunk, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    public void serialize(DataOutputStream out) throws IOException {
        // The header is always written first. When the data is null, nothing follows it.
        header.serialize(out);
        if (controlData != null) out.write(controlData);
    }

}
