/*
 * Base exception for this package's session errors, passing a message, an error number with a
 * domain object, or a cause to JoltException.
 */
package tmax.bea.jolt.pool;

import tmax.bea.jolt.JoltException;

/**
 * EntJolt 관련 예외
 *
 */
public class SessionException extends JoltException {
    public SessionException(String message) {
        super(message);
    }

    public SessionException(String message, Exception ex) {
        super(message,ex);
    }
    public SessionException(int errno, Object domain, Exception e) {
    	super(errno,domain,e);
    }
    public SessionException(int errno, Object domain, String message) {
    	super(errno,domain,message);
    }
    public SessionException(int errno, Object domain, String message, Exception ex) {
        super(errno,domain,message,ex);
    }
    /**
     * Exposes the error number given to the errno constructors as the application code.
     */
    public int getApplicationCode(){
    	return getErrno();
    }
}
