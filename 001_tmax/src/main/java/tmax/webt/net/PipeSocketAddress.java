/*
 * Holds the pipe path that PipeSocket.connect appends to the pipe directory.
 */
package tmax.webt.net;

import java.net.SocketAddress;

public class PipeSocketAddress extends SocketAddress {
	private String path;
	
	public void setAddress(String path) {
		this.path = path;
	}
	
	public String getPath() {
		return path;
	}
}
