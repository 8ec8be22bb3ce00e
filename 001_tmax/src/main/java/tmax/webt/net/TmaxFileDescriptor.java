package tmax.webt.net;

/**
 * The native descriptor number of a pipe socket.
 */
public class TmaxFileDescriptor {
	private final int fd;

	public TmaxFileDescriptor(int fd) {
		this.fd = fd;
	}

	public int getFileDescriptor() {
		return fd;
	}
}
