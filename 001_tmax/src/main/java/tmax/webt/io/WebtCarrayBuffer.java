/*
 * Holds an opaque byte array as the body of a carray message. Every set and clear also sets the
 * header's svci length, to the new array's length or to 0. Setters take strings, encoded with a
 * charset that falls back to the platform default, or bytes, optionally sharing the caller's
 * array. Getters return the array, a copy or a decoded slice. serialize writes the header and then
 * svci-length bytes, while deserialize reads only the body and relies on the header already
 * holding the length, so it pairs with the WebtHeader constructor.
 */
package tmax.webt.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.Utility;

/**
 * Tmax Carray type buffer.
 */
public class WebtCarrayBuffer extends WebtBufferImpl {

    /**
     * Body bytes; null means empty. After setBytes(val, false) this is the caller's own array.
     */
    private byte[] carrayData;

    public WebtCarrayBuffer() {
        super(Webt.CARRAY_TYPE);
    }

    /**
     * Sets the inherited charset field directly, whereas the sized constructor goes through
     * setDefaultCharset.
     */
    public WebtCarrayBuffer(String charset) {
        super(Webt.CARRAY_TYPE);
        this.charset = charset;
    }

    public WebtCarrayBuffer(WebtHeader header) {
        super(header);
    }

    public WebtCarrayBuffer(int size, String charset) {
        super(Webt.CARRAY_TYPE, size);
        setDefaultCharset(charset);
    }

    public void setString(String value, String charset) throws WebtBufferException {
        // Null and "" both empty the body, so a later getString returns "".
        if (value == null || value.equals("")) {
            carrayData = null;
            header.setSvciLen(0);
        }
        else {
            if (charset == null) {
                carrayData = value.getBytes();
            }
            else {
                try {
                    carrayData = value.getBytes(charset);
                }
                catch (UnsupportedEncodingException uee) {
                    // An unsupported charset quietly falls back to the platform default.
                    carrayData = value.getBytes();
                }
            }
            header.setSvciLen(carrayData.length);
        }
    }

    public String getString(String charset) throws WebtBufferException {
        // An empty body reads as "" here but as null from getBytes().
        if (carrayData == null) {
            return "";
        }

        if (charset == null) {
            return new String(carrayData);
        }

        String result = null;

        try {
            result = new String(carrayData, charset);
        }
        catch (UnsupportedEncodingException uee) {
            result = new String(carrayData);
        }

        return result;
    }

    public void setBytes(byte[] val) throws WebtBufferException {
        // The one-argument form always copies, so later changes to val do not reach the buffer.
        setBytes(val, true);
    }

    public void setBytes(byte[] val, boolean doCopy) throws WebtBufferException {
        if (val == null) {
            carrayData = null;
            header.setSvciLen(0);
            return;
        }

        if (doCopy) {
            carrayData = new byte[val.length];
            System.arraycopy(val, 0, carrayData, 0, val.length);
        }
        else {
            carrayData = val;
        }

        header.setSvciLen(val.length);
    }

    public byte[] getBytes() throws WebtBufferException {

        return carrayData;
    }

    public byte[] getBytes(boolean doCopy) throws WebtBufferException {
        // Copies only on request. A null body returns null either way.
        if (doCopy && carrayData != null) {
            byte[] result = new byte[carrayData.length];
            System.arraycopy(carrayData, 0, result, 0, result.length);
            return result;
        }
        else {
            return carrayData;
        }
    }

    public byte[] getBytes(int offset, int length) throws WebtBufferException {
        if (carrayData == null) {
            return null;
        }

        int dataLen = carrayData.length;
        // Rejects a slice past the end. With 10 bytes, offset 8 and length 3 fails because 3 > 10
        // − 8.
        if ((offset >= dataLen) || (length > dataLen) || (length > (dataLen - offset))) {
            throw new WebtBufferException(MessageUtil.getText("", 5001, String.valueOf(dataLen),
                    String.valueOf(offset), String.valueOf(length)));
        }

        byte[] result = new byte[length];
        System.arraycopy(this.carrayData, offset, result, 0, length);

        return result;

    }

    public String getString(int offset, int length) throws WebtBufferException {
        if (carrayData == null) {
            return "";
        }

        int dataLen = carrayData.length;
        if (offset >= dataLen || length > dataLen || length > (dataLen - offset)) {
            throw new WebtBufferException(MessageUtil.getText("", 5001, String.valueOf(dataLen),
                    String.valueOf(offset), String.valueOf(length)));
        }

        byte[] value = new byte[length];
        System.arraycopy(this.carrayData, offset, value, 0, length);

        String result;

        // Unlike getString(String), this slice form decodes with the buffer's own charset field
        // rather than a parameter.
        if (charset != null) {
            try {
                result = new String(value, charset);
            }
            catch (UnsupportedEncodingException uee) {
                result = new String(value);
            }
        }
        else {
            result = new String(value);
        }
        return result;
    }

