/*
 * Reads one framed message at a time from a socket, channel or stream and turns it into a typed
 * WebtBuffer. Each read resets the inner StagedHandler, which peeks a 4-byte magic to choose the
 * header size, parses the header, then reserves the body length that header declares. When the
 * magic marks a ciphered or compressed frame, the body is decrypted with the decipher given to
 * setDecypher or inflated, and a second header is parsed from the resulting bytes. createBuffer
 * then picks the buffer class from the header's buffer and message types and deserializes the
 * remaining body into it. The readBuffer methods are synchronized, so reads on one instance run
 * one frame at a time.
 */
package tmax.webt.io;

import com.renmeno.hms.WebtJmsControlBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.channels.SocketChannel;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.util.InputStreamBuffer;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtTimer;

public final class WebtInputStream {
    private final Journal logger;
    private final StagedHandler handler;
    private final WebtConnectionID connectionID;
    /**
     * Starting capacity, 4096 bytes, handed to the InputStreamBuffer of whichever source
     * constructor is used.
     */
    private final int initial;
    /**
     * Stays null until setDecypher is called; while null, ciphered frames are not decrypted,
     * because decrypt returns null.
     */
    private TmaxDHClient decipher;

    public WebtInputStream(WebtConnectionID connectionID, WebtSocket socket) {
        this.connectionID = connectionID;
        initial = 4 * 1024;
        handler = new StagedHandler(socket);
        logger = WebtLogger.getLogger(connectionID);
    }

    public WebtInputStream(WebtConnectionID connectionID, SocketChannel sc) {
        this.connectionID = connectionID;
        initial = 4 * 1024;
        handler = new StagedHandler(sc);
        logger = WebtLogger.getLogger(connectionID);
    }

    public WebtInputStream(WebtConnectionID connectionID, InputStream from) {
        this.connectionID = connectionID;
        initial = 4 * 1024;
        handler = new StagedHandler(from);
        logger = WebtLogger.getLogger(connectionID);
    }

    public void setDecypher(TmaxDHClient decipher) {
        this.decipher = decipher;
    }

    public synchronized WebtBuffer readBuffer() throws WebtServiceException, WebtBufferException, WebtIOException {
        // InterruptedIOException is caught before IOException because it is a subclass; an
        // interrupted read becomes a WebtServiceException with code 13, and any other I/O failure
        // becomes a WebtIOException with code 28.
        try {
            return read();
        } catch (InterruptedIOException iioe) {
            throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
        } catch (IOException ioe) {
            throw new WebtIOException(28, MessageUtil.getText(connectionID, 1107), ioe);
        }
    }

    public synchronized WebtBuffer readBuffer(int timeout) throws WebtServiceException, WebtBufferException, WebtIOException {
        return readBuffer(timeout, null);
    }

    /*
     * timeout applies to the whole read of one buffer
     */
    public synchronized WebtBuffer readBuffer(int timeout, byte[] preFill) throws WebtServiceException, WebtBufferException, WebtIOException {
        try {
            return read(timeout, preFill);
        } catch (InterruptedIOException iioe) {
            throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
        } catch (IOException ioe) {
            throw new WebtIOException(28, MessageUtil.getText(connectionID, 1107), ioe);
        }
    }

    /**
     * Same steps as read() below, except that one timer bounds the whole header and body read, and
     * a caller-supplied first byte can be fed in first.
     */
    private WebtBuffer read(int timeout, byte[] preFill) throws IOException, WebtBufferException, WebtIOException {
        WebtHeader header;
        DataInputStream parser;
        byte[] input;
        WebtBuffer current;

        // Resets the stage to INITIAL and clears buffered bytes, so every call parses a fresh
        // header instead of reusing the previous frame's state.
        handler.clear();

        // Only the first element of preFill is used, and it is passed to fakeFill before any real
        // read.
        if (preFill != null) {
            handler.buffer.fakeFill(preFill[0]);
        }

        handler.fillBuffer(timeout);
        header = handler.getHeader();
        parser = handler.getParser();
        input = null;
        // Magic 77777777 routes the body through decrypt and 99999999 through uncompress; any
        // other magic leaves input null, so the outer header and parser are used as they are.
        switch (header.getMagic()) {
            case 77777777:    //CIPHER
                input = decrypt(header.getSvciLen(), parser);
                break;
            case 99999999:    //ZIP
                input = uncompress(header.getSvciLen(), header.getOriginLen(), parser);
                break;
            default:
                break;
        }

        // The decoded bytes start with their own header, so both header and parser are replaced
        // and the buffer is built from the inner frame.
        if (input != null) {
            ByteArrayInputStream from = new ByteArrayInputStream(input);
            parser = new DataInputStream(from);
            header = new WebtHeader(parser);
        }

        current = createBuffer(header, parser);
        return current;
    }

