/*
 * Exposes a PipeSocket through the NIO SocketChannel API so a pipe connection can be registered
 * with PipeSelector. The constructor creates the PipeSocket, and reads, writes, blocking mode,
 * shutdown and close are passed on to it. Connecting finishes inside connect, which always returns
 * true, so no connection is ever pending. Scatter and gather transfers throw EOFException, and
 * options and addresses are not kept.
 */
package tmax.webt.net;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Set;

public class WebtPipeSocketChannel extends SocketChannel {
	private Socket sock;
		
	public WebtPipeSocketChannel(SelectorProvider provider) throws IOException {
		super(provider);
		// If PipeSocket throws, for example when TMAXDIR is unset, the IOException reaches the
		// caller like any other connect failure.
		sock = new PipeSocket(this);
	}	
	
	public Socket socket() {
		return sock;
	}
	
	public boolean isConnected() {
		return sock.isConnected();
	}
	
	public boolean isConnectionPending() {
		return false;
	}
	
	public boolean connect(SocketAddress remote) throws IOException {
        sock.connect(remote);
		return true;
	}

	public boolean finishConnect() throws IOException {
		return true;
	}

	/**
	 * Casts to PipeSocket because the plain Socket type has no ByteBuffer read or write.
	 */
	public int read(ByteBuffer dst) throws IOException {
		return ((PipeSocket)sock).read(dst);
	}
	
	public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
		throw new EOFException();
	}

	public int write(ByteBuffer src) throws IOException {
		return ((PipeSocket)sock).write(src);
	}
	
	public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
		throw new EOFException();
	}
	
	/**
	 * Called by the NIO close path; closing the PipeSocket leads to PipeSocketImpl.close, which
	 * releases the descriptor only once.
	 */
	protected void implCloseSelectableChannel() throws IOException {
		sock.close();
	}

	protected void implConfigureBlocking(boolean block) throws IOException {
		((PipeSocket)sock).setBlocking(block);
	}
	
	/**
	 * Used by PipeSocketImpl.pipeSelect to put this channel's descriptor into the native wait.
	 */
	public int getFileDescriptor() {
		return ((PipeSocket)sock).getFileDescriptor();
	}

	public SocketChannel bind(SocketAddress local) throws IOException {
		sock.bind(local);
		return this;
	}

	/**
	 * Options are accepted and discarded.
	 */
	public <T> SocketChannel setOption(SocketOption<T> name, T value) throws IOException {
		return this;
	}

	public <T> T getOption(SocketOption<T> name) throws IOException {
		return null;
	}

	public Set<SocketOption<?>> supportedOptions() {
		return null;
	}

	public SocketChannel shutdownInput() throws IOException {
		sock.shutdownInput();
		return this;
	}

	public SocketChannel shutdownOutput() throws IOException {
		sock.shutdownOutput();
		return this;
	}

	public SocketAddress getRemoteAddress() throws IOException {
		return null;
	}

	public SocketAddress getLocalAddress() throws IOException {
		return null;
	}
}
