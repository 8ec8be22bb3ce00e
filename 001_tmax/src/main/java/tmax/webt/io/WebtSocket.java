package tmax.webt.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SocketChannel;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.net.PipeSocket;
import tmax.webt.net.PipeSocketAddress;
import tmax.webt.net.WebtPipeSocketChannel;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.TmaxAddress;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtProperties;
import tmax.webt.util.WebtTimer;

/** 
 * The WebtSocket class is wrapper that holds connection with socket
 * Application communicates with WebTService server with WebtSocket.
 * @see java.net.Socket
 */
public class WebtSocket {
	/** 
	 * the minimum value of the connection while connecting to socket.
	  */
	private static final int MIN_CONNECTION_INTERVAL = 6000;
    private final Journal logger;

	/**
	 * Socket for this connection.
	 */
	private Socket socket;
	
	/**
	 * WebtInputStream to read packet from socket 
	 */
	private WebtInputStream in;
	/**
	 * WebtOutputStream to write the buffer to socket
	 */
	private WebtOutputStream out;
	/**
	 * ID of this connection 
	 */
	private WebtConnectionID connectionID;

	
	/**
	 * Set to true only by a successful connectToServer; both close methods reset it even when
	 * closing fails.
	 */
	private boolean connected;
	
	/**
	 * the bind address of local. 
	 */
	private InetSocketAddress localBindAddress;
	
	/**
	 * create instance when connection is established.
	 * @param connectionID  ID of this connection  
	 */
	WebtSocket(WebtConnectionID connectionID) {
		this.connectionID = connectionID;
		logger = WebtLogger.getLogger(connectionID.getGroupName());
	}

	/**
	 * check the status of connection.
	 */
	synchronized boolean isConnected() {
		return connected;
	}

	/**
	 * check the status of socket connection.
	 */
	synchronized boolean isClosed() {
		return !connected;
	}

	/**
	 * establish connection between client and WebTService server
	 * @param address address of WebTService Listener server to communicate. 
	 * @param timeout timeout for connection
	 * @see TmaxAddress
	 */
	synchronized void connect(TmaxAddress address, long timeout) throws WebtIOException {
		logger.debug(MessageUtil.getText(connectionID, 1109, address, String.valueOf(timeout)));
		socket = connectSocket(address.getHostAddress(), address.getHostPort(), timeout);
	}

	/**
	 * close current socket 
	 */
	synchronized void close() throws WebtIOException {
		if (!connected)
			return;
		try {
			// With CHECK_FIRST_CONNECTION, a connection that checkLive reports as not live gets
			// one byte written to it first. Then the channel and the streams are closed and
			// closeSocket is skipped.
			if (WebtProperties.CHECK_FIRST_CONNECTION) {
				if( !checkLive()) {
					socket.getOutputStream().write(1);
				}
				socket.getChannel().close();
				in.close();
				out.close();
			}else {
				closeSocket();
			}
		} catch (IOException ioe) {
			throw new WebtIOException(12, MessageUtil.getText(connectionID, 1100));
		} finally {
			// Runs even when closing throws, so a failed close leaves the object disconnected and
			// it is not retried.
			socket = null;
			connected = false;
		}
	}

	/**
	 * close socket forcely
	 */
	synchronized void closeForced() {
		if (!connected)
			return;
		try {
			if (WebtProperties.CHECK_FIRST_CONNECTION) {
				if( !checkLive()) {
					try {
						socket.getOutputStream().write(1);
					}catch(Throwable t) {
						//ignore
					}
				}
				closeSocket();
			}else {
				closeSocket();
			}
		} catch (IOException ioe) {
			// Unlike close, a failure here is only logged, never thrown.
			logger.debug(MessageUtil.getText(connectionID, 1100, socket));
		} finally {
			socket = null;
			connected = false;
		}
	}
	
	synchronized void closeSocket() throws IOException {
		// Each shutdown step has its own try so that one failure does not stop the later ones. In
		// the last block, though, an exception from socket.close skips closing in and out.
		if (socket.getChannel() != null) {
			
			try {
				socket.getChannel().finishConnect();
			} catch (Exception ioe) {
				logger.info(MessageUtil.getText(connectionID, 1110), ioe);
			}
			
			try {
				socket.shutdownInput();
			} catch (Exception ioe) {
				logger.info(MessageUtil.getText(connectionID, 1110), ioe);
			}

			try {
				socket.shutdownOutput();
			} catch (Exception ioe) {
				logger.info(MessageUtil.getText(connectionID, 1110), ioe);
			}

			try {
				socket.getChannel().close();
			} catch (Exception ioe) {
				logger.info(MessageUtil.getText(connectionID, 1110), ioe);
			}

			try {
				socket.close();
				in.close();
				out.close();
			} catch (Exception ioe) {
				logger.debug(MessageUtil.getText(connectionID, 1110), ioe);
			}
			logger.info("socket closed1");
		} else {
			socket.close();
			logger.info("socket closed2");
		}
	}

