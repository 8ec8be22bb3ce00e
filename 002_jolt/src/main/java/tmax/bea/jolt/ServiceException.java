package tmax.bea.jolt;

/**
 * Error of a service request that is neither a service failure nor a transaction error.
 */
public class ServiceException extends JoltException
{
    protected ServiceException(String msg, Exception exception)
    {
        super(msg, exception);
    }

    protected ServiceException(int errno, Object obj, String msg, Exception exception)
    {
        super(errno, obj, msg, exception);
    }
}
