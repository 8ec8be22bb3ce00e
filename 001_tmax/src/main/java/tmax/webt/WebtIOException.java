/*
 * Exception with an error code, message and cause; the shorter constructors set the code to 0 and
 * the cause to null.
 */
package tmax.webt;

public class WebtIOException extends WebtException {
    public WebtIOException(String msg) {
        this(0, msg, null); 
    }

    public WebtIOException(int err, String msg) {
        this(err, msg, null); 
    }
    
    public WebtIOException(int err, String msg, Throwable reason) {
        super(err, msg, reason);    
    }
}
