/*
 * Buffers bytes from either an InputStream or a SocketChannel and offers them again as an
 * InputStream for parsing messages. Callers first call reserve to guarantee a number of unread
 * bytes; reserveBuffer grows the storage and fillBuffer reads exactly the shortfall. They then
 * consume through read, skip or a DataInputStream from getParser, or inspect bytes without
 * consuming them through the peek methods. Stream mode tracks a byte array with three indices.
 * Channel mode writes into a direct ByteBuffer while a duplicate view of the same content serves
 * as the read cursor. Consumed bytes stay stored until clear().
 */
package tmax.webt.util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import tmax.webt.io.WebtSocket;
import tmax.webt.net.PipeSelector;
import tmax.webt.net.WebtPipeSocketChannel;

/**
 * Input 버퍼 관리 클레스 <p>
 *
 * NIO SocketChannel 과 InputStream 을 연결하기 위한 클레스
 *
 */

public class InputStreamBuffer extends InputStream
{
	private final DataInputStream from_is;
	private SocketChannel from_sc;

	private byte[] buffer;
	/**
	 * Stream mode only: reading is the end of filled data, parsing the next byte to return, and
	 * mark the saved parsing index.
	 */
	private int reading, parsing, mark;

	private Selector selector = null;
	private WebtTimer timer = null;

	/**
	 * Channel mode: gbuffer's position is where the next read lands. gbuffer_dup shares its
	 * content; its limit equals the filled end and its position is the parse cursor.
	 */
	private ByteBuffer gbuffer;
	private ByteBuffer gbuffer_dup;

	public InputStreamBuffer(int length, WebtSocket from)
	{
		this(length, from.getSocketChannel());
	}

	public InputStreamBuffer(int length, InputStream from)
	{
		buffer = new byte[length];
		gbuffer = null;
		gbuffer_dup = null;
		from_is = new DataInputStream(from);
		from_sc = null;
	}

	public InputStreamBuffer(int length, SocketChannel from)
	{
		buffer	= null;
		gbuffer	= ByteBuffer.allocateDirect(length);
		gbuffer_dup = gbuffer.duplicate();
		// Limit 0 keeps the read view empty until data arrives.
		gbuffer_dup.limit(0);
		from_sc	= from;
		from_is = null;
	}

	public int peekByte(int offset) throws IOException
	{
		if(from_sc != null)
		{
			// offset is an absolute index into storage, not relative to the parse cursor;
			// peekMagic passes the cursor itself.
			if(gbuffer_dup.limit() <= offset) throw new EOFException();
			return gbuffer_dup.get(offset)  & 0xFF; 
		}
		
		if(reading <= offset) throw new EOFException();
		return buffer[offset] & 0xFF;
	}

	public int peekShort(int offset) throws IOException
	{
		int ch1 = peekByte(offset);
		int ch2 = peekByte(offset+1);
		// Big-endian: bytes 0x01 0x02 give 258.
		return (ch1 << 8) + ch2;
	}

	public int peekInteger(int offset) throws IOException
	{
		int ch1 = peekByte(offset);
		int ch2 = peekByte(offset+1);
		int ch3 = peekByte(offset+2);
		int ch4 = peekByte(offset+3);
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
	}