    public int setBytes(byte[] value, int offset, int length) throws WebtBufferException {

        if (value == null) {
            this.carrayData = null;
            header.setSvciLen(0);
            return 0;
        }

        int dataLen = value.length;

        // The body becomes a fresh copy of exactly length bytes. For example, off 2 and len 3 on
        // 10 bytes keeps bytes 2 to 4 and returns 3.
        if ((offset < 0) || (length < 0) || (offset + length > value.length)) {
            throw new WebtBufferException(MessageUtil.getText("", 5001, String.valueOf(dataLen),
                    String.valueOf(offset), String.valueOf(length)));
        }

        this.carrayData = new byte[length];
        System.arraycopy(value, offset, this.carrayData, 0, length);

        header.setSvciLen(this.carrayData.length);

        return this.carrayData.length;
    }

    public int setString(int offset, String value) throws WebtBufferException {
        if (value == null || value.equals("")) {
            this.carrayData = null;
            header.setSvciLen(0);
            return 0;
        }
        byte[] valueByte = null;
        if (charset != null) {
            try {
                valueByte = value.getBytes(charset);
            }
            catch (UnsupportedEncodingException uee) {
                valueByte = value.getBytes();
            }
        }
        else {
            valueByte = value.getBytes();
        }

        int dataLen = valueByte.length;

        // Offset counts encoded bytes, not characters, and the body keeps everything from it to
        // the end. "ABCDE" with offset 2 stores "CDE" and returns 3. An offset at or past the end
        // fails with message 5006.
        if (offset >= dataLen) {
            throw new WebtBufferException(MessageUtil.getText("", 5006, String.valueOf(dataLen),
                    String.valueOf(offset)));
        }

        int inputLen = dataLen - offset;

        this.carrayData = new byte[inputLen];
        System.arraycopy(valueByte, offset, this.carrayData, 0, inputLen);

        header.setSvciLen(this.carrayData.length);

        return this.carrayData.length;
    }

    /**
     * Resets the header length first and then drops the body, so both agree the buffer is empty.
     */
    public void clear() {
        // Header init
        super.clear();

        this.carrayData = null;

    }

    public void serialize(DataOutputStream out) throws IOException {

        // Header serialize
        header.serialize(out);

        // Carray data write
        if (this.carrayData != null && carrayData.length > 0) {
            // Writes svci-length bytes, which the setters keep equal to carrayData.length. An
            // empty body writes nothing after the header.
            out.write(carrayData, 0, header.getSvciLen());
        }
    }

    public void deserialize(DataInputStream in) throws IOException {

        // The header's svci length decides how many bytes are read. readFully throws EOFException
        // if the stream ends first.
        carrayData = readData(in, header.getSvciLen());
    }

    private static byte[] readData(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid data length " + length);
        }
        // Lengths up to 8192 are read into one array. Larger lengths are read in 8192-byte chunks
        // into a growing buffer, so an oversized length fails at end of stream rather than
        // allocating the whole array up front. For example, 20000 bytes arrive as 8192, 8192 and
        // 3616.
        int chunkSize = 8192;
        if (length <= chunkSize) {
            byte[] data = new byte[length];
            in.readFully(data);
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunkSize);
            in.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private String getDump(int length) {
        if (this.carrayData == null) {
            return "";
        }
        // Passes length to Utility.getDump and appends "..." when the body is longer; toString
        // uses 16.
        return Utility.getDump(carrayData, length) + ((this.carrayData.length > length) ? "..." : "");
    }

    public String toString() {
        return "[Carray Type Buffer] length[" + getDataLength() + "] data["
                + getDump(16) + "]";
    }

    public void bodySerialize(DataOutputStream out) throws IOException {
        // Carray data write, without the header's etc part
        if (this.carrayData != null && carrayData.length > 0) {
            // Writes the svci length minus the header's etc count, so 100 − 8 gives 92 bytes.
            out.write(carrayData, 0, header.getSvciLen() - header.getEtc());
        }
    }

    public void bodyDeserialize(DataInputStream in) throws IOException {
        // Mirrors bodySerialize. A negative length from the subtraction is rejected by readData
        // with an IOException.
        carrayData = readData(in, header.getSvciLen() - header.getEtc());
    }
}
