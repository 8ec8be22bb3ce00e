/*
 * Carries transaction failures from JoltTransaction, with the converted TP error as errno and the
 * WebtException as cause.
 */
package tmax.bea.jolt;

public class TransactionException extends JoltException
{
    protected TransactionException(String msg)
    {
        super(msg);
    }

    protected TransactionException(String msg, Exception exception)
    {
        super(msg, exception);
    }

    protected TransactionException(int errno, Object obj, String msg, Exception exception)
    {
        super(errno, obj, msg, exception);
    }
}
