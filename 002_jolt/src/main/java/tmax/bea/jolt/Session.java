package tmax.bea.jolt;

/**
 * Base of JoltSession. JoltTransaction casts any Session it receives to JoltSession.
 */
public abstract class Session
{
    /**
     * end jolt session connection to tmax
     * @exception SessionException
     */
    public abstract void endSession() throws SessionException;

}
