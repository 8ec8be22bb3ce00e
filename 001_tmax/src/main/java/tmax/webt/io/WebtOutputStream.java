/*
 * Turns WebtBuffer messages into wire packets and writes them to a server connection. writeBuffer
 * serializes the buffer. getPacket then either encrypts it (when a cypher is set) or deflates it
 * (when it exceeds the compression threshold), wrapping the result in a new carray buffer.
 * writeToSocket sends the bytes through a SocketChannel, waiting on a selector when a non-blocking
 * channel is full, or through a DataOutputStream. Once a message of type 1217 has been sent, every
 * later writeBuffer call is refused.
 */
package tmax.webt.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.zip.Deflater;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtDenyWriteSocketException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.net.PipeSelector;
import tmax.webt.net.WebtPipeSocketChannel;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.Utility;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtTimer;

public class WebtOutputStream {
    private final Journal logger;

	private final WebtConnectionID connectionID;
	private final DataOutputStream out;
	private WebtSocket socket;

	private TmaxDHClient cypher;
	private int threshold;

	/**
	 * Set after a message of type 1217 is written and never cleared, so every later writeBuffer
	 * call throws WebtDenyWriteSocketException.
	 */
	private boolean isDenyWrite;
	/**
	 * Created the first time a non-blocking channel accepts no bytes, then reused until close() or
	 * an interrupt closes it.
	 */
	private Selector selector = null;
	/**
	 * Deadline for selector waits. It is set by the two-argument writeBuffer and stays in place
	 * for later calls, including the one-argument overload.
	 */
	private WebtTimer timer = null;
	private SocketChannel sc = null;

	/**
	 * Direct buffer reused across writes. It is reallocated only when a packet exceeds its
	 * capacity, e.g. a 3000-byte packet after 2000-byte ones.
	 */
	ByteBuffer gbuffer = null;

	/**
	 * Create a OutputStream.
	 * 
	 * @param connectionID   ID of the connection
	 * @param out    OutputStream
	 * @param socket the owning socket
	 * @param sc     SocketChannel
	 */
	public WebtOutputStream(WebtConnectionID connectionID, DataOutputStream out, WebtSocket socket, SocketChannel sc) {
		isDenyWrite = false;
		this.connectionID = connectionID;
		this.out = out;
		this.socket = socket;
		this.sc = sc;

		logger = WebtLogger.getLogger(connectionID);
	}
	
	public WebtOutputStream(WebtConnectionID connectionID, WebtSocket socket) {
		// The socket must already be connected, since its channel is read here. out stays null, so
		// every write goes through the channel.
		this(connectionID, null, socket, socket.getSocketChannel());
	}

	public WebtOutputStream(WebtConnectionID connectionID, OutputStream out) {
		// With no channel, writeToSocket writes and flushes through this stream.
		this(connectionID, new DataOutputStream(out), null, null);
	}
	
	public WebtOutputStream(WebtConnectionID connectionID, SocketChannel sc) {
		this(connectionID, null, null, sc);
	}

