/*
 * Closes the given socket when run as a thread, so the caller need not wait on close; it logs
 * before and after closing when the journal allows, and discards any exception or throwable.
 */
package tmax.jtc.io;

import java.net.Socket;

import tmax.common.util.logging.Journal;

class SocketCloser extends Thread {

	private Socket socket;

	private Journal logger;

	public SocketCloser(Socket sock, Journal jnl) {
		socket = sock;
		logger = jnl;
	}

	public void run() {
		try {
			if (!socket.isClosed()) {
				if (logger.isLoggable(-2147483647))
					logger.dev("socket close start");
				socket.close();
				if (logger.isLoggable(-2147483647))
					logger.dev("socket close end");
			} else {
				if (logger.isLoggable(-2147483647))
					logger.dev("socket is closed");
			}
		} catch (Exception e) {
		}
		catch (Throwable t) {
		}
	}
}
