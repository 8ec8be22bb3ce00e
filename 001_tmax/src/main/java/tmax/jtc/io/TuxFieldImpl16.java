/*
 * Narrows key handling to 16-bit keys by overriding the type lookup; construction, storage of
 * elements and serialization come unchanged from TuxFieldImpl, and isFML32 reports false so
 * callers can tell the two key widths apart.
 */
package tmax.jtc.io;

import tmax.webt.WebtBufferException;
import tmax.webt.util.MessageUtil;

/**
 * 16-bit key variant. The type sits in bits 13 to 15 of the key; everything else is inherited.
 */
public class TuxFieldImpl16 extends TuxFieldImpl {

    private static final int TUX_FB_CHAR = 0x4000;
    private static final int TUX_FB_SHORT = 0x0000;
    private static final int TUX_FB_LONG = 0x2000;
    private static final int TUX_FB_FLOAT = 0x6000;
    private static final int TUX_FB_DOUBLE = 0x8000;
    private static final int TUX_FB_STRING = 0xA000;
    private static final int TUX_FB_CARRAY = 0xC000;

    /**
     * The superclass constructor calls resolveTuxFieldType, which dispatches to the override below
     * and sets fieldType and numericType; the static constants it reads are already available at
     * that point.
     */
    public TuxFieldImpl16 (TuxFieldBuffer fbuf, int key, String charset)
        throws WebtBufferException
    {
        super(fbuf, key, charset);
    }

    boolean isFML32()
    {
        return false;
    }

    // maps the type bits of the 16-bit field key to the field type code
    protected int resolveTuxFieldType(int key)
    {
        // The mask keeps only bits 13 to 15, so key 0xA005 gives 0xA000, which is a string with
        // type code 7 and numericType false; 0xE000 is the one masked value that is not matched
        // and throws.
        int type = key & 0xE000;
        switch (type) {
        case TUX_FB_SHORT:
            numericType = true;
            return 2;
        case TUX_FB_CHAR:
            numericType = true;
            return 1;
        case TUX_FB_LONG:
            numericType = true;
            return 4;
        case TUX_FB_FLOAT:
            numericType = true;
            return 5;
        case TUX_FB_DOUBLE:
            numericType = true;
            return 6;
        case TUX_FB_STRING:
            numericType = false;
            return 7;
        case TUX_FB_CARRAY:
            numericType = false;
            return 8;
        default:
            throw new WebtBufferException(
                MessageUtil.getText("", 5012, String.valueOf(type)));
        }
    }
}
