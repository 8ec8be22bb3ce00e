/*
 * WebtHeader turns the fixed header in front of a WebT message into big-endian ints and back,
 * using DataOutputStream and DataInputStream. The first int, the magic number, picks the layout.
 * Event, compression and crypt headers carry only a length and, for the last two, an original
 * length and a flag. The default and extended layouts carry sequence, type, size and code fields,
 * the nested BinaryPacket block and the service name; the extended layouts add four trailing ints,
 * and v4 also widens the name and adds thri and reserved. serialize and deserialize must keep the
 * same field order. writeGID and readGID move a GID through reserved1..reserved3, and copy()
 * deep-copies by round-tripping the header through both methods.
 */
package tmax.webt.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import jeus.util.trace.GID;

import tmax.webt.Serialization;
import tmax.webt.jeus.TmaxXid;
import tmax.webt.util.MessageUtil;

/**
 * Header of a WebT message.
 * Provides reading and writing operations.
 */

public class WebtHeader implements Serialization, Serializable {
	
    public static final int MAGIC_LEN         = 4;
    public static final int TMSTYPELEN        = 16;
    public static final int TMSTYPELEN_V4     = 32;
    public static final int SERVICE_NAME_LENGTH    = 16;
	public static final int SERVICE_NAME_LENGTH_V4 = 32;
    /* default header length */
    public static final int DEFAULT_HEADER_SIZE     = (  MAGIC_LEN
                                                       + SERVICE_NAME_LENGTH
                                                       + TMSTYPELEN
                                                       + (Integer.SIZE/Byte.SIZE * 15));
    /**
     * Magic plus len, so 8 bytes.
     */
    public static final int EVENT_HEADER_SIZE       = (  MAGIC_LEN + (Integer.SIZE/Byte.SIZE));
    /**
     * Magic plus len, olen and flag, so 16 bytes; the crypt size below has the same layout.
     */
    public static final int CMPR_HEADER_SIZE        = (  MAGIC_LEN + 3*(Integer.SIZE/Byte.SIZE));
    public static final int CRYPT_HEADER_SIZE       = (  MAGIC_LEN + 3*(Integer.SIZE/Byte.SIZE));

    /* extended (v2, v3) header length */
    public static final int EXTENDED_HEADER_SIZE = (  MAGIC_LEN
                                                     + SERVICE_NAME_LENGTH
                                                     + TMSTYPELEN
                                                     + (Integer.SIZE/Byte.SIZE * 19));
    
    /* v4 header length: longer service name plus thri and reserved */
    public static final int EXTENDED_HEADER_SIZE_V4 = (  MAGIC_LEN
    												   + SERVICE_NAME_LENGTH_V4
    												   + TMSTYPELEN
    												   + (Integer.SIZE/Byte.SIZE * 21));

    public static final int DEFAULT_MAGIC_NUMBER  = 9999;
    public static final int EVENT_MAGIC_NUMBER    = 6666;
    public static final int CMPR_MAGIC_NUMBER     = 99999999;
    public static final int CRYPT_MAGIC_NUMBER    = 77777777;
    public static final int EXTENDED_MAGIC_NUMBER = 1414349144;	// V2
    public static final int EXTENDED_MAGIC_NUMBER_V3 = 4444;	// V3
    public static final int EXTENDED_MAGIC_NUMBER_V4 = -1875566462;	// V4
    
    /**
     * The order matters: getHeaderTypeIndex returns 0..3 as an index into this array to pick the
     * magic for the default, v2, v3 or v4 header.
     */
    public static final int[] MAGIC_NUMBERS = new int[] {
															DEFAULT_MAGIC_NUMBER,
															EXTENDED_MAGIC_NUMBER,
															EXTENDED_MAGIC_NUMBER_V3,
															EXTENDED_MAGIC_NUMBER_V4,
														};
	 
    private int    magic;
    private int    seqno;
    private int    type;
    private int    asize;
    private int    msgtype;
    private int    rcode;           /* errcode/rcode */
    private int    clid;
    private int    etc;
    private int    etc2;

    /**
     * Holds the transaction ids and subtype. It is written between etc2 and the service name and
     * takes 4*4 + 16 = 32 bytes on the wire.
     */
    private BinaryPacket   xids = new BinaryPacket();

    /**
     * Sized for the v4 name. Non-v4 layouts write and read only the first 16 bytes.
     */
    private byte[] svciName = new byte[SERVICE_NAME_LENGTH_V4];

