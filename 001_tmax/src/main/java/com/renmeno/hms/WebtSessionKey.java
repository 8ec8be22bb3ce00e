/*
 * Holds a connection together with a session id as a mutable pair; either part can be replaced
 * through its setter after construction.
 */
package com.renmeno.hms;

public class WebtSessionKey {
	private WebtConnection connection;
	private int id; /* SessionID */

	public WebtSessionKey(WebtConnection conn, int sessid) {
		connection = conn;
		id = sessid;
	}

	public int getSessionID() {
		return id;
	}

	public WebtConnection getConnection() {
		return connection;
	}

	public void setSessionID(int sessid) {
		id = sessid;
	}

	public void setConnection(WebtConnection conn) {
		connection = conn;
	}
}
