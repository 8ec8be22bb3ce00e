package tmax.jtmax.engine;

/**
 * A context part (listener socket, work manager, service signature) that could not be set up.
 */
public class StartingException extends Exception {

	public StartingException(String message) {
		super(message);
	}
}