    private int    len;
    private int    flags;
    private int    cd;
    /**
     * Written and read only when the magic is the v4 value.
     */
    private int    thri;
    private int    reserved;
    

    /**
     * clid2 through reserved3 travel only in the extended layouts. writeGID and readGID use
     * reserved1..reserved3 to carry a GID.
     */
    private int    clid2;
    private int    reserved1;
    private int    reserved2;
    private int    reserved3;

    /**
     * Used only by the compression and crypt layouts, together with len.
     */
    private int olen;
    private int flag;

    public WebtHeader() {
        magic = DEFAULT_MAGIC_NUMBER;
    }

    public WebtHeader(int magic) {
        this.magic = magic;
    }

    /**
     * Reads the header from the stream at once, so the stream must be positioned at a magic
     * number. An unknown magic makes construction fail with IOException.
     */
    public WebtHeader(DataInputStream in) throws IOException {
        deserialize(in);
    }

    public int getMagic() {
        return this.magic;
    }
    
    public void setMagic(int magicType) {
        this.magic = magicType;
    }

    public void setSequenceNumber(int seq) {
        seqno = seq;
    }

    public void setBufferType(int buftype) {
        type = buftype;
    }

    public void setAlignedSize(int size) {
        asize = size;
    }

    public void setMessageType(int msgtype) {
        this.msgtype = msgtype;
    }

    public void setReturnCode(int rcode) {
        this.rcode = rcode;
    }

    public void setClientIndex(int clientIndex) {
        this.clid = clientIndex;
    }

    public void setEtc(int etc) {
        this.etc = etc;
    }
    
    public void setEtc2(int etc2) {
        this.etc2 = etc2;
    }

    public void setTxClii(int txClii) {
        xids.txclii = txClii;
    }

    public void setXidNclhno(int xidNclhno) {
        xids.xidNclhno = xidNclhno;
    }

    public void setXidSeqno(int xidSeqno) {
        xids.xidSeqno = xidSeqno;
    }

    public void setXidBqualno(int xidBqualno) {
        xids.xidBqualno = xidBqualno;
    }

    public void setSubType(String tmstype) {
        xids.setSubType(tmstype);
    }

    /**
     * Null leaves the name unchanged. At most length-1 bytes are copied, so the last byte stays
     * zero; the rest of an earlier, longer name is cleared. Encoding uses the platform default
     * charset.
     */
    public void setSvciName(String svcname) {
    	
        if (svcname == null)
            return;
        
        // Example: in a non-v4 header, a 20-character ASCII name keeps 20 bytes in the buffer, but
        // serialize writes only the first 16.
        byte[] binName = svcname.getBytes();
        java.util.Arrays.fill(svciName, (byte) 0);
        System.arraycopy(binName, 0, svciName, 0, Math.min(svciName.length-1, binName.length));
    }

    public void setSvciName(byte[] svcitemb) {
        this.svciName = svcitemb;
    }

    public void setSvciLen(int len) {
        this.len = len;
    }

    public void setSvciFlags(int flags) {
        this.flags = flags;
    }

    public void setSvciCd(int cd) {
        this.cd = cd;
    }

    public void setOriginLen(int olen) {
        this.olen = olen;
    }

    public void setCmprFlag(int flag) {
        this.flag = flag;
    }
    
    public void setThri(int nodeno) {
        this.thri = nodeno;
    }
    
    public void setReserved(int reserved) {
        this.reserved = reserved;
    }
    
    public void setReserved1(int reserved1) {
        this.reserved1 = reserved1;
    }
    
    public void setReserved2(int reserved2) {
        this.reserved2 = reserved2;
    }
    
    public void setReserved3(int reserved3) {
        this.reserved3 = reserved3;
    }
    
    
    public int getSequenceNumber() {
        return seqno;
    }

    public int getBufferType() {
        return type;
    }

    public int getAlignedSize() {
        return asize;
    }

    public int getMessageType() {
        return msgtype;
    }

    public int getReturnCode() {
        return rcode;
    }

    public int getClientIndex() {
        return clid;
    }

    public int getEtc() {
        return etc;
    }
    
    public int getEtc2() {
        return etc2;
    }
    
    public int getTxClii() {
        return xids.txclii;
    }

    public int getXidNclhno() {
        return xids.xidNclhno;
    }

    public int getXidSeqno() {
        return xids.xidSeqno;
    }