	/**
	 * Send the message to the WebTService Server.<br>
	 * Message will be ciphered or compressed if these options are set.
	 * 
	 * @param txdata   the buffer to send
	 */
	public synchronized void writeBuffer(WebtBuffer txdata) throws WebtIOException, WebtServiceException {
		try {
			if (isDenyWrite)
				throw new WebtDenyWriteSocketException();

			byte[] packet = getPacket(txdata);
			writeToSocket(packet);
			
			// The type is checked only after the write succeeds, so a failed send leaves writing
			// allowed.
			if(txdata.getHeader().getMessageType() == 1217)
				isDenyWrite = true;

		} catch (InterruptedIOException iioe) {
			// Timer expiry or an interrupt during the selector wait ends up here as service
			// exception 13. Other I/O failures become WebtIOException 28.
			throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));	
		} catch (IOException e) {
			throw new WebtIOException(28, MessageUtil.getText(connectionID, 1108), e);
		}
	}
	
	public synchronized void writeBuffer(WebtBuffer txdata,WebtTimer tm) throws WebtIOException, WebtServiceException
	{
		timer=tm;
		try {
			
			if (isDenyWrite)
				throw new WebtDenyWriteSocketException();

			byte[] packet = getPacket(txdata);
			
			writeToSocket(packet);
			
			if(txdata.getHeader().getMessageType() == 1217)
				isDenyWrite = true;

		} catch (InterruptedIOException iioe) {
			throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));	
		} catch (IOException e) {
			throw new WebtIOException(28, MessageUtil.getText(connectionID, 1108), e);
		}
	}

	private byte[] getPacket(WebtBuffer buf) throws IOException {

		byte[] data = getSerializedPacket(buf);

		// Encryption takes precedence, so an encrypted packet is never compressed. Compression
		// needs a positive threshold and a strictly longer packet: with threshold 1024, a
		// 1025-byte packet is compressed but a 1024-byte one is not.
		if (cypher != null) {
			data = encrypt(data, buf);
		} else if (threshold > 0 && data.length > threshold) {
			data = compress(data, buf.getHeader().getHeaderLength());
		}

		if (logger.isLoggable(-2147483647)) {
			logger.dev(connectionID + " SEND DUMP" + WebtLogger.ls + Utility.getDump(data));
		}

		return data;
	}

	/**
	 * Write the serialized packet to the socket channel or the output stream.
	 * 
	 * @param data   the serialized buffer   
	 */
	private synchronized void writeToSocket(byte[] data) throws IOException {
		if (sc != null) {			
			if(gbuffer == null || (gbuffer != null && gbuffer.capacity() < data.length))
				gbuffer = ByteBuffer.allocateDirect(data.length);
			else
				gbuffer.clear();
			gbuffer.put(data);
			// Rewinds and caps the limit at the packet size, so only this packet is sent even when
			// capacity is larger.
			gbuffer.position(0);
			gbuffer.limit(data.length);
			
			int writeLen = 0;
			int totalWriteLen = 0;
			
			// A non-blocking channel may take only part of the buffer. The loop keeps writing from
			// the buffer's position until the running total equals the packet length. For an empty
			// packet the loop is skipped.
			writeLen = sc.write(gbuffer);
			totalWriteLen = writeLen;
			while (totalWriteLen != data.length) {
				writeLen = sc.write(gbuffer);
				totalWriteLen += writeLen;

				// non-blocking channel is not writable yet: wait for OP_WRITE within the timer
				if (writeLen == 0 && totalWriteLen != data.length
						&& (!sc.isBlocking())) {
					try {
						// Pipe channels need a PipeSelector; other channels use a standard
						// Selector.
						if (selector == null || !selector.isOpen())
							if (sc instanceof WebtPipeSocketChannel)
								selector = new PipeSelector(null);
							else
								selector = Selector.open();
					} catch (IOException e) {
						throw e;
					}

					try {
						sc.register(selector, SelectionKey.OP_WRITE);
					} catch (ClosedChannelException e) {
						throw e;
					}

					// Checked before each wait, so an expired timer ends the write with
					// InterruptedIOException.
					if (timer != null && timer.elapsed() <= 0) {
						throw new InterruptedIOException();
					}
					// A timeout of 0 makes select wait with no deadline, which is what happens
					// when no timer was ever given.
					selector.select(timer != null ? timer.remaining() : 0);
					// Thread.interrupted also clears the flag. The selector is closed so that the
					// next wait opens a fresh one.
					if (Thread.interrupted()) {
						// clear up and throw timeout exception
						if (selector != null) {
							selector.close();
							selector = null;
						}
						throw new InterruptedIOException();
					}
				}

			}

			gbuffer.clear();
		} else {
			out.write(data);
			out.flush();
		}
	}

	private byte[] getSerializedPacket(WebtBuffer buf) throws IOException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream(1024);
		buf.serialize(new DataOutputStream(bao));
		return bao.toByteArray();
	}

	private byte[] encrypt(byte[] data, WebtBuffer orgBuffer) throws IOException {
		try {
			byte[] encrypted = cypher.encrypt(data);

			// The encrypted bytes go into a new buffer whose compression-flag field carries the
			// original message type.
			WebtHeader header = new WebtHeader(77777777);
			WebtCarrayBuffer buffer = new WebtCarrayBuffer(header);
			buffer.setBytes(encrypted);
			buffer.getHeader().setOriginLen(10);
			buffer.getHeader().setCmprFlag(orgBuffer.getHeader().getMessageType());

			return getSerializedPacket(buffer);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	private byte[] compress(byte[] data, int orgHeaderSize) throws IOException {
		byte[] compressed = compressData(data);

		WebtHeader header = new WebtHeader(99999999);
		// Records the uncompressed size as the original header length plus the serialized length.
		header.setOriginLen(orgHeaderSize + data.length);

		WebtCarrayBuffer buffer = new WebtCarrayBuffer(header);
		buffer.setBytes(compressed);

		return getSerializedPacket(buffer);
	}

	private byte[] compressData(byte[] original) {

		Deflater compressor = new Deflater();
		compressor.setLevel(Deflater.BEST_COMPRESSION);
		compressor.setInput(original);
		compressor.finish();

		ByteArrayOutputStream bos = new ByteArrayOutputStream(original.length);

		// compress runs only for packets longer than a positive threshold, so this chunk array has
		// at least one byte. Output is copied out in chunks of up to 1024 bytes until the
		// compressor finishes.
		byte buf[] = new byte[Math.min(1024, original.length)];
		while (!compressor.finished()) {
			int count = compressor.deflate(buf);
			bos.write(buf, 0, count);
		}
		// Releases the Deflater's native resources.
		compressor.end();

		return (bos.toByteArray());
	}

	public void setCypher(TmaxDHClient cypher) {
		this.cypher = cypher;
	}

	public void setCompressThreshold(int threshold) {
		this.threshold = threshold;
	}

	/**
	 * Closes only the selector and leaves the channel and stream open.
	 */
	public void close() throws IOException {	
		if(sc != null && selector != null) {
			selector.close();
			selector = null;
		}
	}
}
