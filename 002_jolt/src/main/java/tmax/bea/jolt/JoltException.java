package tmax.bea.jolt;

import tmax.webt.WebtException;

/**
 * Base of the jolt session, service and transaction exceptions. Unchecked, like WebtException.
 */
public class JoltException extends RuntimeException
{
    private int errno;

    public JoltException(String msg)
    {
        super(msg);
    }

    public JoltException(String msg, Exception exception)
    {
        super(msg, exception);
    }

    public JoltException(int errno, Object obj, String msg, Exception exception)
    {
        super(msg, exception);
        this.errno = errno;
    }

    public JoltException(int errno, Object obj, Exception exception)
    {
        super(exception);
        this.errno = errno;
    }

    public JoltException(int errno, Object obj, String msg)
    {
        super(msg);
        this.errno = errno;
    }

    public int getErrno()
    {
        return errno;
    }

    /**
     * Tmax tperrno to jolt errno: the XATMI codes (1 to TPEMATCH) are the same on both sides;
     * the Tmax-only codes become TPESYSTEM.
     */
    public static int convert(int tperrno)
    {
        return (tperrno > 0 && tperrno <= WebtException.TPEMATCH) ? tperrno : WebtException.TPESYSTEM;
    }
}