    public int getXidBqualno() {
        return xids.xidBqualno;
    }

    public byte[] getSubType() {
        return xids.subType;
    }

    public byte[] getSvciName() {
        return svciName;
    }

    public String getSvciNameString() {
    	
        if (svciName == null)	return "";
        
		int i;
		// Scans back from the end past trailing zero bytes. Example: "ABC" followed by zeros stops
		// at index 2 and yields "ABC". An all-zero buffer leaves i at -1.
		for (i = svciName.length-1; (i >= 0) && (svciName[i] == 0); i--);
		if (i < 0) {
			return "---";
		} else {
			return new String(svciName,0,i+1);
		}
    }

    public int getSvciLen() {
        return len;
    }

    public int getSvciFlags() {
        return flags;
    }

    public int getSvciCd() {
        return cd;
    }

	public int getClientIndex2() {
		return clid2;
	}

	public int getReserved1() {
		return reserved1;
	}

	public int getReserved2() {
		return reserved2;
	}

	public int getReserved3() {
		return reserved3;
	}

    public int getOriginLen() {
        return olen;
    }

    public int getCmprFlag() {
        return flag;
    }
    
    public int getThri() {
        return thri;
    }
    
    public int getReserved() {
        return reserved;
    }
    
    /**
     * Writes only the fields of the layout chosen by magic. The bytes written equal
     * getHeaderLength() for the six known magics.
     */
    public void serialize(DataOutputStream out) throws IOException {
    	
        // write Magic number
        out.writeInt(magic);

		switch (magic) {
		case EVENT_MAGIC_NUMBER:
			out.writeInt(len);
			break;
		case CRYPT_MAGIC_NUMBER:
			out.writeInt(len);
			out.writeInt(olen);
			out.writeInt(flag);
			break;
		case CMPR_MAGIC_NUMBER:
			out.writeInt(len);
			out.writeInt(olen);
			out.writeInt(flag);
			break;
		default:
			// Raises the stored asize so it is never below len; example: asize 0, len 120 gives
			// 120. This changes the field, not just the written value.
			asize = Math.max(asize, len);
			out.writeInt(seqno);
			out.writeInt(type);
			out.writeInt(asize);
			out.writeInt(msgtype);
			out.writeInt(rcode);
			out.writeInt(clid);
			out.writeInt(etc);
			out.writeInt(etc2);
			xids.serialize(out);		
			// Writes 32 name bytes for v4 and 16 for the other layouts, matching the read in
			// deserialize.
			out.write(svciName,0,magic==EXTENDED_MAGIC_NUMBER_V4 ? SERVICE_NAME_LENGTH_V4: SERVICE_NAME_LENGTH);
			out.writeInt(len);
			out.writeInt(flags);
			out.writeInt(cd);
			// thri and reserved come before the extended tail, so v4 puts them between cd and
			// clid2.
			if(magic==EXTENDED_MAGIC_NUMBER_V4)
			{
				out.writeInt(thri);
				out.writeInt(reserved);
			}

			if ((magic == EXTENDED_MAGIC_NUMBER)
					|| (magic == EXTENDED_MAGIC_NUMBER_V3)
					|| (magic == EXTENDED_MAGIC_NUMBER_V4)) {
				out.writeInt(clid2);
				out.writeInt(reserved1);
				out.writeInt(reserved2);
				out.writeInt(reserved3);
			}
			break;
		}
    }

