/*
 * Presents a named-pipe connection as a java.net.Socket so socket-based code can use it. The
 * static block reads TMAXDIR through the native getenv, strips one trailing separator and records
 * the platform byte order. The constructor refuses to proceed when that directory is null or
 * empty. connect joins the directory with the endpoint's path, and reads, writes, options and
 * close are all passed to one PipeSocketImpl. The given channel is only stored for getChannel.
 */
package tmax.webt.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class PipeSocket extends Socket {
	public static String TMAX_PIPE_PATH;
	private SocketChannel sc;
	private String path;
	private boolean connected;
	private int port;
	private String address;
	private PipeSocketImpl impl;
	private boolean shutIn;
	private boolean shutOut;
    public static boolean BIG_ENDIAN;

	static {
		TMAX_PIPE_PATH = PipeSocketImpl.getenv("TMAXDIR");
		// Dropping one trailing separator avoids a doubled one in connect, for example "/opt/dir/"
		// becomes "/opt/dir", and a pipe path "p" then gives "/opt/dir/p".
		if(TMAX_PIPE_PATH != null && TMAX_PIPE_PATH.endsWith(File.separator)) {
			TMAX_PIPE_PATH = TMAX_PIPE_PATH.substring(0, TMAX_PIPE_PATH.length()-1);
		}

        BIG_ENDIAN = PipeSocketImpl.isBigEndian();
	}
	
	public PipeSocket(SocketChannel sc) throws IOException {
		// Checked before PipeSocketImpl is created, so a missing directory fails without calling
		// the native pipeSocket.
		if(TMAX_PIPE_PATH == null || TMAX_PIPE_PATH.equals("")) {
			throw new IOException("TMAXDIR not set");
		} 
		this.sc = sc;
		
		impl = new PipeSocketImpl();
	}
	
	public String getPath() {
		return this.path;
	}
	
	public InetAddress getInetAddress() {
		try {
			if(address!=null) return InetAddress.getByName(address);
			else return InetAddress.getLocalHost();
		} catch(Exception e) {
			return null;
		}
	}
	
	public InetAddress getLocalAddress() {
		try {
			return InetAddress.getLocalHost();
		} catch(Exception e) {
			return null;
		}
	}
	
	
	
	public int getPort() {
		return port;
	}
	
	public int getLocalPort() {
		return port;
	}
	
	public InputStream getInputStream() throws IOException {
		return impl.getInputStream();
	}
	
	public OutputStream getOutputStream() throws IOException {
		return impl.getOutputStream();
	}
	
	public void setSoTimeout(int timeout) throws SocketException {
		impl.setSoTimeout(timeout);
	}

	public int getSoTimeout() throws SocketException {
		return impl.getSoTimeout();
	}
	
	/**
	 * Sizes of 0 or less are rejected before the descriptor is touched.
	 */
	public void setSendBufferSize(int size) throws SocketException {
	    if(size <= 0) {
	      throw new IllegalArgumentException("invalid buffer size " + size);
	    }
	    impl.setSendBufferSize(size);
	 }
	
	public int getSendBufferSize() throws SocketException {
		return impl.getSendBufferSize();
	}

	public void setReceiveBufferSize(int size) throws SocketException {
		impl.setReceiveBufferSize(size);
	}

	public int getReceiveBufferSize() throws SocketException {
		return impl.getReceiveBufferSize();
	}
	
	public void setTcpNoDelay(boolean on) throws SocketException {
		impl.setTcpNoDelay(on);		
	}

	public boolean getTcpNoDelay() throws SocketException {
		return impl.getTcpNoDelay();
	}

	public void setSoLinger(boolean on, int val) throws SocketException {
		impl.setSoLinger(on, val);		
	}

	public int getSoLinger() throws SocketException {
		return impl.getSoLinger();		
	}
	
	public boolean getKeepAlive() throws SocketException {
		return impl.getKeepAlive();
	}
	
	public void setKeepAlive(boolean on) throws SocketException {
		impl.setKeepAlive(on);
	}
	
  	/**
  	 * Synchronized so concurrent closes reach impl.close one at a time; impl.close ignores any
  	 * call after the first, and connected simply ends false.
  	 */
  	synchronized public void close() throws IOException { 
		impl.close();
		connected = false;
	}

	public String toString() {
		return "namedpipe("+path+")";
	}
	
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		// The endpoint must be a PipeSocketAddress or the cast throws ClassCastException;
		// connected becomes true only if impl.connect returns without throwing.
		path = TMAX_PIPE_PATH+"/"+((PipeSocketAddress)endpoint).getPath();
		impl.connect(path, timeout);
		connected = true;	
	}
	
	public SocketChannel getChannel() {
		return sc;
	}
	
	public void setBlocking(boolean block) throws IOException {
		impl.setBlocking(block);		
	}
	
	public void bind(SocketAddress endpoint) throws IOException {
	}
	
	public int write(ByteBuffer src) {
		// Offers every remaining byte (limit minus position), and the current position is passed
		// on as the start offset.
		int wsize = src.limit() - src.position();
		int len = impl.write(src, wsize);
		// The position advances only by the count written, so a partial write leaves the rest for
		// the next call; a negative native result is reported as 0 bytes written.
		if(len > 0)
			src.position(src.position() + len);
		if(len < 0) len = 0;
		return len;
	}
	
	public int getFileDescriptor() {
		return impl.getFileDescriptor();
	}

	/**
	 * Unlike write, a negative native result is returned to the caller unchanged; only a positive
	 * count advances the position.
	 */
	public int read(ByteBuffer dst) {
		int rsize = dst.limit() - dst.position();
        int len = impl.read(dst, rsize);
        if(len > 0)
        	dst.position(dst.position() + len);
		return len;
	}
	
	/**
	 * Each shut flag is set only after the native call returns normally, so a throwing call leaves
	 * isInputShutdown or isOutputShutdown false.
	 */
	public void shutdownInput() throws IOException {
		impl.shutdownInput();
		shutIn = true;
	}
	
	public void shutdownOutput() throws IOException {
		impl.shutdownOutput();
		shutOut = true;
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	public void setOOBInline(boolean on) throws SocketException {
		
	}
	
	public void sendUrgentData(int data) throws IOException {
        throw new SocketException("Urgent data not supported");
    }

    /**
     * Traffic class is not supported on a named pipe.
     *
     * @param tc an <code>int</code> value for the bitset.
     * @throws SocketException always
     */
    public void setTrafficClass(int tc) throws SocketException {
    	throw new SocketException("set traffic class not supported");
    }

    /**
     * Traffic class is not supported on a named pipe.
     *
     * @throws SocketException always
     */
    public int getTrafficClass() throws SocketException {
    	throw new SocketException("set traffic class not supported");
    }

	
	/**
	 * Address reuse is not configurable: the setter ignores its argument and the getter always
	 * answers true.
	 */
	public void setReuseAddress(boolean on) throws SocketException {
	}
	
	public boolean getReuseAddress() throws SocketException {
		return true;
	}
	
	
	public boolean isBound() {
		return false;
	}
	
	public boolean isClosed() {
		return impl.isClosed();
	}
	
	public boolean isInputShutdown() {
		return shutIn;
	}
	
	public boolean isOutputShutdown() {
		return shutOut;
	}

}
