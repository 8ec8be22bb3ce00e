/*
 * Serves stream reads from a pipe socket by filling a reused direct buffer through the native read
 * and copying the bytes out.
 */
package tmax.webt.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a pipe socket through its native read (into a direct buffer, as the channel does).
 */
public class PipeInputStream extends InputStream {
	private final PipeSocketImpl impl;
	private final ByteBuffer buffer = ByteBuffer.allocateDirect(8192);

	public PipeInputStream(int fd, PipeSocketImpl impl) {
		this.impl = impl;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		// A native result of 0 bytes is also reported as end of stream.
		return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xff;
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (impl.isClosed())
			throw new IOException("pipe closed");
		buffer.clear();
		// One call reads at most the buffer's 8192 bytes. For example, len 20000 asks the native
		// read for 8192.
		int n = impl.read(buffer, Math.min(len, buffer.capacity()));
		if (n > 0)
			buffer.get(b, off, n);
		return n;
	}

	public void close() throws IOException {
		impl.close();
	}
}
