/*
 * Frames the byte stream of one domain connection into TuxBuffer objects. Between calls, the
 * partly read frame lives in frame, filled and total, so read can be called again after an
 * interrupted read. Once a frame is whole, the state is reset. createBuffer then parses the
 * header, picks the buffer class from the format and type, and lets it deserialize the body.
 */
package tmax.jtc.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.Utility;

/**
 * Reads one frame per read(): the 32-byte meta header, whose total length sits at offset 28 (old
 * format, Tux.MAGIC first) or 16 (newer format), then the rest of the frame. It reads no byte past
 * the frame, and a read timeout keeps the bytes read so far for the next call.
 */
public class TuxInputStream {
	private final String domainName;
	private final InputStream in;
	private final Journal logger;
	private int logging;
	private int loggingStart;
	private int loggingEnd;

	/**
	 * Grows from the 32 header bytes to the full frame once its length is known; total stays -1
	 * until then.
	 */
	private byte[] frame = new byte[32];
	private int filled = 0;
	private int total = -1;

	public TuxInputStream(String domainName, InputStream in, int logging, int loggingStart, int loggingEnd) {
		this.domainName = domainName;
		this.in = in;
		this.logger = WebtLogger.getLogger(domainName);
		this.logging = logging;
		this.loggingStart = loggingStart;
		this.loggingEnd = loggingEnd;
	}

	public TuxBuffer read() throws IOException {
		fill(32);
		if (total < 0) {
			// For example, a length field of 100 gives a 100-byte array holding the 32 header
			// bytes already read, and the next fill reads the other 68.
			int size = getInt(frame, getInt(frame, 0) == Tux.MAGIC ? TuxHeader.SIZE_OFFSET : TuxHeader.SIZE_OFFSET_NEW);
			if (size < 32)
				throw new IOException("invalid message length : " + size);
			byte[] whole = new byte[size];
			System.arraycopy(frame, 0, whole, 0, 32);
			frame = whole;
			total = size;
		}
		fill(total);
		byte[] data = frame;
		frame = new byte[32];
		filled = 0;
		total = -1;

		// Type 1 dumps with getDump and type 2 with getDumpString; the range ends at loggingEnd or
		// at the frame end, whichever is less.
		switch (logging) {
			case 1:
				logger.info(domainName + " read packet " + WebtLogger.ls
					+ Utility.getDump(data, loggingStart, Math.min(loggingEnd, data.length) - loggingStart));
				break;
			case 2:
				logger.info(domainName + " read packet " + WebtLogger.ls
					+ Utility.getDumpString(data, loggingStart, Math.min(loggingEnd, data.length) - loggingStart));
				break;
			default:
				break;
		}
		return createBuffer(data);
	}

	private void fill(int upto) throws IOException {
		while (filled < upto) {
			// InputStream.read may return fewer bytes than asked, so the loop keeps reading; an
			// exception leaves filled counting what arrived.
			int n = in.read(frame, filled, upto - filled);
			if (n < 0)
				throw new EOFException(domainName + " connection closed");
			filled += n;
		}
	}

	private TuxBuffer createBuffer(byte[] data) throws IOException {
		TuxHeader header = new TuxHeader(new DataInputStream(new ByteArrayInputStream(data)), false);
		int type;
		if (header.isNewer()) {
			switch (header.getMetaHeader().getUdataType()) {
				case 17: type = TuxBuffer.BT_STRING; break;
				case 16: type = TuxBuffer.BT_CARRAY; break;
				case 18: type = TuxBuffer.BT_FML16; break;
				case 23: type = TuxBuffer.BT_FML32; break;
				default: type = TuxBuffer.BT_CONTROL; break;
			}
			header.setBufferType(type);
		} else {
			int opcode = header.getMessageType();
			// In the old format the opcodes from TPPREPARE to TPSTART_RPLY are always control
			// messages, whatever buffer type the header names.
			type = (opcode >= Tux.TPPREPARE && opcode <= Tux.TPSTART_RPLY) ? TuxBuffer.BT_CONTROL : header.getBufferType();
		}

		TuxBuffer buffer;
		switch (type) {
			case TuxBuffer.BT_STRING: buffer = new TuxStringBuffer(header); break;
			case TuxBuffer.BT_CARRAY: buffer = new TuxCarrayBuffer(header); break;
			case TuxBuffer.BT_FML16:
			case TuxBuffer.BT_FML32: buffer = new TuxFieldBuffer(header); break;
			default: buffer = new TuxControlBuffer(header); break;
		}
		buffer.deserialize(header.getNewIn());
		return buffer;
	}

	private static int getInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}
}
