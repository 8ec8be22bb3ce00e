/*
 * Holds an integer connection and session state for subclasses, with named constants for each
 * stage and a readable label for every value. connected() moves to STARTED and wakes threads
 * waiting on this object's monitor. setState changes the value without notifying anyone.
 */
package tmax.jtc.util;

public abstract class State {

	protected int state;

	/* Basic Status */
	public static final int CLOSED          = 0;

	// Connection Status
	public static final int CONNECTED       = 1;

	// Application Status
	public static final int INITED       	= 2;
	
	// Session Status
	public static final int STARTED         = 3;
	
	// communication broken 
	public static final int SHUTDOWN        = 99;
	
	public int getState() { return state; }
    
	/**
	 * True only in STARTED, not in CONNECTED.
	 */
	protected boolean isConnected() { return state == STARTED; }

    protected void setState(int state) { this.state = state; }
    
	public synchronized void connected() {
		state = STARTED;
		notifyAll();
	}

    public String stateToString() { return stateToString(state); }

	 private String stateToString(int state) {
		switch (state) {
		case CLOSED: return "NOT_CONNECTED";
		case CONNECTED: return "CONNECTION_ESTABLISHED & NOT_READY";
		case INITED: return "CONNECTION_ESTABLISHED & READY";
		case STARTED: return "CONNECTION_ESTABLISHED & SESSION_ESTABLISHED";
		// 99 is the SHUTDOWN value.
		case 99: 
			return "CONNECTION_SHUTDOWN";
		default: return "INVALID STATE : " + state;
		}
	}

}
