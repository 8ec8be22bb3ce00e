/*
 * Holds a string message body as raw bytes without its terminating null. The header's svciLen and
 * aligned size are kept at the byte count plus one for that terminator, so an empty buffer has
 * size 1. Setters either encode text with a charset or take bytes up to the first zero byte.
 * Getters decode with the inherited charset and fall back to the platform default when the charset
 * name is unsupported. serialize writes the header, svciLen - 1 data bytes and a single zero;
 * deserialize expects the header to be read already and reads svciLen - 1 bytes back.
 */
package tmax.webt.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;
import tmax.webt.util.MessageUtil;

public class WebtStringBuffer extends WebtBufferImpl {

    /**
     * Encoded text without the trailing null; null and an empty array both mean no text, and
     * setSize keeps the header in step with it.
     */
    private byte[] stringData;

    public WebtStringBuffer() {
        // Both the no-argument and the charset constructors pass type 3 to the base class and
        // start at svciLen 1, the size of a lone terminator.
        super(3);
        getHeader().setSvciLen(1);
    }

    public WebtStringBuffer(String charset) {
        super(3);
        getHeader().setSvciLen(1);
        setDefaultCharset(charset);
    }

    public WebtStringBuffer(WebtHeader header) {
        // Starts with no data: stringData stays null until a setter or deserialize fills it,
        // whatever svciLen the given header holds.
        super(header);
    }

    @Override
    public void setString(String value, String charset)
            throws WebtBufferException {
        // Null and "" both clear the data and leave size 1. Unlike setBytes, the encoded bytes are
        // kept in full, with no scan for a zero byte.
        if (value != null && !value.equals("")) {
            if (charset == null) {
                stringData = value.getBytes();
            } else {
                try {
                    stringData = value.getBytes(charset);
                } catch (java.io.UnsupportedEncodingException uee) {
                    stringData = value.getBytes();
                }
            }
            // Example: "abc" in a one-byte charset gives 3 bytes and size 4.
            setSize(stringData.length + 1);
        } else {
            stringData = null;
            setSize(1);
        }
    }

    private void setSize(int size) {
        header.setSvciLen(size);
        // Both lengths get the same value; no padding is added here.
        header.setAlignedSize(size);
    }

    @Override
    public String getString(String charset) throws WebtBufferException {
        if (stringData == null) return "";
        if (charset != null) {
            try {
                return new String(stringData, charset);
            } catch (java.io.UnsupportedEncodingException uee) {
            }
        }
        return new String(stringData);
    }

    /**
     * Used by toString. It decodes at most max bytes and appends "..." when more remain, so 20
     * bytes with max 16 show 16 bytes plus "...". A multi-byte character cut at the limit decodes
     * to a replacement character.
     */
    private String getString(int max) throws WebtBufferException {
        if (stringData == null) return "";
        int length = Math.min(stringData.length, max);
        if (charset != null) {
            try {
                return new String(stringData, 0, length, charset) +
                        (stringData.length > max ? "..." : "");
            } catch (java.io.UnsupportedEncodingException uee) {
            }
        }
        return new String(stringData, 0, length) +
                (stringData.length > max ? "..." : "");
    }


    @Override
    public void setBytes(byte[] val) throws WebtBufferException {
        setBytes(val, true);
    }


    @Override
    public void setBytes(byte[] val, boolean clone) throws WebtBufferException {
        if (val == null) {
            stringData = null;
            setSize(1);
        } else {
            setBytes0(val, 0, val.length, clone);
        }
    }


    @Override
    public byte[] getBytes() throws WebtBufferException {
        // Returns the internal array itself, not a copy, or null when empty. Changes made by the
        // caller therefore alter the buffer without updating the header size.
        return stringData;
    }


    @Override
    public byte[] getBytes(boolean clone) throws WebtBufferException {
        if (stringData == null) return null;
        if (clone) {
            byte[] result = new byte[stringData.length];
            System.arraycopy(stringData, 0, result, 0, result.length);
            return result;
        }
        return stringData;
    }


    @Override
    public byte[] getBytes(int offset, int length) throws WebtBufferException {
        if (stringData == null) return null;
        int dataLen = stringData.length;
        // Rejects ranges that run past the data. Example: 10 bytes, offset 8, length 3 fails
        // because 3 > 10 - 8.
        if (offset >= dataLen || length > dataLen || length > dataLen - offset)
            throw new WebtBufferException(MessageUtil.getText("",
                    5001, String.valueOf(dataLen),
                    String.valueOf(offset), String.valueOf(length)));
        byte[] result = new byte[length];
        System.arraycopy(stringData, offset, result, 0, length);
        return result;
    }


    @Override
    public String getString(int offset, int length)
            throws WebtBufferException {
        if (stringData == null) return "";
        int dataLen = stringData.length;
        // Same range rule as getBytes(int, int). The slice is decoded on its own, so its ends
        // should fall on character boundaries.
        if (offset >= dataLen || length > dataLen || length > dataLen - offset)
            throw new WebtBufferException(MessageUtil.getText("",
                    5001, String.valueOf(dataLen),
                    String.valueOf(offset), String.valueOf(length)));
        byte[] value = new byte[length];
        System.arraycopy(stringData, offset, value, 0, length);
        String result;
        if (charset != null) {
            try {
                result = new String(value, charset);
            } catch (java.io.UnsupportedEncodingException uee) {
                result = new String(value);
            }
        } else result = new String(value);
        return result;
    }


