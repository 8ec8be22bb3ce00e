/*
 * Wraps a domain status code fixed at construction. getStatus maps any code to its constant's
 * name, or to an invalid message for unknown codes.
 */
package tmax.jtc.util;

public abstract class Status {

	/* Domain status */
	public static final int CLOSED          = 0;
	public static final int CONNECTING      = 1;
	public static final int ESTABLISHING    = 2;
	public static final int CONNECTED       = 3;
	public static final int SHUTDOWN        = 99;
	private int status;
	
	public Status(int status) {
		this.status = status;
	}
	
	public int value() {
		return status;
	}
	
	/**
	 * The base class refuses every transition; a subclass must override this to allow one.
	 */
	public boolean isChangeableTo(Status status) {
		return false;
	}

	public String toString() {
		return getStatus(status);
	}
	
	public static String getStatus(int status) {
		switch(status) {
		case CLOSED :        return "CLOSED";
		case CONNECTING :    return "CONNECTING";
		case ESTABLISHING :  return "ESTABLISHING";
		case CONNECTED :     return "CONNECTED";
		case SHUTDOWN :      return "SHUTDOWN";
		default : 
			// An unknown code such as 5 gives "invalid domain status 5".
			return "invalid domain status " + status;
		}
	}
}
