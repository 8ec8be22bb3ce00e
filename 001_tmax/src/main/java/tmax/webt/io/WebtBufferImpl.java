/*
 * Each data-access method here throws WebtBufferException with code 4 and message 5000, filled
 * with getBufferTypeString(), so a subclass supports an access style only by overriding that
 * method. WebtCarrayBuffer overrides the byte and string forms and leaves the field methods
 * throwing. The constructors write a buffer type and an aligned size into the inherited header
 * rather than creating one. clear() only zeroes the header's svci length, so subclasses that hold
 * data call super.clear() and then drop their own storage.
 */
package tmax.webt.io;

import java.util.Vector;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.util.MessageUtil;

/**
 * Base class of the Tmax buffers; operations a buffer type does not support throw.
 */
public abstract class WebtBufferImpl extends WebtBuffer {

    /**
     * Keeps the given header's type and sizes exactly as they are.
     */
    public WebtBufferImpl(WebtHeader header) {
        super(header);

    }

    /**
     * Writes buftype and size into the header that the implicit WebtBuffer constructor supplies.
     */
    public WebtBufferImpl(int buftype, int size) {
        header.setBufferType(buftype);
        header.setAlignedSize(size);
    }

    /**
     * Same as the two-argument form, with a default aligned size of 1024.
     */
    public WebtBufferImpl(int buftype) {
        header.setBufferType(buftype);
        header.setAlignedSize(1024);
    }

    /**
     * Each unsupported operation fails with code 4 and message 5000 naming this buffer's type, so
     * the caller can tell which buffer rejected the call.
     */
    public void setString(String val, String charset) throws WebtBufferException {
        throw new WebtBufferException(4,
                MessageUtil.getText("", 5000, getBufferTypeString()));
    }

    public String getString(String charset) throws WebtBufferException {
        throw new WebtBufferException(4,
                MessageUtil.getText("", 5000, getBufferTypeString()));
    }

    public void setBytes(byte[] val) throws WebtBufferException {
        throw new WebtBufferException(4,
                MessageUtil.getText("", 5000, getBufferTypeString()));

    }

    public void setBytes(byte[] val, boolean doCopy) throws WebtBufferException {
        throw new WebtBufferException(4,
                MessageUtil.getText("", 5000, getBufferTypeString()));
    }

    public byte[] getBytes() throws WebtBufferException {
        throw new WebtBufferException(4,
                MessageUtil.getText("", 5000, getBufferTypeString()));
    }

    public byte[] getBytes(boolean doCopy) throws WebtBufferException {
        throw new WebtBufferException(4,
                MessageUtil.getText("", 5000, getBufferTypeString()));
    }

    /**
     * WebtCarrayBuffer does not override the field methods, so on a carray buffer these calls
     * always reach this throw.
     */
    public WebtField createField(int fldkey) throws WebtBufferException {
        throw new WebtBufferException(4,
                MessageUtil.getText("", 5000, getBufferTypeString()));
    }

    public WebtField createField(String fldkeyName) throws WebtBufferException {
        throw new WebtBufferException(4,
                MessageUtil.getText("", 5000, getBufferTypeString()));
    }

    public WebtField getField(int fldkey) throws WebtBufferException {
        throw new WebtBufferException(4,
                MessageUtil.getText("", 5000, getBufferTypeString()));
    }

    public WebtField getField(String fldkeyName) throws WebtBufferException {
        throw new WebtBufferException(4,
                MessageUtil.getText("", 5000, getBufferTypeString()));
    }

    public WebtField removeField(int fldkey) throws WebtBufferException {
        throw new WebtBufferException(4,
                MessageUtil.getText("", 5000, getBufferTypeString()));
    }

    public WebtField removeField(String fldkeyName) throws WebtBufferException {
        throw new WebtBufferException(4,
                MessageUtil.getText("", 5000, getBufferTypeString()));

    }

    public Vector getFields() throws WebtBufferException {
        throw new WebtBufferException(4,
                MessageUtil.getText("", 5000, getBufferTypeString()));

    }

    public Vector getFieldKeyNames() throws WebtBufferException {
        throw new WebtBufferException(4,
                MessageUtil.getText("", 5000, getBufferTypeString()));

    }

    /**
     * Setting the svci length to 0 marks the header as empty. Subclass data is left for the
     * subclass to clear.
     */
    public void clear() {
        header.setSvciLen(0);
    }

    public byte[] getBytes(int offset, int length) throws WebtBufferException {
        throw new WebtBufferException(4,
                MessageUtil.getText("", 5000, getBufferTypeString()));
    }

    public String getString(int offset, int length) throws WebtBufferException {
        throw new WebtBufferException(4,
                MessageUtil.getText("", 5000, getBufferTypeString()));
    }

    /**
     * Delegates with off = offset and len = value.length − offset. For example, setBytes(2, a) on
     * a 10-byte array becomes setBytes(a, 2, 8).
     */
    public int setBytes(int offset, byte[] value) throws WebtBufferException {
        return this.setBytes(value, offset, value.length - offset);
    }

    /**
     * Subclasses override this three-argument form, and the offset-first form above reaches it.
     */
    public int setBytes(byte[] value, int off, int len) throws WebtBufferException {
        throw new WebtBufferException(4,
                MessageUtil.getText("", 5000, getBufferTypeString()));
    }

    public int setString(int offset, String value) throws WebtBufferException {
        throw new WebtBufferException(4,
                MessageUtil.getText("", 5000, getBufferTypeString()));
    }
}
