/*
 * Turns each TuxBuffer into one wire packet and writes it with a single write and flush. The
 * buffer is serialized into memory first. If compression is enabled and the body is large enough,
 * everything after the first 32 bytes is replaced with its deflated form and the 0x100 bit is set
 * in a header word. The total length is patched in last, so it reflects the compressed size. The
 * header offsets used for both patches depend on whether the buffer uses the newer header.
 * writeBuffer maps I/O failures to the library's exception types.
 */
package tmax.jtc.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

import tmax.common.util.logging.Journal;
import tmax.jtc.TuxServiceException;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.OutputStreamBuffer;
import tmax.webt.util.Utility;

public class TuxOutputStream {

    private final String domainName;
    private final Journal logger;
    
    private final DataOutputStream out;

    /**
     * Zero or negative disables compression. Otherwise it is compared with the packet length minus
     * the buffer's serialized header size.
     */
    private int threshold;
    
    /**
     * Copied into each outgoing header and decides which header layout, and therefore which patch
     * offsets, write uses.
     */
    private boolean newer;
    // packet dump settings
    private int logging = 0;
    /**
     * Together with loggingEnd, this bounds the dumped window: loggingEnd - loggingStart bytes
     * starting at loggingStart.
     */
    private int loggingStart = 0;
    private int loggingEnd = Integer.MAX_VALUE;
    
    public TuxOutputStream(String domainName,OutputStream out, 
											int compressThreshold, boolean newer, int logging, 
											int loggingStart, int loggingEnd) {
        
    	this.domainName = domainName;
    	this.out = new DataOutputStream(out);
        this.logger = WebtLogger.getLogger(domainName);
        
        this.newer = newer;

        this.logging = logging;
        this.loggingStart = loggingStart;
        this.loggingEnd = loggingEnd;

        this.setCompressThreshold(compressThreshold);
        
        this.logger.dev("[TuxOutputStream] out is > " + this.out);
    }
    
    public void writeBuffer(TuxBuffer txdata) throws WebtException {
        try{
            this.write(txdata);
        }
        catch(InterruptedIOException iioe) {
            // This catch must stay ahead of the IOException catch, because InterruptedIOException
            // is a subclass and would otherwise be reported as error 28.
            throw new TuxServiceException(13,"",txdata); 
        }
        catch(IOException e){
            throw new WebtIOException(28,"",e);
        }
    }
    
    /**
     * Synchronized so that packets from concurrent callers sharing this stream are written whole
     * and do not interleave.
     */
    private synchronized void write(TuxBuffer buf) throws IOException {

        int opcode = buf.getHeader().getMetaHeader().getOpcode();
        buf.getHeader().setInterop(newer);
                
        // Opcodes 14 and 15 are always sent with the older header, even when the newer layout is
        // configured.
        if(opcode != 14 && opcode != 15)
            buf.getHeader().setNewer(newer);            
        else
            buf.getHeader().setNewer(false);
        
        // serialize
        OutputStreamBuffer serialized = this.getSerializedPacket(buf);
        int length = serialized.current();
        
        // compression
        if (this.threshold > 0) {
            // For example, a 5000-byte packet with a 100-byte header and threshold 4096 gives 4900
            // > 4096, so the packet is compressed.
            if ((length - buf.getSerializedHeaderSize()) > this.threshold) {
                OutputStreamBuffer data = this.compress(serialized.toByteArray());
                // The write position goes back to 32, so the deflated body overwrites the original
                // body while the first 32 header bytes are kept.
                serialized.current(32);
                data.writeTo(serialized);
                // The 0x100 bit marks the packet as compressed. It goes into the meta flag at
                // offset 20 for the newer header, or the meta type at offset 24 for the older one.
                if (buf.getHeader().isNewer())
                    serialized.setInteger(20, buf.getHeader().getMetaHeader().getmFlag() | 0x00000100);
                else
                    serialized.setInteger(24, buf.getHeader().getMetaType() | 0x00000100);
            }
        }

        // total packet length
        if (buf.getHeader().isNewer())
            serialized.setInteger(16, serialized.current());
        else
            serialized.setInteger(28, serialized.current());

        // Taken only after the length patch, so both the dump and the socket see the final bytes.
        byte[] prepared = serialized.toByteArray();
        
        // DEBUG
        switch (logging) {
            // Logging mode 1 dumps the window with getDump, mode 2 with getDumpString, and any
            // other value dumps nothing.
            case 1:
                logger.info(domainName+" write packet "+WebtLogger.ls
                    +Utility.getDump(prepared, loggingStart, loggingEnd-loggingStart));
                break;
            case 2:
                logger.info(domainName+" write packet "+WebtLogger.ls
                    +Utility.getDumpString(prepared, loggingStart, loggingEnd-loggingStart));
                break;
            default:
                break;                
        }
                
        if(logger.isLoggable(-2147483647))
            logger.dev(this.domainName+" SEND DUMP"+WebtLogger.ls+Utility.getDump(prepared));
        
        this.logger.dev("[TuxOutputStream] out.write before : header size : " + buf.getSerializedHeaderSize());
        this.logger.dev("[TuxOutputStream] out.write before : threshold : " + this.threshold +  ": " + length);
        // Reads bytes 30 and 31, so the packet is assumed to hold at least 32 bytes.
        this.logger.dev("[TuxOutputStream] out.write before : " + prepared.length + ": " + prepared[30] + "," + prepared[31]);
        
        out.write(prepared);
        // Flushing pushes the packet through the DataOutputStream wrapper right away rather than
        // leaving it buffered.
        out.flush();

        this.logger.dev("[TuxOutputStream] out.write success " + out);
        if (buf.getHeader().getXid() != null)
            this.logger.dev("xid : " + buf.getHeader().getXid().toString());
    }
    
    private OutputStreamBuffer getSerializedPacket(TuxBuffer buf) throws IOException {
        OutputStreamBuffer buffer;
        buffer = new OutputStreamBuffer(1024);
        buf.serialize(new DataOutputStream(buffer));
        return buffer;
    }


    private OutputStreamBuffer compress(byte[] serialized) {
        // Everything after the 32-byte prefix is copied; that prefix stays uncompressed in the
        // packet.
        byte[] data = new byte[serialized.length - 32];
        System.arraycopy(serialized, 32, data, 0, data.length);
        return compressData(data);
    }

     private OutputStreamBuffer compressData(byte[] original) {
        Deflater compressor = new Deflater();

        compressor.setLevel(Deflater.BEST_COMPRESSION);
        compressor.setInput(original);
        compressor.finish();
        OutputStreamBuffer bos = new OutputStreamBuffer(original.length);
        // The chunk is capped at 1024 bytes and shrinks for smaller inputs. deflate is looped
        // until the stream is finished, and end() then releases the Deflater's native memory.
        byte[] buf = new byte[Math.min(1024, original.length)];
        while (!compressor.finished()) {
            int count = compressor.deflate(buf);
            bos.write(buf, 0, count);
        }
        compressor.end();
        return bos;
     }

    public void setCompressThreshold(int threshold) {
        this.threshold = threshold;
    }
}