	/**
	 * return WebtInputStream to read byte array from socket
	 */  
	synchronized WebtInputStream getInputStream() {
		return in;
	}

	/**
	 * return WebtOutputStream to write buffer to server
	 */
	synchronized WebtOutputStream getOutputStream() {
		return out;
	}

	/**
	 * create a connection to listner of WebTService server
	 * @param address ip address for connectoin
	 * @param port port number for connection
	 * @param timeout connection timeout
	 */
	private Socket connectSocket(String address, int port, long timeout) throws WebtIOException {
		WebtTimer timer = new WebtTimer(timeout);
		Socket socket = null;
		long connectionInterval = MIN_CONNECTION_INTERVAL;
		long timerRemain;

		// Timeouts of at most 6000 ms retry at half the timeout, e.g. 4000 gives a 2000 ms pause
		// between attempts.
		if (timeout <= MIN_CONNECTION_INTERVAL) {
			connectionInterval = timeout / 2;
		}

		// SocketTimeoutException is a subclass of InterruptedIOException. Its catch must stay
		// first so that a timed-out attempt is retried instead of aborting the loop.
		while (timer.remaining() > 0) {
			try {
				socket = connectToServer(address, port, (int) timer.remaining());
				return prepareSocket(socket);
			} catch (SocketTimeoutException e) {
				logger.debug(MessageUtil.getText(connectionID, 1101, address + ":" + port));
			} catch (InterruptedIOException e) {
				logger.debug(MessageUtil.getText(connectionID, 1110, address, String.valueOf(port)));
				throw new WebtIOException(15, MessageUtil.getText(connectionID, 1110, address, String.valueOf(port)));
			} catch (IOException e) {
				logger.debug(MessageUtil.getText(connectionID, 1101, address, String.valueOf(port)));
			}
			catch (CancelledKeyException cke) {
				logger.debug(MessageUtil.getText(connectionID, 1101, address, String.valueOf(port)));
			}

			timerRemain = timer.remaining();
			if (timerRemain < connectionInterval) {
				// The last pause is clamped to just past the remaining time so the loop ends: 1200
				// ms left with a 6000 ms interval waits 1205 ms.
				connectionInterval = timerRemain + 5;
			}
			timer.elapsWhile(connectionInterval);
		}

		throw new WebtIOException(13, MessageUtil.getText(connectionID, 1105));
	}

	private Socket connectToServer(String address, int port, int timeout) 
	    throws IOException, CancelledKeyException
	{
		try {
			Socket sock = null;
			SocketChannel sc = null;
			try {
				SocketAddress iadr = null;
				// port -1 selects a pipe connection instead of TCP
				if (port == -1) {
					logger.debug("connect start with pipesocket");
					iadr = new PipeSocketAddress();
					((PipeSocketAddress)iadr).setAddress(address);
					sc = new WebtPipeSocketChannel(null); 
				} else {
					logger.debug("connect start with inetsocket");
					iadr = new InetSocketAddress(address, port);
					sc=SocketChannel.open();
				}
				
				// Socket.connect treats 0 as an infinite wait, so a non-positive timeout becomes
				// 100 ms.
				if (timeout <= 0) {
					timeout = 100;
				}
				
				if(localBindAddress != null) {
					sc.socket().bind(localBindAddress);
				}
				
				logger.debug("connect call");
				
				sc.socket().connect(iadr, timeout);
				logger.debug("connect configureblocking");
				// The channel is non-blocking from here on, so WebtOutputStream may see partial
				// writes and wait on a selector.
				sc.configureBlocking(false);
				
				sock = sc.socket();
				sock.getChannel();
			} catch (IOException e) {
				if (logger.isLoggable(700)) {
					logger.log("connect fail ", e);
				}

				if (sc != null) {
					try {
						logger.debug("IOException sc.finishConnect");
						sc.finishConnect();
						logger.debug("IOException sc.finishConnect end");
					} catch (Exception e2) {
						// nothing
					}

					try {
						logger.debug("IOException sc.close");
						sc.close();
						logger.debug("IOException sc.close end");
					} catch (Exception e2) {
						// nothing
					}
				}
				throw e;
			} catch (CancelledKeyException cke) {
				if (logger.isLoggable(700)) {
					logger.log("connect fail ", cke);
				}

				if (sc != null) {
					try {
						logger.debug("CancelledKeyException sc.finishConnect");
						sc.finishConnect();
						logger.debug("CancelledKeyException sc.finishConnect end");
					} catch (Exception e2) {
						// nothing
					}

					try {
						logger.debug("CancelledKeyException sc.close");
						sc.close();
						logger.debug("CancelledKeyException sc.close end");
					} catch (Exception e2) {
						// nothing
					}
				}
				
				throw cke;
			}
			if (logger.isLoggable(700)) 
				logger.log(MessageUtil.getText(connectionID, 1102, 
				   (sock instanceof PipeSocket ? "pipe(" : "socket(") + address, port + ")"));
			
			// Marked connected before prepareSocket runs.
			connected = true;
			return sock;
		} catch (UnknownHostException uhe) {
			throw new WebtIOException(4, uhe.getMessage());
		}
	}