    /**
     * Reads a header written by serialize. The literal case values match the MAGIC constants, and
     * the read order mirrors serialize for each layout.
     */
    public void deserialize(DataInputStream in) throws IOException {
		magic = in.readInt();

		switch (magic) {
		case 9999: // default header
		case 1414349144: // extended header
		case 4444: // extended header for v3
		case -1875566462: // extended header for v4
			seqno = in.readInt();
			type = in.readInt();
			asize = in.readInt();
			msgtype = in.readInt();
			rcode = in.readInt(); // errcode
			clid = in.readInt();
			etc = in.readInt();
			etc2 = in.readInt();
			xids.deserialize(in);
			// Fills only the first 16 name bytes unless the magic is the v4 value, matching the
			// bytes serialize wrote.
			in.readFully(svciName,0,magic==EXTENDED_MAGIC_NUMBER_V4 ? SERVICE_NAME_LENGTH_V4 : SERVICE_NAME_LENGTH);
			len = in.readInt();
			flags = in.readInt();
			cd = in.readInt();
			if(magic==EXTENDED_MAGIC_NUMBER_V4)
			{
				thri = in.readInt();
				reserved = in.readInt();
			}
			//- extended fields
			if ((magic == EXTENDED_MAGIC_NUMBER)
					|| (magic == EXTENDED_MAGIC_NUMBER_V3)
					|| (magic == EXTENDED_MAGIC_NUMBER_V4)) {
				clid2 = in.readInt();
				reserved1 = in.readInt();
				reserved2 = in.readInt();
				reserved3 = in.readInt();
			}
			break;

		case 99999999:
			len = in.readInt();
			olen = in.readInt();
			flag = in.readInt();
			break;
		case 77777777 : 
			len = in.readInt();
			olen = in.readInt();
			// For crypt headers the original length is also stored as the buffer type.
			type = olen;
			flag = in.readInt();
			break;
		case 6666:
			// Event headers come back as default headers with fixed type and msgtype values and
			// asize equal to len. Serializing this object afterwards therefore writes the 96-byte
			// default layout, not the 8-byte event layout.
			magic = DEFAULT_MAGIC_NUMBER;
			type = 4;
			msgtype = 19;
			len = in.readInt();
			asize = len;
			break;
		default:
			// Any other magic aborts the read with an IOException whose text includes the magic
			// value.
			throw new IOException(MessageUtil.getText("", 9999, String.valueOf(magic)));
		}
    }

    /**
     * A null GID changes nothing. Otherwise the magic is forced to the v4 value so that serialize
     * writes the reserved fields that carry the GID's two ints and its sequence number.
     */
    public void writeGID(GID gid) {
    	
		if (gid == null)	return;
		
		int[] pair = gid.getGid();
		int seqNum = gid.getSeqNumber();
		
		this.magic = EXTENDED_MAGIC_NUMBER_V4;
	    this.reserved1 = pair[0];
	    this.reserved2 = pair[1];
		this.reserved3 = seqNum;
    }
	
	/**
	 * Sets the GID carried in the reserved fields as the current GID,
	 * only for the v4 header and when the "tmaxapmgid" property is set.
	 */    
    public void readGID() {
    	
		// Only v4 headers carry reserved fields usable as a GID. The system property check below
		// also skips the work unless the "tmaxapmgid" property is "true".
		if (this.magic != EXTENDED_MAGIC_NUMBER_V4)	return;
		
		boolean isSave = Boolean.getBoolean("tmaxapmgid");
		if (!isSave)	return;
		
		int reserved1 	= getReserved1();
		int reserved2 	= getReserved2();
		int seqNum 		= getReserved3();
		
		GID gid = new GID(new int[]{reserved1, reserved2}, seqNum);
		GID.setCurrentGID(gid);		
    }
    
    
    /**
     * Returns the byte count serialize writes for the current magic: v2 and v3 share one extended
     * size, and an unknown magic is counted as the default size.
     */
    public int getHeaderLength()
    {
        if (magic == DEFAULT_MAGIC_NUMBER)
            return DEFAULT_HEADER_SIZE;

        if (magic == EVENT_MAGIC_NUMBER)
            return EVENT_HEADER_SIZE;

        if (magic == CMPR_MAGIC_NUMBER) 
            return CMPR_HEADER_SIZE;

        if (magic == CRYPT_MAGIC_NUMBER) 
            return CRYPT_HEADER_SIZE;

        if (magic == EXTENDED_MAGIC_NUMBER)
            return EXTENDED_HEADER_SIZE;
        
        if (magic == EXTENDED_MAGIC_NUMBER_V3)
            return EXTENDED_HEADER_SIZE;
        
        if (magic == EXTENDED_MAGIC_NUMBER_V4)
            return EXTENDED_HEADER_SIZE_V4;
        
        return DEFAULT_HEADER_SIZE;
        
    }
    