    @Override
    public int setBytes(byte[] value, int off, int len)
            throws WebtBufferException {
        // This public form always copies the bytes it takes.
        return setBytes0(value, off, len, true);
    }


    private int setBytes0(byte[] value, int off, int len, boolean
            clone) throws WebtBufferException {
        if (value == null) {
            stringData = null;
            setSize(1);
            return 0;
        }
        // Example: off 2 and len 5 on a 6-byte array fail because 7 > 6.
        if (off < 0 || len < 0 || off + len > value.length)
            throw new WebtBufferException(MessageUtil.getText("",
                    5006, String.valueOf(value.length),
                    String.valueOf(off)));
        // data ends at the first null byte or at off + len
        int ind = off + len;
        int i = off;
        while (i < ind && value[i] != 0) i++;
        // An empty range, or a zero byte at off, leaves the buffer empty with size 1 and returns
        // 0.
        if (i == off) {
            stringData = null;
            setSize(1);
            return 0;
        }
        // The caller's array is kept uncopied only when clone is false, len spans the whole
        // array (which forces off to 0) and no zero byte ends the data early.
        if (clone || len < value.length || i < ind) {
            stringData = new byte[i - off];
            System.arraycopy(value, off, stringData, 0, i - off);
        } else {
            stringData = value;
        }
        // Example: {65, 66, 0, 67} with off 0 and len 4 stops at index 2, stores {65, 66}, sets
        // size 3 and returns 2.
        setSize(i - off + 1);
        return i - off;
    }


    @Override
    public int setString(int offset, String value)
            throws WebtBufferException {
        byte[] valueByte;
        if (value != null && !value.equals("")) {
            if (charset != null) {
                try {
                    valueByte = value.getBytes(charset);
                } catch (java.io.UnsupportedEncodingException uee) {
                    valueByte = value.getBytes();
                }
            } else valueByte = value.getBytes();
            // The offset counts bytes of the encoded string, not characters, and everything from
            // there to the end is taken. An offset equal to the encoded length empties the buffer;
            // a larger one makes len negative, and setBytes0 throws.
            return setBytes0(valueByte, offset,
                    valueByte.length - offset, true);
        }
        stringData = null;
        setSize(1);
        return 0;
    }


    @Override
    public void clear() {
        super.clear();
        // Drops the data after the base class has reset its state.
        stringData = null;
    }



    @Override
    public void serialize(DataOutputStream out) throws IOException {
        header.serialize(out);
        // Writes svciLen - 1 bytes from stringData, so the header length must match the array. The
        // zero terminator is written even for an empty buffer.
        if (stringData != null && stringData.length > 0) {
            out.write(stringData, 0, header.getSvciLen() - 1);
        }
        out.write(0);
    }



    @Override
    public void deserialize(DataInputStream in) throws IOException {
        // Only the body is read here; svciLen must already hold the value from the received
        // header.
        int len = header.getSvciLen(); // the real data length with null term
        if (len <= 0) {
            stringData = new byte[0];
        } else {
            stringData = readData(in, len - 1); // exclude null term
        }
    }

    private static byte[] readData(DataInputStream in, int length)
            throws IOException {
        // The first chunk is capped at 8192 bytes and then doubled up to length, so a large
        // declared length is only allocated as data actually arrives. Example: length 20000 reads
        // 8192, grows to 16384, then to 20000. readFully throws EOFException if the stream ends
        // early.
        byte[] data = new byte[Math.min(length, 8192)];
        int filled = 0;
        while (filled < length) {
            if (filled == data.length) {
                byte[] grown = new byte[(int) Math.min(
                        (long) data.length * 2, (long) length)];
                System.arraycopy(data, 0, grown, 0, filled);
                data = grown;
            }
            in.readFully(data, filled, data.length - filled);
            filled = data.length;
        }
        return data;
    }


    @Override
    public String toString() {
        return "[String Type Buffer] length[" + getDataLength() +
                "] data[" + getString(16) + "]";
    }


    public void bodySerialize(DataOutputStream out) throws IOException {
        // Same as serialize without the header, and with the header's etc count taken off svciLen.
        // stringData must hold at least svciLen - etc - 1 bytes.
        if (stringData != null && stringData.length - header.getEtc() > 0)
            out.write(stringData, 0, header.getSvciLen() - header.getEtc() - 1);
        out.write(0);
    }


    public void bodyDeserialize(DataInputStream in) throws IOException {
        // Mirrors bodySerialize: it reads svciLen - etc - 1 bytes, and a value of svciLen - etc at
        // or below zero yields an empty array.
        int len = header.getSvciLen() - header.getEtc();
        if (len <= 0) {
            stringData = new byte[0];
        } else {
            stringData = readData(in, len - 1); // exclude null term
        }
    }
}
