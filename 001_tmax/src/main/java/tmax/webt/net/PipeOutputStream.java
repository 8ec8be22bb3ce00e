package tmax.webt.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a pipe socket descriptor through the native webt library (loaded by PipeSocketImpl).
 */
public class PipeOutputStream extends OutputStream {
	private final int fd;

	private native int pipeWrite(int fd, byte[] b, int off, int len) throws IOException;

	public PipeOutputStream(int fd) {
		this.fd = fd;
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = pipeWrite(fd, b, off, len);
			off += n;
			len -= n;
		}
	}
}