    /**
     * Prints the service name with the flags in hex, then the main fields. It appends a TmaxXid
     * built from the three xid numbers.
     */
    public String toString() {

        StringBuffer sb = new StringBuffer(32);
        sb.append('[').append(getSvciNameString());
        sb.append("(0x").append(Integer.toHexString(this.flags)).append("):");
        sb.append("seq(").append(seqno).append("):");
        sb.append("msgtype(").append(this.msgtype).append("):");
        sb.append("cd(").append(this.cd).append("):");
        sb.append("errcode(").append(flags).append("):");
        sb.append("rcode(").append(this.rcode).append("):");
        sb.append("asize(").append(this.asize).append("):");
        sb.append("len(").append(this.len).append("):");
        sb.append("type(").append(this.type).append("):");
        sb.append("reserved(0x").append(Integer.toHexString(this.reserved)).append("):");
        sb.append("magic(0x").append(Integer.toHexString(this.magic)).append(")");
        sb.append("]");
        
        TmaxXid xid = new TmaxXid(getXidNclhno(), getXidSeqno(), getXidBqualno());
        
        sb.append("[xid:").append(xid.toString());
        
        return sb.toString();
    }

    /**
     * It is a non-static inner class and is reachable only through the enclosing header's xids
     * field.
     */
    private class BinaryPacket implements Serialization, Serializable {
    	
        private int    txclii;
        private int    xidNclhno;
        private int    xidSeqno;
        private int    xidBqualno;
        private byte[] subType = new byte[TMSTYPELEN];

        public void setSubType(String tmstype) {
        	
            // The same rule as setSvciName: null keeps the old value, at most 15 bytes are copied
            // so the last byte stays zero, and the earlier contents are cleared.
            if (tmstype == null) {
                return;
            }
            
            byte[] binTmstype = tmstype.getBytes();
            java.util.Arrays.fill(subType, (byte) 0);
            
            System.arraycopy(binTmstype, 0, subType, 0, Math.min(subType.length-1, binTmstype.length));
        }
        
        public void serialize(DataOutputStream out) throws IOException {

            out.writeInt(txclii);
            out.writeInt(xidNclhno);
            out.writeInt(xidSeqno);
            out.writeInt(xidBqualno);
            // Always writes all 16 subtype bytes, padded with zeros from setSubType.
            out.write(subType);
        }

        public void deserialize(DataInputStream in) throws IOException {

            txclii   = in.readInt();
            xidNclhno = in.readInt();
            xidSeqno  = in.readInt();
            xidBqualno = in.readInt();

            in.readFully(subType);
        }
    }
	
	/**
	 * Helper methods for header type support
	 *
	 */
    public static int getHeaderTypeIndex(String headerType) {
    	
        if( headerType==null ) return 0;
        if( headerType.equalsIgnoreCase("default"))   return 0;
        if( headerType.equalsIgnoreCase("extendedV2")) return 1;
        if( headerType.equalsIgnoreCase("extendedV3")) return 2;
		if( headerType.equalsIgnoreCase("extendedV4")) return 3;
		
        // unknown types fall back to the default type
        return 0;
    }
    
    /**
     * The inverse of getHeaderTypeIndex; any value outside 0..3 gives "default".
     */
    public static String getHeaderTypeString(int headerType) {
    	
        if( headerType==0 )   return "default";
        if( headerType==1 ) return "extendedV2";
		if( headerType==2 ) return "extendedV3";
		if( headerType==3 ) return "extendedV4";
		
        return "default";
    }
    
    
    /**
     * Event, compression and crypt headers keep their magic number.
     */
    public boolean isChangeMagic() {
    	
        if (this.magic == DEFAULT_MAGIC_NUMBER) {
			return true;
		}
		if (this.magic == EVENT_MAGIC_NUMBER) {
			return false;
		}
		if (this.magic == CMPR_MAGIC_NUMBER) {
			return false;
		}
		if (this.magic == CRYPT_MAGIC_NUMBER) {
			return false;
		}

		if (this.magic == EXTENDED_MAGIC_NUMBER) {
			return true;
		}

		if (this.magic == EXTENDED_MAGIC_NUMBER_V3) {
			return true;
		}
		
		if (this.magic == EXTENDED_MAGIC_NUMBER_V4) {
			return true;
		}
		
		return true;
    }

    /**
     * This copy() is to deep-copy WebtHeader.
     */
    public WebtHeader copy() {
    	
        // first, serialize current header.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream outwr = new DataOutputStream(out);
        try {
            serialize(outwr);
        } catch(IOException ex) {
            ex.printStackTrace();
        }
        byte[] serial = out.toByteArray();

        ByteArrayInputStream in = new ByteArrayInputStream(serial);
        DataInputStream inwr = new DataInputStream(in);
        // Built with the no-argument constructor, then every field is overwritten from the stream
        // by deserialize.
        WebtHeader result = new WebtHeader();
        try {
            result.deserialize(inwr);
        } catch(IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }
    
}