    private WebtBuffer read() throws IOException, WebtBufferException, WebtIOException {
        WebtHeader header;
        DataInputStream parser;
        byte[] input;
        WebtBuffer current;

        handler.clear();
        handler.fillBuffer();
        header = handler.getHeader();
        parser = handler.getParser();
        input = null;
        switch (header.getMagic()) {
            case 77777777:    //CIPHER
                input = decrypt(header.getSvciLen(), parser);
                break;
            case 99999999:    //ZIP
                input = uncompress(header.getSvciLen(), header.getOriginLen(), parser);
                break;
            default:
                break;
        }

        if (input != null) {
            ByteArrayInputStream from = new ByteArrayInputStream(input);
            parser = new DataInputStream(from);
            header = new WebtHeader(parser);
        }

        current = createBuffer(header, parser);
        return current;
    }

    /**
     * Two-step reader whose stage field records progress: INITIAL reads the header, HEADER reads
     * the body and BODY has nothing left to do.
     */
    private class StagedHandler {
        private static final int INITIAL = 0;
        private static final int HEADER = 1;
        private static final int BODY = 2;

        private int stage;
        private WebtHeader header;
        private InputStreamBuffer buffer;

        private StagedHandler(WebtSocket from) {
            buffer = new InputStreamBuffer(initial, from);
        }

        private StagedHandler(InputStream from) {
            buffer = new InputStreamBuffer(initial, from);
        }

        private StagedHandler(SocketChannel from) {
            buffer = new InputStreamBuffer(initial, from);
        }

        /**
         * The switch has no breaks on purpose, so from INITIAL control falls through into the body
         * read after the header is parsed.
         */
        private void fillBuffer() throws IOException, WebtIOException {
            switch (stage) {
                case (INITIAL):
                    int reserve = getHeaderSize(buffer);
                    buffer.reserve(reserve);

                    if (logger.isLoggable(WebtLogger.LEVEL_DEV)) logger.dev(connectionID + " HEADER READ DUMP" + WebtLogger.ls + buffer.toString());

                    DataInputStream parser = buffer.getParser();
                    header = new WebtHeader(parser);
                    stage = 1;

                case (HEADER):
                    // A negative body length is rejected before it reaches reserve.
                    if (header.getSvciLen() < 0) {
                        throw new IOException("invalid body length: " + header.getSvciLen());
                    }
                    buffer.reserve(header.getSvciLen());

                    if (logger.isLoggable(WebtLogger.LEVEL_DEV)) logger.dev(connectionID + " BODY READ DUMP" + (buffer.available() == 0 ? "" : WebtLogger.ls + buffer.toString()));

                    stage = 2;
                case (BODY):
                default:
            }
        }

        /**
         * Same as fillBuffer(), but one timer bounds both the header and the body read.
         */
        private void fillBuffer(int timeout)
            throws IOException, WebtIOException {
            // One timer is created per call and shared by the magic peek, the header reserve and
            // the body reserve, so the timeout covers the whole frame rather than each step.
            WebtTimer timer = new WebtTimer(timeout);
            switch (stage) {
                case (INITIAL):
                    int reserve = getHeaderSize(buffer, timer);
                    buffer.reserve(reserve, timer);

                    if (logger.isLoggable(WebtLogger.LEVEL_DEV)) logger.dev(connectionID + " HEADER READ DUMP"
                        + WebtLogger.ls + buffer.toString());

                    DataInputStream parser = buffer.getParser();
                    header = new WebtHeader(parser);
                    stage = 1;

                case (HEADER):
                    if (header.getSvciLen() < 0) {
                        throw new IOException("invalid body length: " + header.getSvciLen());
                    }
                    buffer.reserve(header.getSvciLen(), timer);

                    if (logger.isLoggable(WebtLogger.LEVEL_DEV)) logger.dev(connectionID + " BODY READ DUMP"
                        + (buffer.available() == 0 ? ""
                            : WebtLogger.ls + buffer.toString()));

                    stage = 2;
                case (BODY):
                default:
            }
        }

        public WebtHeader getHeader() {
            return header;
        }

        public DataInputStream getParser() {
            return buffer.getParser();
        }

        /**
         * Must run before fillBuffer for each new frame; without it stage would remain BODY and
         * fillBuffer would return without reading anything.
         */
        private void clear() {
            header = null;
            stage = INITIAL;
            buffer.clear();
        }

        public void close() throws IOException {
            buffer.close();
        }
    }

    /**
     * Reserves the 4-byte magic, peeks it without consuming it, and maps it to the full header
     * length that must then be reserved. For example, magic 6666 gives 8 bytes, and each of the
     * ciphered and zipped magics gives 16. An unknown magic throws code 9, with the magic in hex
     * in the message text.
     */
    private int getHeaderSize(InputStreamBuffer buffer)
        throws IOException, WebtIOException {
        buffer.reserve(4);
        int magic = buffer.peekMagic();

        switch (magic) {
            case -1875566462:
                return 136;
            case 4444:
            case 1414349144:
                return 112;
            case 6666:
                return 8;
            case 9999:
                return 96;
            case 77777777:
                return 16;
            case 99999999:
                return 16;
            default:
                throw new WebtIOException(9, MessageUtil.getText(connectionID, 9002, Integer.toHexString(magic)));
        }
    }

