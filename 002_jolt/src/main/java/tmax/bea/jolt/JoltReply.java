/*
 * Holds the Message given to its package-private constructor and returns it unchanged.
 */
package tmax.bea.jolt;

public class JoltReply {
	private Message message;
	
	JoltReply(Message message) {
		this.message = message;
	}	
	
	public Message getMessage() {
		return message;
	}
}
