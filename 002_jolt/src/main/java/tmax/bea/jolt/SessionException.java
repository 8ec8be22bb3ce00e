/*
 * Session-level JoltException. Only the constructor that takes urcode fills the application code,
 * so getApplicationCode returns 0 for the others.
 */
package tmax.bea.jolt;

public class SessionException extends JoltException
{
    private int urcode;

    protected SessionException(String msg)
    {
        super(msg);
    }

    protected SessionException(String msg, Exception exception)
    {
        super(msg, exception);
    }

    protected SessionException(int urcode, int errno, Object obj, String msg)
    {
        super(errno, obj, msg, null);
        this.urcode = urcode;
    }

    protected SessionException(int errno, Object obj, String msg, Exception exception)
    {
        // Unlike the urcode constructor, this one passes the cause on to JoltException.
        super(errno, obj, msg, exception);
    }

	/**
	 * user return code를 리턴.
	 * @return int
	 */
    public int getApplicationCode()
    {
        return urcode;
    }
}