    /**
     * Same mapping as the untimed version, but the 4-byte reserve counts against the caller's
     * timer.
     */
    private int getHeaderSize(InputStreamBuffer buffer, WebtTimer timer)
        throws IOException, WebtIOException {
        buffer.reserve(4, timer);
        int magic = buffer.peekMagic();

        switch (magic) {
            case -1875566462:
                return 136;
            case 4444:
            case 1414349144:
                return 112;
            case 6666:
                return 8;
            case 9999:
                return 96;
            case 77777777:
                return 16;
            case 99999999:
                return 16;
            default:
                throw new WebtIOException(9, MessageUtil.getText(connectionID, 9002, Integer.toHexString(magic)));
        }
    }

    /**
     * Chooses the concrete buffer class and then lets it read its own body from parser.
     */
    private WebtBuffer createBuffer(WebtHeader header, DataInputStream parser)
        throws IOException {
        int bufferType = header.getBufferType();
        WebtBuffer current = null;

        // A message type ending in 183 after modulo 1000 always yields a WebtGQ2Buffer, whatever
        // the buffer type is.
        if (header.getMessageType() % 1000 == 183) {
            current = new WebtGQ2Buffer(header);
        } else {
            int msgtype;
            switch (bufferType) {
                case 0:
                case 5:
                    // This check compares the full message type, not its value modulo 1000, so
                    // 2046 still yields a WebtStartBuffer.
                    if (header.getMessageType() == 1046) {
                        current = new WebtCarrayBuffer(header);
                    } else {
                        current = new WebtStartBuffer(header);
                    }
                    break;
                case 2:
                    // Message types 500 to 510 after modulo 1000 select the JMS control buffer;
                    // for example, 2503 gives 503, which is inside the range.
                    msgtype = header.getMessageType() % 1000;
                    if (msgtype < 500 || msgtype > 510) {
                        current = new WebtFieldBuffer(header);
                    } else {
                        current = new WebtJmsControlBuffer(header);
                    }
                    break;
                case 4:
                case 10:
                    current = new WebtCarrayBuffer(header);
                    break;
                case 3:
                    current = new WebtStringBuffer(header);
                    break;
                case 9:
                    msgtype = header.getMessageType() % 1000;
                    if (msgtype < 500 || msgtype > 510) {
                        current = new WebtControlBuffer(header);
                    } else {
                        current = new WebtJmsControlBuffer(header);
                    }
                    break;
                default:
                    current = new WebtControlBuffer(header);
                    break;
            }
        }

        current.deserialize(parser);
        return current;
    }

    /**
     * Reads exactly length compressed bytes and inflates them, refusing output larger than
     * original.
     */
    public static byte[] uncompress(int length, int original, DataInput input) throws IOException {
        byte[] compressed, uncompressed;
        int inflated;
        Inflater inflator;
        ByteArrayOutputStream bos;
        byte[] buf;

        if (length < 0 || original < 0) {
            throw new IOException("invalid compressed length: " + length + ", original length: " + original);
        }

        compressed = new byte[length];
        input.readFully(compressed);
        inflator = new Inflater();
        inflator.setInput(compressed);
        // The chunk size grows with the input: a length of 64000 gives 4000 bytes, while 8000
        // gives 500, which is raised to the 1024 minimum.
        buf = new byte[Math.max(1024, length >> 4)];
        // Starting capacity is capped by the expected size; with original 0, any inflated byte
        // fails the check below.
        bos = new ByteArrayOutputStream(Math.min(original, buf.length));

        try {
            while (!inflator.finished()) {
                try {
                    inflated = inflator.inflate(buf);
                } catch (DataFormatException e) {
                    throw new IOException(e.getMessage());
                }
                // Without this check, truncated input or a missing dictionary would make inflate
                // return 0 forever and the loop would never end.
                if (inflated == 0 && !inflator.finished() && (inflator.needsInput() || inflator.needsDictionary())) {
                    throw new IOException("incomplete compressed data");
                }
                // Stops as soon as the running total would pass original, instead of buffering
                // unbounded output.
                if (inflated > original - bos.size()) {
                    throw new IOException("uncompressed data exceeds original length: " + original);
                }
                bos.write(buf, 0, inflated);
            }
        } finally {
            // Releases the Inflater's native resources on both normal exit and exception.
            inflator.end();
        }

        uncompressed = bos.toByteArray();

        return uncompressed;
    }

    /**
     * Reads exactly length ciphered bytes and returns the decipher's output; any exception it
     * throws is rethrown as an IOException that keeps only its message.
     */
    private byte[] decrypt(int length, DataInput input) throws IOException {
        byte[] ciphered;
        if (decipher == null) {
            return null;
        }

        if (length < 0) {
            throw new IOException("invalid ciphered length: " + length);
        }

        ciphered = new byte[length];
        input.readFully(ciphered);

        try {
            return decipher.decrypt(ciphered);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Closes the underlying InputStreamBuffer through the handler; readBuffer is not expected to
     * be called afterwards.
     */
    public void close() throws IOException {
        handler.close();
    }
}
