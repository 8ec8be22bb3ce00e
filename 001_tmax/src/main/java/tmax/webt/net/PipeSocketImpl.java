/*
 * Wraps the native webt library, keeping one descriptor in a TmaxFileDescriptor and passing its
 * number to each native call. The no-argument constructor only obtains a descriptor and leaves the
 * object marked closed until connect. The path constructor connects at once. Reads and writes pass
 * a ByteBuffer with its position and a length. The static pipeSelect turns selection keys into
 * descriptor arrays for one native wait, then maps the results back to ready keys. The socket
 * timeout is only stored here and exposed to the package through getTimeout.
 */
package tmax.webt.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PipeSocketImpl {
	private String path;
	private TmaxFileDescriptor fd;
	private int timeout = 0;
	/**
	 * Starts true, so a socket that holds a descriptor but has not connected yet reports isClosed.
	 */
	private boolean closed = true;
	private int sotimeout = 0;
	/**
	 * Set once by close and never cleared, unlike closed, which connect sets back to false.
	 */
	private boolean released;
	
	static {
		// A load failure is only printed, so the class still initialises and the first native call
		// fails instead.
		try {
			System.loadLibrary("webt");
		} catch(Throwable e) {
			System.err.println("cannot load webt runtime library");
		}		
	}
	
	static native boolean isBigEndian();

	static native String getenv(String name);
	private static native int pipeSelect(int[] readFds, int readCount, int[] writeFds, int writeCount, int tvSec, int tvUsec, byte[] readResult, byte[] writeResult);
	
	private native int pipeSocket() throws IOException;
	private native int pipeConnect(String path) throws IOException;  
 	private native int pipeConnect2(int fd, String path, int timeout) throws IOException;
	private native void pipeClose(int fd) throws IOException;
	
	private native void setBlocking(int fd, int mode) throws SocketException;
	
	private native int pipe_write_nb_byte_buffer(int fd, ByteBuffer src, int wstart, int wsize);
	private native int pipe_read_nb_byte_buffer(int fd, ByteBuffer dst, int rstart, int rsize);
	
	private native void setReceiveBufferSize(int fd, int size);
	private native int getReceiveBufferSize(int fd);

	private native void setSendBufferSize(int fd, int size);
	private native int getSendBufferSize(int fd);
	
	private native void setSoLinger(int fd, boolean on, int val);
	private native int getSoLinger(int fd);
	
	private native void setKeepAlive(int fd, boolean on);
	private native boolean getKeepAlive(int fd);

	
	
	private native void setTcpNoDelay(int fd, boolean on);
	private native boolean getTcpNoDelay(int fd);
	
	private native void shutdownOutput(int fd);
	private native void	shutdownInput(int fd);
	
 	public PipeSocketImpl() throws IOException {
		fd = new TmaxFileDescriptor(pipeSocket());
	}
	
	public PipeSocketImpl(String path) throws IOException {
		this.path = path;
		fd = new TmaxFileDescriptor(pipeConnect(path));
		closed = false;
	}
	
	public InputStream getInputStream() throws IOException {
		return new PipeInputStream(fd.getFileDescriptor(), this);
	}
	
	public OutputStream getOutputStream() throws IOException {
		return new PipeOutputStream(fd.getFileDescriptor());
	}
	
	int getTimeout() {
		return sotimeout;
	}
	
 	/**
 	 * Closing twice (channel, then socket) releases the descriptor once: its number may already
 	 * belong to another file.
 	 */
 	public void close() throws IOException {
 		if (released) return;
 		released = true;
		pipeClose(fd.getFileDescriptor());
		closed = true;
	}    
	
 	public void connect(String path, int timeout) throws IOException { 	
 		// The native return value is ignored; a failure has to arrive as an IOException for closed
 		// to stay true.
 		pipeConnect2(fd.getFileDescriptor(), path, timeout);
 		closed = false;
 	}
	
	public void setBlocking(boolean mode) throws IOException {
		int val = 0;
		if(mode) val = 1;
		setBlocking(fd.getFileDescriptor(), val);
	}

     public int write(ByteBuffer src, int wsize) {
        int ret = 0;
        	// The buffer's position is sent as the start offset with the byte count; the position
        	// is not moved here, PipeSocket.write does that.
        	ret = pipe_write_nb_byte_buffer(fd.getFileDescriptor(), src, src.position(), wsize);
            return ret;
    }

    /**
     * Builds two lists, one of keys with read interest and one with write interest; a key with
     * both appears in both. Index i in each descriptor array and result array belongs to index i
     * of its list, which is how results map back to keys.
     */
    public static Set pipeSelect(Set keys, long timeout) {
    	ArrayList rkeys = new ArrayList();
    	ArrayList wkeys = new ArrayList();
    	int[] orkeys;
    	int[] owkeys;
    	byte[] resultRkeys;
    	byte[] resultWkeys;
    	Iterator it = keys.iterator();
    	while(it.hasNext()) {
    		SelectionKey key = (SelectionKey)it.next();
    		if((key.interestOps()& SelectionKey.OP_READ) == SelectionKey.OP_READ) {
    			rkeys.add(key);
    		}
    		if((key.interestOps()&SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE) {
    			wkeys.add(key);
    		}
    	}
    	// Arrays are sized from the lists, so with no keys both are empty and the native call
    	// receives counts of 0.
    	orkeys = new int[rkeys.size()];
    	owkeys = new int[wkeys.size()];
    	it = rkeys.iterator();
    	int i = 0;
    	while(it.hasNext()) {
    		SelectionKey key = (SelectionKey)it.next();
    		orkeys[i++] = ((WebtPipeSocketChannel)key.channel()).getFileDescriptor();
    	}
    	it = wkeys.iterator();
    	i = 0;
    	while(it.hasNext()) {
    		SelectionKey key = (SelectionKey)it.next();
    		owkeys[i++] = ((WebtPipeSocketChannel)key.channel()).getFileDescriptor();
    	}
    	resultRkeys = new byte[rkeys.size()];
    	resultWkeys = new byte[wkeys.size()];
    	
    	int tv_sec = 0;
    	int tv_usec = 0;
    	
    	// -1 waits without limit; otherwise milliseconds are split into seconds and microseconds
    	if(timeout == -1) {
    		tv_sec = -1;
    		tv_usec = 0;
    	} else if(timeout== 0){
    		tv_sec = 0;
    		tv_usec = 0;
    	} else {
    		// For example 2500 ms gives tv_sec 2 and tv_usec 500000.
    		tv_sec = (int)(timeout/1000);
    		tv_usec = (int)(timeout%1000*1000);
    	}
    	
    	// The native return value is unused; readiness is read only from the result arrays, where
    	// exactly 1 means ready.
    	pipeSelect(orkeys, orkeys.length, owkeys, owkeys.length, tv_sec, tv_usec, resultRkeys, resultWkeys);
    	
    	Set resultKeys = new HashSet();
    	
    	for(i=0; i<resultRkeys.length; i++) {
    		if(resultRkeys[i] == 1) {
    			PipeSelectionKey key = (PipeSelectionKey)rkeys.get(i);
    			key.readyOps(SelectionKey.OP_READ);
    			resultKeys.add(key);
    		}
    	}
    	
    	for(i=0; i<resultWkeys.length; i++) {
    		if(resultWkeys[i] == 1) {
    			PipeSelectionKey key = (PipeSelectionKey)wkeys.get(i);
    			// A key ready for both read and write has readyOps called for read and then for
    			// write, and the HashSet holds it once.
    			key.readyOps(SelectionKey.OP_WRITE);
    			resultKeys.add(key);
    		}
    	}
    	
    	return resultKeys;
    }
    
	public int getFileDescriptor() {
		return fd.getFileDescriptor();
	}
	
    public int read(ByteBuffer dst, int rsize) {
        int ret = 0;
            // As with write, the position is passed but not moved; PipeSocket.read advances it.
            ret = pipe_read_nb_byte_buffer(fd.getFileDescriptor(), dst, dst.position(), rsize);
            return ret;
    }

    public boolean isClosed() {
    	return closed;
    }

	
	public int getSoLinger() {
		return getSoLinger(fd.getFileDescriptor());
	}
	
	public void setSoLinger(boolean on, int val) {
		setSoLinger(fd.getFileDescriptor(), on, val);
	}
	
	/**
	 * Only stored; no native call is made, so the descriptor itself is unchanged.
	 */
	public void setSoTimeout(int timeout) {
		sotimeout = timeout;
	}
	
	public int getSoTimeout() {
		return sotimeout;
	}
	
	public void setSendBufferSize(int size) {
		setSendBufferSize(fd.getFileDescriptor(), size);
	}
	
	public int getSendBufferSize() {
		return getSendBufferSize(fd.getFileDescriptor());
	}
	
	public void setReceiveBufferSize(int size) {
		setReceiveBufferSize(fd.getFileDescriptor(), size);
	}
	
	public int getReceiveBufferSize() {
		return getReceiveBufferSize(fd.getFileDescriptor());
	}

	public void setTcpNoDelay(boolean on) {
		setTcpNoDelay(fd.getFileDescriptor(), on);		
	}

	public boolean getTcpNoDelay() {
		return getTcpNoDelay(fd.getFileDescriptor());
	}
	
	public boolean getKeepAlive() {
		return getKeepAlive(fd.getFileDescriptor());
	}
	
	public void setKeepAlive(boolean on) {
		setKeepAlive(fd.getFileDescriptor(), on);
	}
	
	public void shutdownInput() {
		shutdownInput(fd.getFileDescriptor());
	}
	
	public void shutdownOutput() {
		shutdownOutput(fd.getFileDescriptor());
	}
	
	/**
	 * The path field is set only by the path constructor, so after the no-argument constructor the
	 * address holds null.
	 */
	public SocketAddress getRemoteSocketAddress() {
		PipeSocketAddress sa = new PipeSocketAddress();
		sa.setAddress(path);
		return sa;
	}
	
}
