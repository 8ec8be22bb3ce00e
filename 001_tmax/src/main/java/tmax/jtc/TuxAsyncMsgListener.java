/*
 * Callback for an asynchronous reply: handleEvent receives the buffer, and handleError receives
 * the failure.
 */
package tmax.jtc;

import tmax.jtc.io.TuxBuffer;

public interface TuxAsyncMsgListener {
	void handleEvent(TuxBuffer rcvBuffer);

	void handleError(Exception e);
}