	/**
	 * make ready the socket for communicate with WebTService server
	 * @param socket the connected socket
	 * @return Socket object
	 * @see Socket
	 */
	private Socket prepareSocket(Socket socket) throws WebtIOException {
		
		try {          
		    socket.setKeepAlive(WebtProperties.SOCKET_KEEP_ALIVE);
		} catch (Throwable e) {
		}

		try {
		    socket.setTcpNoDelay(true);
		} catch (SocketException e) {}

		try {
		    // 0 means reads block without limit until setSoTimeout changes it.
		    socket.setSoTimeout(0);
		} catch (SocketException e) {}

		this.socket = socket;
		
		in = new WebtInputStream(connectionID, this);
		out = new WebtOutputStream(connectionID,this);

		return socket;
	}

	/**
	 * socket timeout(blocking wait time) for communicate with WebTService server
	 * @param timeout
	 * @throws WebtIOException 
	 */
	public synchronized void setSoTimeout(int timeout) throws WebtIOException{
		// A negative timeout becomes 1 ms. 0 passes through and means no timeout.
		timeout = timeout < 0 ? 1 : timeout;
		try {
			socket.setSoTimeout(timeout);
		}
		catch (SocketException se) {
			String msg;
			closeForced();
			msg = MessageUtil.getText(connectionID, 1104, String.valueOf(timeout));
			if (logger.isLoggable(700)) logger.log(msg, se);
			throw new WebtIOException(28, msg, se);
		}

	}

	/**
	 * return SocketChannel object
	 */
	public SocketChannel getSocketChannel()
	{
		return socket.getChannel();
	}

	public String getConnetedAddress()
	{
		if(socket == null)
		    return null;
		return "local-"+socket.getLocalAddress().getHostAddress()+":"+socket.getLocalPort() +	
		",host-"+socket.getInetAddress().getHostAddress()+":"+socket.getPort();
	}

	/**
	 * set the local bind address when connection is established. 
	 * @param localBindAddress   bind address
	 * @param localBindPort      bind port
	 */
	public void setLocalBindAddress(String localBindAddress, int localBindPort) {
		this.localBindAddress = new InetSocketAddress(localBindAddress, localBindPort);
	}
	
	/**
	 * Reads one byte without blocking. End of stream returns false. One byte means a message is
	 * pending: the rest is read with readBuffer and logged, then true is returned. No byte returns
	 * true. Any exception returns false. The original blocking mode is restored on every path.
	 */
	public boolean checkLive() {
		if(socket == null)
			return false;
		SocketChannel sc = socket.getChannel();
		boolean org = sc.isBlocking();
		try {
			if(org) {
				sc.configureBlocking(false);
			}
			ByteBuffer testBuffer = ByteBuffer.allocate(1);
			int readLen = sc.read(testBuffer);
			if(readLen == -1) {
				testBuffer.clear();
				if(org)
				    sc.configureBlocking(true);
				return false;
			}else if(readLen == 1) {
				WebtBuffer buffer = in.readBuffer(20000, testBuffer.array());
				if (logger.isLoggable(700))
				    logger.log(MessageUtil.getText(connectionID, 1043, buffer.getHeader().toString()));
			}
			if(org)
			    sc.configureBlocking(true);
			return true;
		}catch(Throwable t) {
			t.printStackTrace();
			try {
				if(org)
				    sc.configureBlocking(true);
			}catch(Throwable tt) {
				// ignore
			}
			return false;
		}
	}
	
	/**
	 * Discards at most one pending incoming message, via checkLive.
	 */
	public void clearInputStream() {
		try {
			if(socket == null)
				return;
			checkLive();
		}catch(Throwable t) {}
	}
}
