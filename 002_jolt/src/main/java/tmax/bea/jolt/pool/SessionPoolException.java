/*
 * Exception for failures to get a connection from a pool, built from a message, an error number
 * with a domain object, or a cause.
 */
package tmax.bea.jolt.pool;

import java.io.Serializable;

/**
 * EntJolt ConnectionPool 관련 예외
 */
public class SessionPoolException extends SessionException implements Serializable{
    public SessionPoolException(String message) {
        super(message);
    }
    public SessionPoolException(String message, Exception ex) {
        super(message,ex);
    }
    public SessionPoolException(int errno, Object domain, Exception e) {
    	super(errno,domain,e);
    }
    public SessionPoolException(int errno, Object domain, String message) {
    	super(errno,domain,message);
    }
    public SessionPoolException(int errno, Object domain, String message, Exception ex) {
        // Same constructors as SessionException; SessionPool uses the errno forms with the TP
        // error code of a failed connection attempt.
        super(errno,domain,message,ex);
    }
    
}