	public void fillBuffer(int toread) throws IOException
	{
		int read;
		try
		{
			reserveBuffer(toread);
			
			if(from_sc != null)
				gbuffer.limit(gbuffer.position() + toread);
			
			while(toread > 0)
			{
				read = 0;
				
				if(from_sc != null)
				{
					read = from_sc.read(gbuffer);
					if(read < 0) throw new EOFException();
					
					if(read > 0)
						gbuffer_dup.limit(gbuffer.position());
					else if(read == 0 && !from_sc.isBlocking())
					{
						// A nonblocking channel needs the timer set through reserve(int,
						// WebtTimer) before a zero-byte read reaches this point.
						if(timer.elapsed() <= 0L)
							throw new InterruptedIOException();

						try
						{
							if(selector == null || !selector.isOpen())
							{
								/**
								 * If pipe channel, create PipeSelector.
								 */
								if(from_sc instanceof WebtPipeSocketChannel)
									selector = new PipeSelector(null);
								else
									selector = Selector.open();
							}
						}
						catch(IOException e)
						{
							throw e;
						}

						try
						{
							from_sc.register(selector, SelectionKey.OP_READ);
						}
						catch(ClosedChannelException e)
						{
							throw e;
						}

						// Waits at most the timer's remaining time, then loops to try the read
						// again.
						selector.select(timer.remaining());

						if(Thread.interrupted())
						{
							if(selector != null)
							{
								selector.close();
								selector = null;
							}
							throw new InterruptedIOException();
						}
					}
				}
				else
				{
					read = from_is.read(buffer, reading, toread);
					if(read < 0) throw new EOFException();
					
					reading += read;
				}
				
				toread -= read;
			}
		}
		catch(InterruptedIOException e)
		{
			// In stream mode, bytes delivered before the interruption are kept by adding them to
			// reading; in channel mode the buffer position already counts them.
			if(e.bytesTransferred > 0 && from_sc == null)
				reading += e.bytesTransferred;
			throw e;
		}
	}

	public void reserveBuffer(int size_to_read)
	{
		if(from_sc != null)		// NIO connection
		{
			// Reopens the limit to capacity so remaining() measures free space, undoing the cap
			// fillBuffer set.
			gbuffer.limit(gbuffer.capacity());
			
			if(gbuffer.remaining() >= size_to_read)
				return;
			
			int pos = gbuffer.position();
			
			if(pos > 0)   // copy existing data into a larger buffer
			{
				gbuffer.flip();
				
				// For example, capacity 100 with 90 bytes written and 20 needed leaves 10 free, so
				// the new buffer holds 90 + 20 + 1024 = 1134.
				ByteBuffer newBuf = ByteBuffer.allocateDirect(pos + size_to_read + 1024);
				newBuf.put(gbuffer);
				
				gbuffer = newBuf;
				
				ByteBuffer dupBuf = gbuffer_dup;
				int parsePos = dupBuf.position();
				gbuffer_dup = gbuffer.duplicate();
				// The new read view keeps the old parse position, limit and mark.
				gbuffer_dup.limit(dupBuf.limit());
				try
				{
					// reset moves the old view to its mark, which exposes the mark's index so it
					// can be recreated on the new view before the parse position is restored.
					dupBuf.reset();
					gbuffer_dup.position(dupBuf.position());
					gbuffer_dup.mark();
				}
				catch(InvalidMarkException e)
				{
					// The old view holds no mark.
				}
				gbuffer_dup.position(parsePos);
			}
			else                    // allocate new buffer capacity
			{
				// Nothing has been written, so the larger buffer starts empty without copying.
				gbuffer = ByteBuffer.allocateDirect(size_to_read + 1024);
				gbuffer_dup = gbuffer.duplicate();
				gbuffer_dup.limit(0);
			}
		}
		else					// IO connection
		{
			if(buffer.length >= reading + size_to_read)
				return;

			// Filled bytes keep their offsets, so parsing and mark stay valid after growing.
			byte[] newBuffer = new byte[reading + size_to_read + 1024];
			System.arraycopy(buffer, 0, newBuffer, 0, reading);
			buffer = newBuffer;
		}
	}

	public void reserve(int reserve) throws IOException { reserve(reserve, null); }

	public void reserve(int reserve, WebtTimer tm) throws IOException
	{
		if(tm != null)
			timer = tm;
		
		int remain = 0;
		
		if(from_sc != null)
			remain = gbuffer_dup.remaining();
		else
			remain = reading - parsing;
		
		// Only the shortfall is read: with 4 unread bytes, reserve(12) calls fillBuffer(8).
		if(remain >= reserve) return;
		
		fillBuffer(reserve - remain);
	}
	
	public int peekMagic() throws IOException
	{
		int offset = 0;
		
		if(from_sc != null)
			offset = gbuffer_dup.position();
		else
			offset = parsing;
		
		return peekInteger(offset);
	}

	/**
	 * Each call wraps this same object, so every parser shares the one cursor.
	 */
	public DataInputStream getParser() { return new DataInputStream(this); }

