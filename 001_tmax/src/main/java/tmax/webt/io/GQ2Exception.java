/*
 * Signals a GQ2 failure as a WebtServiceException, keeping the cause and received buffer in the
 * superclass while carrying its own GQ2 error code, which getGQ2Error returns unchanged.
 */
package tmax.webt.io;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtServiceException;

public class GQ2Exception extends WebtServiceException {
    public GQ2Exception(int gq2Errno, String msg, Throwable t, WebtBuffer rxBuffer) {
        // The superclass receives a fixed service code; the GQ2-specific code is stored separately
        // in gq2Errno.
        super(11, msg, t, rxBuffer);
        this.gq2Errno = gq2Errno;
    }

    private int gq2Errno;

    public int getGQ2Error() {
        return gq2Errno;
    }
    
    /**
     * Codes that getGQ2Error can report: GQ2OK is zero and the rest run down from -1 to -21, so
     * callers compare the stored value against these constants.
     */
    public static final int GQ2OK		= 0;
    public static final int GQ2EINVAL	= -1;
    public static final int GQ2EOS		= -2;
    public static final int GQ2ESYSTEM	= -3;
    public static final int GQ2ETIME	= -4;
    public static final int GQ2EITYPE	= -5;
    public static final int GQ2EOTYPE	= -6;
    public static final int GQ2ELIMIT	= -7;
    public static final int GQ2ESHMFULL	= -8;
    public static final int GQ2EMAXCHL	= -9;
    public static final int GQ2EDUPKEY	= -10;
    public static final int GQ2ECONF	= -11;
    public static final int GQ2EENABLE	= -12;
    public static final int GQ2EKEYSIZE	= -13;
    public static final int GQ2EKEY		= -14;
    public static final int GQ2EDELCHL	= -15;
    public static final int GQ2EPROTO=  -16;
    public static final int GQ2ENOMEM=  -17;
    public static final int GQ2ENOKEY =	-18;
    public static final int GQ2ENODATA=	-19;	
    public static final int GQ2ESUSPEND=-20;	
    public static final int GQ2EMAXNO = -21;
    
}