	public void clear()
	{
		if(from_sc != null)
		{
			gbuffer.clear();
			gbuffer_dup.clear();
			gbuffer_dup.limit(0);
		}
		else reading = parsing = mark = 0;
	}

	public void fakeFill(byte src)
	{
		if(from_sc != null)
		{
			gbuffer.put(src);
			gbuffer_dup.limit(gbuffer.position());
		}
		else
		{
			// Writes at index 0, so the byte lands at the fill end only when the buffer is empty,
			// as after clear().
			buffer[0] = src;
			reading++;
		}
	}

	public int read() throws IOException
	{
		if(from_sc != null)
		{
			if(!gbuffer_dup.hasRemaining()) throw new EOFException();
			return gbuffer_dup.get() & 0xFF; 
		}
		else
		{
			if(parsing >= reading) throw new EOFException();
			else return (buffer[parsing++] & 0xFF);
		}
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		// Never reads more data from the source: fewer than len unread bytes throws EOFException,
		// otherwise exactly len bytes are copied and len is returned.
		if(off < 0 || len < 0 || off+len > buf.length) throw new IndexOutOfBoundsException();
		
		if(from_sc != null)
		{
			if(gbuffer_dup.remaining() < len) throw new EOFException();

			gbuffer_dup.get(buf, off, len);
		}
		else
		{
			if(parsing+len > reading) throw new EOFException();
	
			System.arraycopy(buffer, parsing, buf, off, len);
			parsing += len;
		}
		
		return (len);
	}

	public long skip(long skip) throws IOException
	{
		if(from_sc != null)
		{
			// Like read, all or nothing: the cursor moves only when the whole skip fits in the
			// unread bytes.
			if(gbuffer_dup.remaining() < skip) throw new EOFException();
			
			int pos = gbuffer_dup.position();
			gbuffer_dup.position(pos + (int)skip);
		}
		else
		{
			if(parsing+skip > reading) throw new EOFException();
			parsing += skip;
		}
		
		return (skip);
	}

	public int available()
	{
		if(from_sc != null)
			return gbuffer_dup.remaining();
		else
			return reading - parsing;
	}

	public boolean markSupported()
	{
		return true;
	}

	public void mark(int readAheadLimit)
	{
		// readAheadLimit is ignored because every byte stays stored until clear().
		if(from_sc != null)
		{
			gbuffer_dup.mark();
			mark = gbuffer_dup.position();
		}
		else
			mark = parsing;
	}

	public void reset()
	{
		if(from_sc != null)
		{
			// ByteBuffer.reset throws InvalidMarkException when the view holds no mark, for
			// example after clear().
			gbuffer_dup.reset();
		}
		else
			parsing = mark;
	}

	private byte[] getByteArray(int start)
	{
		// start counts from the parse cursor and is clamped to the unread count; the cursor is
		// restored after copying.
		if(gbuffer_dup.remaining() < start)
			start = gbuffer_dup.remaining();
		
		byte[] data = new byte[gbuffer_dup.remaining() - start];
		int position = gbuffer_dup.position();
		gbuffer_dup.position(position + start);
		gbuffer_dup.get(data);
		gbuffer_dup.position(position);
		return data;
	}
	
	public String toString()
	{
		if(from_sc != null)
		{
			byte[] data = getByteArray(0);
			return Utility.getDump(data, 0, data.length);
		}
		else
			return Utility.getDump(buffer, parsing, available());
	}

	public String getDump(int start, int end)
	{
		if(from_sc != null)
		{
			// In channel mode end is not applied; everything from start to the filled end is
			// dumped.
			byte[] data = getByteArray(start);
			return Utility.getDump(data, 0, data.length);	
		}
		else
			return Utility.getDump(buffer, parsing+start, Math.min(available(), end-start));
	}

	public String getDumpString(int start, int end)
	{
		if(from_sc != null)
		{
			byte[] data = getByteArray(start);
			return Utility.getDumpString(data, 0, data.length);	
		}

		return Utility.getDumpString(buffer, parsing+start, Math.min(available(), end-start));
	}

	public void close() throws IOException
	{
		// Only the selector is closed; the stream or channel it reads from is left open.
		if(from_sc != null && selector != null)
		{
			selector.close();
			selector = null;
		}
	}
}
