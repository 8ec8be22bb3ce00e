/*
 * Encodes and decodes the fixed header that comes before a service message, in one of two wire
 * formats chosen by the first int read. The legacy layout is a 32-byte meta block followed by
 * domain, flags, transaction, buffer-type and opcode-specific fields; the newer layout is a meta
 * block followed by tagged trailer sections. MetaHeader reads that first int, sets the shared
 * newer and legacy flags, inflates the rest when the compress bit is set, and returns the stream
 * that the remaining fields must be read from. The legacy flag comes from the opcode and switches
 * the header's string elements between a length-prefixed padded byte form and a fixed run of one
 * int per character. For the newer format, serialize builds ServiceInfo and TransactionInfo from
 * the header fields and serializeTrailer writes the sections that are set, while
 * deserializeTrailer(int, ...) parses sections one at a time and deserializeTrailer() copies them
 * back into the header fields.
 */
package tmax.jtc.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import tmax.webt.Serialization;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TuxedoXid;

public class TuxHeader implements Serialization, Serializable {
	public static final int METAHDR_SIZE = 32;
	public static final int TYPE_OFFSET = 24;
	public static final int TYPE_OFFSET_NEW = 20;
	public static final int SIZE_OFFSET = 28;
	public static final int SIZE_OFFSET_NEW = 16;
	/**
	 * Bit tested in the legacy type field or, in the newer format, in mFlag; when it is set, the
	 * bytes after the meta block are zlib-deflated and are inflated before any further parsing.
	 */
	public static final int COMPRESS_FLAG = 0x100;
	
	/**
	 * Size of the legacy meta block, eight ints; uncompress subtracts it from the announced total
	 * to get the compressed byte count.
	 */
	private static final int META_HDR_SIZE = 32;
	public static final int XID_LENGTH = 32;
	public static final int NOREPLY = 0x60;
	
	private MetaHeader metaHeader; 
	private TuxHeaderElement domain; 
	private int flags;      
	private String serviceName;	
	private TuxedoXid xid;
	private int txtmout;          
	/**
	 * Identifier length written in the legacy body; deserialize and deserializeTrailer overwrite
	 * it from the wire, and a zero read in non-legacy mode means no transaction.
	 */
	private int txidlen = XID_LENGTH;  
	private boolean useTx = false;
	
	/**
	 * Parent transaction name, 32 ints wide when legacy strings are in use.
	 */
	private TuxHeaderElement txparent = new TuxHeaderElement(XID_LENGTH);
	private TuxHeaderElement buftype;    
	private TuxHeaderElement subbuftype; 
	
	private OpcodeSpecificFields osf;
	
	/**
	 * Recomputed by MetaHeader.setStringHandling from the opcode; true selects the
	 * int-per-character encoding for header elements and service names.
	 */
	private boolean legacy;
	/**
	 * Selects the alternate constants written for opcodes 14 and 15.
	 */
	private boolean interop;
	private int convSeqNo;
	
	/**
	 * Stream left by the last deserialize; for a compressed message it reads the inflated bytes,
	 * so callers must go on reading from it and not from the original stream.
	 */
	transient DataInputStream	newin;
	
	//new tagged version header infors.
	protected SessionInfo sessionInfo = null;
	/**
	 * Tagged trailer sections of the newer format; serializeTrailer writes one only when it is
	 * non-null, and deserializeTrailer(int, ...) fills it when its tag is seen.
	 */
	protected TranInfo tranInfo = null;
	protected Unsolinfo unsolInfo = null;
	protected CombinedHeaderInfo combinedHeaderInfo = null;
	protected ServiceInfo serviceInfo = null;
	protected TransactionInfo transactionInfo = null;
	protected FlowInfo flowInfo = null;
	protected DomainValueInfo domainValueInfo = null;
	protected EncodingInfo encodingInfo = null;
	/**
	 * Set by the constructors and setNewer, and overwritten by MetaHeader.deserialize according to
	 * the magic number it reads.
	 */
	private boolean newer = false; //is this new tagged version ?!

	public TuxHeader() {
		this(false);
	}

	/**
	 * Records only the format; the newer-format meta fields keep their defaults until
	 * setNewer(true) fills them.
	 */
	public TuxHeader(boolean newer) {
		this.metaHeader = new MetaHeader();              
		this.domain  = new TuxHeaderElement(32);               
		this.buftype = new TuxHeaderElement(8);             
		this.subbuftype = new TuxHeaderElement(16);
		this.osf = new OpcodeSpecificFields();
		this.newer = newer;
	}
	
	/**
	 * Stores the user data type and marks the header as newer; setNewer(true) is still what sets
	 * the newer magic and the other meta defaults.
	 */
	public TuxHeader(int uDataType) {
		this.metaHeader = new MetaHeader(uDataType);              
		this.domain  = new TuxHeaderElement(32);               
		this.buftype = new TuxHeaderElement(8);             
		this.subbuftype = new TuxHeaderElement(16);
		this.osf = new OpcodeSpecificFields();
		this.newer = true; //uDataType present, this will be new tagged header version
	}

	public DataInputStream getNewIn() {
		return newin;
	}
	
	/**
	 * Reads a header at once. The newer argument is replaced by whatever format the magic number
	 * in the stream indicates, and getNewIn then gives the stream for the remaining data.
	 */
	public TuxHeader(DataInputStream in, boolean newer) throws IOException {
		this(newer);

		deserialize(in);
	}

	public void clear() {
		this.metaHeader.clear();
	}

	/**
	 * Writes the meta block and, for the legacy format only, the body fields. For the newer format
	 * it writes no body but rebuilds serviceInfo and transactionInfo so that a following
	 * serializeTrailer call emits them; serializeTrailer without this call first writes stale or
	 * absent sections.
	 */
	public void serialize(DataOutputStream out) throws IOException{
		this.metaHeader.serialize(out);

		this.serviceInfo = new ServiceInfo();
		serviceInfo.opcode = this.metaHeader.opcode;
		serviceInfo.diag = this.osf.value1;
		serviceInfo.reqid = this.metaHeader.seqno;
		serviceInfo.convid = this.metaHeader.convid;
		serviceInfo.seqno = this.metaHeader.notused1;
		serviceInfo.info = this.metaHeader.info;
		serviceInfo.flag = this.flags;
		serviceInfo.svcname = this.serviceName;
		
		// Opcode-specific values for sequence, info, diag and urcode carried in the trailer;
		// opcodes 3 and 6 carry the two opcode-specific ints as diag and urcode.
		switch (serviceInfo.opcode) {
		case 6:
			serviceInfo.seqno = this.convSeqNo;
			serviceInfo.info = 1;
			serviceInfo.tpevent = 1;
			serviceInfo.diag = 22;
			// falls through
		case 3:
			serviceInfo.diag = this.osf.getValue1();
			serviceInfo.urcode = this.osf.getValue2();
			break;
		// Opcode 4 always sends sequence 1 and info 1; opcode 5 sends the conversation sequence
		// number with info 1.
		case 4:
			serviceInfo.seqno = 1;
			serviceInfo.info = 1;
			break;
		case 5:
			serviceInfo.seqno = this.convSeqNo;
			serviceInfo.info = 1;
			break;
		default:
			break;
		}
		
		// Reset on each call so that a header reused without a transaction does not resend the
		// previous one; a section is built only when a transaction is active and an identifier is
		// present.
		this.transactionInfo = null;
		if (this.useTx && this.xid != null) {
			this.transactionInfo = new TransactionInfo();
			this.transactionInfo.timeout = this.txtmout;
			this.transactionInfo.length = this.txidlen;
			this.transactionInfo.xid = this.xid;
			this.transactionInfo.pid = this.txparent.getValue();
		}

		// Legacy body order: domain, flags, timeout, transaction block, buffer type and subtype,
		// then the opcode-specific fields, each string in the form that legacy selects.
		if (!this.newer) {
			this.domain.write(out);
			out.writeInt(this.flags);
			
			out.writeInt(txtmout);

			// Without a transaction, a legacy reader still reads a length, a 32-int parent and an
			// identifier, so a run of 65 zero ints fills that space. Otherwise the code writes a
			// zero length and an empty parent string, which deserialize reads back as no
			// transaction.
			if(!useTx) {
				if(legacy) {
					for(int i = 0; i < 65; i++)
						out.writeInt(0);
				} else {
					out.writeInt(0);
					out.writeInt(0);
				}
			} else {
				out.writeInt(this.txidlen);
				this.txparent.write(out);
				this.xid.serialize(out);
			}

			this.buftype.write(out);
			subbuftype.write(out);
			
			osf.write(out);
		}
	}
	
	/**
	 * Writes each non-null section listed here in a fixed order; every section carries its own tag
	 * and size, so an absent one leaves no bytes.
	 */
	public void serializeTrailer(DataOutputStream out) throws IOException{
		if (this.sessionInfo != null)
			this.sessionInfo.serialize(out);
		if (this.tranInfo != null)
			this.tranInfo.serialize(out);
		if (this.unsolInfo != null)
			this.unsolInfo.serialize(out);
		if (this.serviceInfo != null)
			this.serviceInfo.serialize(out);
		if (this.transactionInfo != null)
			this.transactionInfo.serialize(out);
		if (this.flowInfo != null)
			this.flowInfo.serialize(out);
		if (this.domainValueInfo != null)
			this.domainValueInfo.serialize(out);
		if (this.encodingInfo != null)
			this.encodingInfo.serialize(out);
	}

	/**
	 * Reads the meta block and keeps the stream it returns in newin. For the newer format it stops
	 * there, because the body then arrives as tagged sections that the caller passes to
	 * deserializeTrailer(int, ...).
	 */
	public void deserialize(DataInputStream in) throws IOException{

		this.newin = this.metaHeader.deserialize(in);
		
		if (this.newer) {
			return;
		}
		
		this.domain.read(newin);
		this.flags = newin.readInt(); 
	
		this.txtmout = newin.readInt(); 
		this.txidlen = newin.readInt();
		this.txparent.read(newin); 

		// In legacy mode an identifier block is always read, even when its length is zero; in
		// non-legacy mode a zero length means none is present, and only a non-zero length turns on
		// useTx.
		if(legacy || this.txidlen != 0) {
			this.xid = new TuxedoXid(newin); 
			WebtLogger.getDefaultLogger().dev("deserialize xid analyze : legacy["+legacy+"],txidlen["+this.txidlen+"]"); 
			if(this.txidlen!=0)
				this.useTx = true;
		}

		buftype.read(newin);  
		subbuftype.read(newin);
		
		osf.read(newin);
	}
	
	/**
	 * Copies the parsed ServiceInfo and TransactionInfo back into the header fields so the getters
	 * behave the same for both formats; call it after every trailer section has been read.
	 */
	public void deserializeTrailer() throws IOException {
		if (this.serviceInfo != null) {
			this.metaHeader.opcode = this.serviceInfo.opcode;
			this.osf.value1 = this.serviceInfo.diag;
			this.metaHeader.seqno = this.serviceInfo.reqid;
			this.metaHeader.convid = this.serviceInfo.convid;
			this.metaHeader.notused1 = this.serviceInfo.seqno;
			this.metaHeader.info = this.serviceInfo.info;
			this.metaHeader.flag = this.serviceInfo.flag;
			this.serviceName = this.serviceInfo.svcname;
		}
		if (this.transactionInfo != null) {
			this.useTx = true;
			this.txtmout = this.transactionInfo.timeout;
			this.txidlen = this.transactionInfo.length;
			this.xid = this.transactionInfo.xid;
			// A fresh element is used so the parent from the section replaces any earlier value.
			this.txparent = new TuxHeaderElement(XID_LENGTH);
			this.txparent.setValue(this.transactionInfo.pid);
		}
	}

	/**
	 * Setting the opcode also recomputes the legacy flag. Set the message type before setSvciName,
	 * which encodes the name at once in the form legacy selects, and before setTxInfo, whose
	 * timeout depends on the opcode.
	 */
	public void setMessageType(int type){
		this.metaHeader.opcode = type;
		this.metaHeader.setStringHandling();
	}

	public void setSequenceNumber(int no){
		this.metaHeader.seqno = no;
	}

	public void setSubsequenceNumber(int no){
		this.metaHeader.notused1 = no;
	}

	public void setConvNumber(int no){
		this.metaHeader.convid = no;
	}

	public void setDomain(String name) {
		this.domain.setValue(name);
	}

	/**
	 * A null identifier only turns off useTx and leaves earlier values in place. For opcode 1 the
	 * timeout is raised to at least 10, so 3 becomes 10 and 30 stays 30; any other opcode sends 0.
	 */
	public void setTxInfo(TuxedoXid jxid, int timeout, String parent){
		if(jxid == null){
			this.useTx = false;
			return;
		}

		this.useTx = true;
		if(this.metaHeader.opcode == 1)
			this.txtmout = Math.max(timeout, 10);
		else 
			this.txtmout = 0;

		this.txparent.setValue(parent);
		this.xid = jxid;
	}

	/**
	 * Maps the numeric buffer code to its type name. An unknown code stores null, which
	 * getBufferType reports as 1, so a code of 7 reads back as 1. The subtype is cleared in every
	 * case.
	 */
	public void setBufferType(int btype){
		switch(btype){
		case 3:
			this.buftype.setValue("STRING"); 
			break;
		case 4:
			this.buftype.setValue("CARRAY"); 
			break;
		case 5:
			this.buftype.setValue("FML"); 
			break;
		case 6:
			this.buftype.setValue("FML32"); 
			break;
		default:
			this.buftype.setValue(null);
		}
		this.subbuftype.setValue(null);
	}

	/**
	 * A null argument stores null, which the element later writes as an empty string.
	 */
	public void setBufferTypeString(String btype){
		if(btype != null)
			this.buftype.setValue(btype+"");
		else
			this.buftype.setValue(null);
	}

	public void setSubBufferTypeString(String btype){
		if(btype != null)
			this.subbuftype.setValue(btype+"");
		else
			this.subbuftype.setValue(null);
	}

	/**
	 * Encodes the name into the opcode-specific block immediately. Only opcodes 1 and 4 are
	 * accepted; any other opcode raises IllegalStateException, which passes through here, while an
	 * IOException from encoding becomes an IllegalArgumentException carrying the name.
	 */
	public void setSvciName(String name){
		try{
			this.osf.setServiceName(name, this.legacy);
			this.serviceName = name;
		}catch(IOException e){
			throw new IllegalArgumentException(name);
		}
	}

	public void setSvciFlags(int f){
		this.flags = f;
	}

	public int getMessageType() { return this.metaHeader.opcode; }
	/**
	 * Reverse of setBufferType: null gives 1 and an unrecognised name gives -1. After a header has
	 * been written, the element holds an empty string instead of null, so it then reports -1.
	 */
	public int getBufferType() { 
		String buftype = this.buftype.getValue();
		if(buftype == null) return 1;
		
		if(buftype.equals("STRING"))  {
			return 3;
		} else if(buftype.equals("CARRAY")) {
			return 4;
		} else if(buftype.equals("FML")) { 
			return 5;
		} else if(buftype.equals("FML32")) { 
			return 6;
		}
		else return -1;
	}
	public String getBufferTypeString() { return this.buftype.getValue(); }
	public String getSubBufferTypeString() { return this.subbuftype.getValue(); }

	/**
	 * Where the return code sits depends on the opcode: the first opcode-specific int for opcode
	 * 2, the second for opcodes 3 and 6, and 0 otherwise.
	 */
	public int getReturnCode(){
		if(metaHeader.opcode == 2)
			return osf.getValue1();
	    else if(metaHeader.opcode == 3 || metaHeader.opcode == 6)
		    return osf.getValue2();
	    else
			return 0;
	}

	/**
	 * The diag code is the first opcode-specific int, and only opcodes 3 and 6 carry it.
	 */
	public int getDiagCode(){
		if(metaHeader.opcode == 3 || metaHeader.opcode == 6)
		    return osf.getValue1();
	    else
			return 0;
	}
	
	public void setDiagCode(int diag) {
		this.osf.setValue1(diag);
	}

	public int getSvciLen(){ return this.metaHeader.length; }
	public int getSvciCd(){ return this.metaHeader.seqno; }
	public int getSvciCd2(){ return this.metaHeader.convid; }

	public TuxedoXid  getXid() { return this.xid; }
	public String getTxParent() { return this.txparent.getValue(); }
	public int getTxTimeout() { return this.txtmout; }

	public boolean isCommonType(){ return this.metaHeader.isCommonType(); }

	/**
	 * Writes a length-prefixed string padded with zero bytes to a multiple of four. Because +
	 * binds tighter than &, pad is ((len+3) & ~3) - len; for ABCDE that is 8 - 5 = 3, giving 4 + 5
	 * + 3 = 12 bytes. Null writes only a zero length, and only the low byte of each character is
	 * kept.
	 */
	public void writeString(DataOutputStream dos, String value) throws IOException{
		if(value == null) {
			dos.writeInt(0);
			return;
		}
		int datalen = value.length();
		int pad = (datalen+3 & ~3) - datalen;
		
		dos.writeInt(datalen);
		for(int i = 0; i < datalen; i++)
			dos.writeByte(value.charAt(i) & 0xff);	
		for(int i = 0; i < pad; i++)
			dos.writeByte(0);
	}
	
	/**
	 * Fixed-width form: one int per character, low byte only, then zero ints up to limit. A value
	 * longer than limit is written in full with no padding, so the output is max(length, limit)
	 * ints. TuxHeaderElement replaces null with an empty string before calling this.
	 */
	public void writeLegacyString(DataOutputStream dos, String value, int limit) throws IOException{
		int i;
		for(i = 0; i < value.length(); i++) {
			dos.writeInt(value.charAt(i) & 0xff);
		}
		for(int j = i; j < limit; j++) {
			dos.writeInt(0);
		}
	}
	
	/**
	 * Writes each byte as its own int with the sign masked off, so a byte of -1 becomes 255.
	 */
	public void writeLegacyCarray(DataOutputStream dos, byte[] value) throws IOException {
		for (int i=0; i < value.length; i++) {
			dos.writeInt(value[i] & 0xff);
		}
	}
	
	/**
	 * Mirror of writeString: reads the length, that many bytes as characters, then the padding.
	 * The result is trimmed, so leading or trailing spaces do not survive a round trip.
	 */
	public String readString(DataInputStream dis) throws IOException{
		int datalen = dis.readInt();
		int pad = (datalen+3 & ~3) - datalen;
		StringBuffer buf = new StringBuffer();
		
        for(int i = 0; i < datalen; i++) 
			buf.append((char)dis.readByte());
        for(int i = 0; i < pad; i++)
        	dis.readByte();
        return buf.toString().trim();
	}
	
	/**
	 * Reads exactly limit ints, keeps the low byte of each, drops zeros wherever they occur and
	 * trims the result.
	 */
	public String readLegacyString(DataInputStream dis, int limit) throws IOException{
		StringBuffer buf = new StringBuffer(limit+1);
		for(int i = 0; i < limit; i++) {
			int character = dis.readInt() & 0xff;
			if(character != 0)
				buf.append((char)character);
		}
		return buf.toString().trim();
	}

	public String getServiceName() {
		return this.serviceName;
	}
	public String getDomain() {
		return this.domain.getValue();
	}

	public int getTxtmout() {
		return txtmout;
	}

	public void setTxtmout(int txtmout) {
		this.txtmout = txtmout;
	}
	
	public boolean isInterop() {
		return interop;
	}

	public void setInterop(boolean interop) {
		this.interop = interop;
	}
	
	public String toString() {
		return "[" + this.metaHeader + "::" + this.buftype + "]";
	}

	/**
	 * Leading block of every message. In the legacy format it is eight ints; in the newer format
	 * it is eight ints followed by a second magic, the user data type and a flag. deserialize
	 * tells the two apart by the first int.
	 */
	class MetaHeader implements Serializable {
		/**
		 * Legacy magic; deserialize treats any other first int as the start of a newer-format
		 * header.
		 */
		private int magic = 1938831426;
		private int opcode;      // message kind
		private int seqno;       // sequence id
		private int convid = -1;        // conversation id
		private int notused1;    
		private int info = 0;
		private int infoConv = 1;
		private int type = 1;      // buffer type
		/**
		 * Total length including this block, read only in the legacy format; serialize writes 0 in
		 * its place.
		 */
		private int length;      // message length : include header length
		private int data1;
		private int ptype;
		private int data2;
		private int data3;
		private int totalSize;
		private int mFlag;
		private int realSize;
		
		/**
		 * -1 means no user data type; setNewer then adds an extra flag bit.
		 */
		private int udataType = -1;
		private int flag = 0x00010000;
		
		private MetaHeader() {
		}
		
		private MetaHeader(int udataType) {
			this.udataType = udataType;
		}

		/**
		 * Newer form: seven size and flag ints, a zero, then magic, user data type and flag, 44
		 * bytes in all. Legacy form: magic, opcode, sequence, conversation id, subsequence, info,
		 * type and a zero length, 32 bytes.
		 */
		private void serialize(DataOutputStream out) throws IOException{
			if (newer) {
				out.writeInt(this.data1);
				out.writeInt(this.ptype);
				out.writeInt(this.data2);
				out.writeInt(this.data3);
				out.writeInt(this.totalSize);
				out.writeInt(this.mFlag);
				out.writeInt(this.realSize);
				//this is for subms ID
				out.writeInt(0);
				out.writeInt(this.magic);
				out.writeInt(this.udataType);
				out.writeInt(this.flag);
			}
			else {
				out.writeInt(this.magic);
	
				out.writeInt(this.opcode);
		
				this.setStringHandling();
		
				out.writeInt(this.seqno);
				out.writeInt(this.convid);
				out.writeInt(this.notused1);
		
				// Opcodes 4 and 5 send info 1 and a fixed type word that differs between them, in
				// place of the stored info and type; on the other path opcode 14 sends info 0.
				if(this.opcode == 4 || this.opcode == 5) {
					out.writeInt(this.opcode == 14 ? 0 : 1);
					out.writeInt(this.opcode == 4 ? 0x1001 : 0x1401);
				} else {
					out.writeInt(this.opcode == 14 ? 0 : this.info);
					out.writeInt(this.type);
				}
				out.writeInt(0);
			}
		}
		
		/**
		 * Returns the stream that holds the rest of the message: either the input itself or an
		 * in-memory stream of the inflated bytes when the compress bit is set. It also sets the
		 * outer newer flag, which the caller checks next.
		 */
		private DataInputStream deserialize(DataInputStream in) throws IOException {
			this.magic = in.readInt();
			if (this.magic != 1938831426)
				newer = true;
			else 
				newer = false;
			
			DataInputStream retIn = null;
			// In the newer layout the first int is kept as data1, not as a magic. The magic that
			// is checked follows the eight-int block and is read from the inflated stream when
			// compression is on.
			if (newer) {
				this.data1 = this.magic;
				this.ptype = in.readInt();
				this.data2 = in.readInt();
				this.data3 = in.readInt();
				this.totalSize = in.readInt();
				this.mFlag = in.readInt();
				this.realSize = in.readInt();
				in.readInt(); //subms id
				if ((this.mFlag & TuxHeader.COMPRESS_FLAG) != 0) {
					retIn = uncompress(in);
				}
				else {
					retIn = in;
				}
				this.magic = retIn.readInt(); //magic again
				if (this.magic != -1862035368) {
					throw new IOException("magic number mismatch : " + this.magic);
				}
				this.udataType = retIn.readInt();
				this.flag = retIn.readInt();
				return retIn; 
			} else {
				// The opcode updates the legacy flag before any string field is read, since every
				// later read depends on it.
				this.opcode = in.readInt();
				this.setStringHandling();
				this.seqno = in.readInt();
				this.convid = in.readInt();
				this.notused1 = in.readInt();
				this.info = in.readInt();
				this.type = in.readInt();
				this.length = in.readInt();          
				if ((this.type & TuxHeader.COMPRESS_FLAG) != 0) {
					retIn = uncompress(in);
				} else 
					retIn = in;
			}
			return retIn;
		}
		
		/**
		 * The compressed byte count is the announced size minus the 32-byte meta block, so a
		 * legacy length of 1056 leaves 1024 bytes to inflate. The output buffer grows as needed;
		 * the starting sizes only cut early copies.
		 */
		private DataInputStream uncompress(DataInputStream input) throws IOException {
			int dataLength = (newer ? this.totalSize : this.length) - META_HDR_SIZE;
			if (dataLength < 0)
				throw new IOException("invalid message length : " + this.length);
			byte[] data = readCompressed(input, dataLength);

			Inflater inflator = new Inflater();
			try {
				inflator.setInput(data);
				ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, data.length));
				byte[] buf = new byte[Math.max(1024, data.length >> 3)];
				int uncompressed;
				while (!inflator.finished()) {
					try {
						uncompressed = inflator.inflate(buf);
						// inflate can return 0 while it waits for more input. All input was
						// supplied up front, so a zero result while input or a dictionary is still
						// needed means the data is cut short, and the loop would otherwise never
						// end.
						if (uncompressed == 0 && !inflator.finished() && (inflator.needsInput() || inflator.needsDictionary()))
							throw new IOException("incomplete compressed data");
						bos.write(buf, 0, uncompressed);
					} catch (DataFormatException e) {
						throw new IOException(e.getMessage());
					}
				}
				return new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
			} finally {
				// Releases the inflater's native memory on every path, errors included.
				inflator.end();
			}
		}

		/**
		 * Loops because read may return fewer bytes than requested, and end of stream before
		 * dataLength bytes raises EOFException. A dataLength of 0 yields an empty array, which the
		 * inflate loop then reports as incomplete.
		 */
		private byte[] readCompressed(DataInputStream input, int dataLength) throws IOException {
			ByteArrayOutputStream compressed = new ByteArrayOutputStream(Math.min(dataLength, 8192));
			byte[] chunk = new byte[Math.min(dataLength, 8192)];
			int remaining = dataLength;
			while (remaining > 0) {
				int n = input.read(chunk, 0, Math.min(remaining, chunk.length));
				if (n < 0)
					throw new EOFException();
				compressed.write(chunk, 0, n);
				remaining -= n;
			}
			return compressed.toByteArray();
		}

		/**
		 * Legacy string encoding applies to every opcode except 1, 2, 4, 5 and 6.
		 */
		private void setStringHandling() {
			legacy =  opcode == 14 || 
					  opcode == 15 || 
					  (!(opcode == 1 || 
					   opcode == 5 || 
					   opcode == 4 ||
					   opcode == 6 || 
					   opcode == 2));
		}

		/**
		 * Opcodes 7 to 13 are the only ones not counted as common.
		 */
		public boolean isCommonType(){ return opcode < 7 || opcode > 13; }

		private void clear(){
		}

		public String toString(){ 
			return opcode + ":" + seqno + ":" + Integer.toHexString(type) + ":" + Integer.toHexString(length); 
		}

		public void setInfo(int flag){ info = flag; }

		public int getMagic() {
			return magic;
		}

		public void setMagic(int magic) {
			this.magic = magic;
		}

		public int getOpcode() {
			return opcode;
		}

		public void setOpcode(int opcode) {
			this.opcode = opcode;
		}

		public int getSeqno() {
			return seqno;
		}

		public void setSeqno(int seqno) {
			this.seqno = seqno;
		}

		public int getConvid() {
			return convid;
		}

		public void setConvid(int convid) {
			this.convid = convid;
		}

		public int getNotused1() {
			return notused1;
		}

		public void setNotused1(int notused1) {
			this.notused1 = notused1;
		}

		public int getInfoConv() {
			return infoConv;
		}

		public void setInfoConv(int infoConv) {
			this.infoConv = infoConv;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public int getLength() {
			return length;
		}

		public void setLength(int length) {
			this.length = length;
		}

		public int getData1() {
			return data1;
		}

		public void setData1(int data1) {
			this.data1 = data1;
		}

		public int getPtype() {
			return ptype;
		}

		public void setPtype(int ptype) {
			this.ptype = ptype;
		}

		public int getData2() {
			return data2;
		}

		public void setData2(int data2) {
			this.data2 = data2;
		}

		public int getData3() {
			return data3;
		}

		public void setData3(int data3) {
			this.data3 = data3;
		}

		public int getTotalSize() {
			return totalSize;
		}

		public void setTotalSize(int totalSize) {
			this.totalSize = totalSize;
		}

		public int getmFlag() {
			return mFlag;
		}

		public void setmFlag(int mFlag) {
			this.mFlag = mFlag;
		}

		public int getRealSize() {
			return realSize;
		}

		public void setRealSize(int realSize) {
			this.realSize = realSize;
		}

		public int getUdataType() {
			return udataType;
		}

		public void setUdataType(int udataType) {
			this.udataType = udataType;
		}

		public int getFlag() {
			return flag;
		}

		public void setFlag(int flag) {
			this.flag = flag;
		}

		public int getInfo() {
			return this.info;
		}
	}

	/**
	 * A string field with a fixed width in ints that only the legacy encoding uses: 32 for domain
	 * and parent, 8 for buffer type, 16 for subtype. The encoding is chosen at each read or write
	 * from the outer legacy flag, not when the value is set.
	 */
	private class TuxHeaderElement implements Tux, Serializable {
		private int fixedLength;
		private String strdata;

		public TuxHeaderElement(int fixedLength){
			this.fixedLength = fixedLength;
		}

		public void setValue(String value) { this.strdata = value; }
		public String getValue() { return this.strdata; }

		public void write(DataOutputStream out) throws IOException{
			// Null becomes an empty string and stays stored, so getValue returns an empty string
			// rather than null after a write.
			if (strdata == null) strdata = "";
			if(legacy)
				writeLegacyString(out, strdata, this.fixedLength);
			else
				writeString(out, strdata);
		}

		public void read(DataInputStream in) throws IOException{
			if(!legacy)
				this.strdata = readString(in);
			else
				this.strdata = readLegacyString(in, this.fixedLength);
		}

		public void init(){
			strdata = null;
		}
		
		public String toString() {
			return strdata;
		}
	}
	
	/**
	 * Opcode-dependent tail of the legacy body. Its layout is chosen from the current opcode at
	 * write and read time, so the opcode must stay the same between setting these fields and
	 * writing them.
	 */
	private class OpcodeSpecificFields implements Tux, Serializable {
		private byte[] data = null;
		/**
		 * Legacy width, in ints, of the service name.
		 */
		private int fixedLength = 78;

		private int value1, value2;
		private int value3, value4, value5;

		/**
		 * Pre-encodes a length word equal to the name length plus one, followed by the name, so
		 * SVC gives 4 and then the string; write copies these bytes for opcode 1.
		 */
		public void setServiceName(String svcname, boolean legacy) throws IOException{
			if(metaHeader.opcode != 1 && metaHeader.opcode != 4)
				throw new IllegalStateException("illegal access");
			if (svcname == null) svcname = "";

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);

			out.writeInt(svcname.length()+1);
			if(legacy) 
				writeLegacyString(out, svcname, this.fixedLength);
			else
				writeString(out, svcname);
			
			this.data = bos.toByteArray();
		}

		public int getValue1() { return value1; }
		public void setValue1(int diag) {value1 = diag;}
		public int getValue2() {return this.value2; }

		public int getValue3() { return this.value3; }
		public int getValue4() { return this.value4; }
		public int getValue5() { return this.value5; }

		/**
		 * Opcode 1 needs setSvciName to have been called, because it writes the stored bytes.
		 * Opcode 4 encodes serviceName directly, always in the length-prefixed form, and needs
		 * that name set. Opcodes 14 and 15 write constants that depend on interop.
		 */
		public void write(DataOutputStream out) throws IOException{
			switch(metaHeader.opcode){
			case 1:
				out.write(data);
				break;
			case 2:
				out.writeInt(value1);
				break;
			case 3:
			case 6:
				out.writeInt(value1);
				out.writeInt(value2);
				break;
			case 4:
				out.writeInt(serviceName.length()+1);
				writeString(out, serviceName);
				break;
			case 14:
				if(interop) {
					out.writeInt(0x67);
					out.writeInt(0x12);
				} else {
					out.writeInt(0x40);
					out.writeInt(0x0d);
				}
				out.writeInt(0x1);
				out.writeInt(0x0);
				
				break;
			case 15:
				out.writeInt(0);
				if(interop) {
					// value3 is capped at 0x67, so 200 is sent as 0x67 and 50 as 50.
					out.writeInt(value3 < 0x67 ? value3 : 0x67);
					out.writeInt(0x12);
				} else {
					out.writeInt(0x40);
					out.writeInt(0x0d);
				}
				out.writeInt(0x1);
				out.writeInt(0x0);
				
				break;
			default:
				break;
			}
		}

		/**
		 * Opcode 1 discards the length word and sends the name through setSvciName, which restores
		 * both serviceName and the encoded bytes for resending.
		 */
		public void read(DataInputStream in) throws IOException{
			switch(metaHeader.opcode){
			case 1:
				in.readInt();
				String serviceName = readString(in);
				setSvciName(serviceName);
				break;
			case 2:
				value1 = in.readInt();
				break;
			case 3:
			case 6:
				value1 = in.readInt();
				value2 = in.readInt();
				break;
			case 14:
				value1 = in.readInt();
				value2 = in.readInt();
				value3 = in.readInt();  
				value4 = in.readInt();  
				break;
			case 15:
				value1 = in.readInt();  
				value2 = in.readInt();
				value3 = in.readInt();
				value4 = in.readInt();  
				value5 = in.readInt();  
				break;
			default:
				break;
			}
		}
	}

	public boolean isUseTx() {
		return useTx;
	}

	public void setInfo(int flag) {
		this.metaHeader.setInfo(flag);
	}

	public void setMetaType(int type) {
		this.metaHeader.type = type;
		
	}

	public int getSvciFlags() {
		return flags;
	}

	public int getMetaType() {
		return this.metaHeader.type;
	}

	public MetaHeader getMetaHeader() {
		return metaHeader;
	}

	public void setMetaHeader(MetaHeader metaHeader) {
		this.metaHeader = metaHeader;
	}

	public int getTotalSize() {
		return this.metaHeader.getTotalSize();
	}

	/**
	 * Each section starts with a tag whose upper half is the type number that deserializeTrailer
	 * switches on (0x30000 here, type 3), then its total size counting the tag, size and flag
	 * ints. deserialize starts at the size, so the tag must already have been read.
	 */
	class SessionInfo implements Serializable {
		private int data1, data2, data3, 
			data4, data5, data6, data7, 
			data8, data9, data10, data11, 
			data12, data13;
		private int[] value = new int[7];
		private String svc;
		private int size;
		private int tflag = 0x1230;
		
		public void serialize(DataOutputStream out) throws IOException {
			// 23 fixed ints make 92 bytes, plus the service string as writeString lays it out:
			// null takes 4 bytes, and a 5-character name takes ((5+3)/4+1)*4 = 12.
			this.size = 92 + (svc == null ? 4 : ((svc.length()+3)/4+1)*4);
			out.writeInt(0x30000);
			out.writeInt(this.size);
			out.writeInt(this.tflag);
			out.writeInt(data1);
			out.writeInt(data2);
			out.writeInt(data3);
			out.writeInt(data4);
			out.writeInt(data5);
			out.writeInt(data6);
			out.writeInt(data7);
			out.writeInt(data8);
			out.writeInt(data9);
			out.writeInt(data10);
			out.writeInt(data11);
			out.writeInt(data12);
			out.writeInt(data13);
			for (int i=0; i<7; i++) {
				out.writeInt(value[i]);
			}
			writeString(out, svc);
		}
		
		public void deserialize(DataInputStream in) throws IOException {
			this.size = in.readInt();
			this.tflag = in.readInt();
			
			data1 = in.readInt();
			data2 = in.readInt();
			data3 = in.readInt();
			data4 = in.readInt();
			data5 = in.readInt();
			data6 = in.readInt();
			data7 = in.readInt();
			data8 = in.readInt();
			data9 = in.readInt();
			data10 = in.readInt();
			data11 = in.readInt();
			data12 = in.readInt();
			data13 = in.readInt();
			for (int i=0; i<7; i++) {
				value[i] = in.readInt();
			}
			svc = readString(in);
		}
	}
	
	protected class TranInfo implements Serializable {
		private boolean data;
		private int size;
		private int tflag = 0x1230;
		
		/**
		 * Fixed 11 ints, 44 bytes; the only varying value is 0x200 or 0 from data, and on read any
		 * non-zero value there sets data.
		 */
		public void serialize(DataOutputStream out) throws IOException {
			out.writeInt(0x20000);
			out.writeInt(44);
			out.writeInt(tflag);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(data ? 0x200 : 0);
			out.writeInt(0);
		}
		
		public void deserialize(DataInputStream in) throws IOException {
			size = in.readInt();
			tflag = in.readInt();
			
			in.readInt();
			in.readInt();
			in.readInt();
			in.readInt();
			in.readInt();
			in.readInt();
			int value = in.readInt();
			in.readInt();
			if (value == 0) data = false;
			else data = true;
		}
	}
	
	protected class Unsolinfo implements Serializable {
		private int data1, data2, data3, 
			data4, data5, data6;
		private int size;
		private int tflag = 0x1230;
		
		
		public void serialize(DataOutputStream out) throws IOException {
			// Bit 0x40 of data6 chooses the short form, 9 ints plus 6 zeros (60 bytes), over 9
			// ints plus 32 zeros (164 bytes); deserialize tests the same bit to know how many ints
			// to skip.
			int bodylen = (data6 & 0x40) != 0 ? 60 : 164;
			out.writeInt(0x40000);
			this.size = bodylen;
			out.writeInt(size);
			out.writeInt(tflag);
			out.writeInt(data1);
			out.writeInt(data2);
			out.writeInt(data3);
			out.writeInt(data4);
			out.writeInt(data5);
			out.writeInt(data6);
			
			if ((data6 & 0x40) != 0) {
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
			}
			else {
				for(int i=0; i<32; i++) {
					out.writeInt(0);
				}
			}
		}
		
		public void deserialize(DataInputStream in) throws IOException {
			this.size = in.readInt();
			this.tflag = in.readInt();
			
			data1 = in.readInt();
			data2 = in.readInt();
			data3 = in.readInt();
			data4 = in.readInt();
			data5 = in.readInt();
			data6 = in.readInt();
			if ((this.data6 & 0x40) != 0) {
				in.readInt();
				in.readInt();
				in.readInt();
				in.readInt();
				in.readInt();
				in.readInt();
			}
			else {
				for(int i=0; i<32; i++) {
					in.readInt();
				}
			}
		}
	}
	
	protected class CombinedHeaderInfo implements Serializable {
		private int data1, data2, data3;
		private int size;
		private int tflag = 0x1230;
		
		/**
		 * Fixed 11 ints, 44 bytes, carrying three values between constant words.
		 */
		public void serialize(DataOutputStream out) throws IOException {
			out.writeInt(0x50000);
			out.writeInt(44);
			out.writeInt(tflag);
			out.writeInt(0);
			out.writeInt(this.data1);
			out.writeInt(this.data2);
			out.writeInt(this.data3);
			out.writeInt(0);
			out.writeInt(-2);
			out.writeInt(-1);
			out.writeInt(0);
		}
		
		public void deserialize(DataInputStream in) throws IOException {
			this.size = in.readInt();
			this.tflag = in.readInt();
			
			in.readInt();
			data1 = in.readInt();
			data2 = in.readInt();
			data3 = in.readInt();
			in.readInt();
			in.readInt();
			in.readInt();
			in.readInt();
		}
	}
	
	protected class ServiceInfo implements Serializable {
		private int opcode = 0;
		private int reqid = 0;
		/**
		 * Defaults to -1, the same default MetaHeader uses for convid.
		 */
		private int convid = -1;
		private int seqno = 0;
		private int info = 0;
		private int flag = 0;
		private int tpevent = 0;
		private int diag = 0;
		private int urcode = 0;
		private int data3 = 0;
		private int prio = 50;
		private String svcname;
		private int size = 0;
		private int tflag = 0x1230;
		
		/**
		 * 19 fixed ints make 76 bytes; a 7-character service name adds ((7+3)/4+1)*4 = 12, for a
		 * size of 88.
		 */
		public void serialize(DataOutputStream out) throws IOException {
			int length = svcname == null ? 4: (int)(((svcname.length()+3)/4+1)*4);
			this.size = 76 + length;
			out.writeInt(0x70000);
			out.writeInt(this.size);
			out.writeInt(tflag);
			out.writeInt(this.opcode);
			out.writeInt(this.reqid);
			out.writeInt(this.convid);
			out.writeInt(this.seqno);
			out.writeInt(this.info);
			out.writeInt(this.flag);
			out.writeInt(this.tpevent);
			out.writeInt(this.diag);
			out.writeInt(this.urcode);
			out.writeInt(this.data3);
			out.writeInt(0);
			out.writeInt(this.prio);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			writeString(out, svcname);
		}
		
		public void deserialize(DataInputStream in) throws IOException {
			this.size = in.readInt();
			this.tflag = in.readInt();
			
			this.opcode = in.readInt();
			this.reqid = in.readInt();
			this.convid = in.readInt();
			this.seqno = in.readInt();
			this.info = in.readInt();
			this.flag = in.readInt();
			this.tpevent = in.readInt();
			this.diag = in.readInt();
			this.urcode = in.readInt();
			this.data3 = in.readInt();
			in.readInt();
			this.prio = in.readInt();
			in.readInt();
			in.readInt();
			in.readInt();
			in.readInt();
			svcname = readString(in);
		}
	}
	
	protected class TransactionInfo implements Serializable {
		private int timeout;
		private int length;
		private TuxedoXid xid;
		private String pid;
		private int size;
		private int tflag = 0x1230;

		/**
		 * Needs a non-null xid. The size is 156 plus the padded parent string; a 10-character
		 * parent adds ((10+3)/4+1)*4 = 16, giving 172.
		 */
		public void serialize(DataOutputStream out) throws IOException {
			int length = pid == null ? 4: (int)(((pid.length()+3)/4+1)*4);
			this.size = 156 + length;
			out.writeInt(0xa0000);
			out.writeInt(this.size);
			out.writeInt(tflag);
			out.writeInt(this.timeout);
			out.writeInt(this.length);
			out.writeInt(0);
			out.writeInt(0);
			this.xid.serialize(out);
			writeString(out, pid);
		}
		
		public void deserialize(DataInputStream in) throws IOException {
			this.size = in.readInt();
			this.tflag = in.readInt();
			
			this.timeout = in.readInt();
			this.length = in.readInt();
			in.readInt();
			in.readInt();
			this.xid = new TuxedoXid(in);
			pid = readString(in);
		}

	}
	
	protected class FlowInfo implements Serializable {
		private int date1, date2, date3, date4, 
			date5, date6;
		private String host;
		private int value[];
		private int date7, date8, date9, date10,
			date11, date12, date13, date14, 
			date15, date16;
		private int size;
		private int tflag = 0x1230;
		
		public void serialize(DataOutputStream out) throws IOException {
			int length = host == null ? 4: (int)(((host.length()+3)/4+1)*4);
			// date1 above 1 adds ten trailing ints and a larger base size. date5 is the number of
			// ints taken from value, and a missing or short array is replaced by zeros of that
			// length before writing.
			this.size = length + (this.date1 > 1?120:56);
			out.writeInt(0x90000);
			out.writeInt(this.size);
			out.writeInt(tflag);
			out.writeInt(date1);
			out.writeInt(date2);
			out.writeInt(date3);
			out.writeInt(date4);
			out.writeInt(date5);
			out.writeInt(date6);
			writeString(out, host);
			if (this.value == null || this.value.length < date5)
				this.value = new int[date5];
			for (int i=0; i<date5; i++) {
				out.writeInt(value[i]);
			}
			if (date1 > 1) {
				out.writeInt(date7);
				out.writeInt(date8);
				out.writeInt(date9);
				out.writeInt(date10);
				out.writeInt(date11);
				out.writeInt(date12);
				out.writeInt(date13);
				out.writeInt(date14);
				out.writeInt(date15);
				out.writeInt(date16);
			}
		}
		
		public void deserialize(DataInputStream in) throws IOException {
			this.size = in.readInt();
			this.tflag = in.readInt();
			
			date1 = in.readInt();
			date2 = in.readInt();
			date3 = in.readInt();
			date4 = in.readInt();
			date5 = in.readInt();
			date6 = in.readInt();
			host = readString(in);
			// A negative count gives an empty array, and nothing is read.
			this.value = new int[Math.max(date5, 0)];
			for (int i=0; i<date5; i++) {
				value[i] = in.readInt();
			}
			if (date1 > 1) {
				date7 = in.readInt();
				date8 = in.readInt();
				date9 = in.readInt();
				date10 = in.readInt();
				date11 = in.readInt();
				date12 = in.readInt();
				date13 = in.readInt();
				date14 = in.readInt();
				date15 = in.readInt();
				date16 = in.readInt();
			}
		}
	}
	
	protected class DomainValueInfo implements Serializable {
		private int date1, date2;
		private String name;
		private String sname;
		private String oname;
		private String dname;
		private int size;
		private int tflag = 0x1230;
		
		/**
		 * date2 chooses which strings are carried: 1 sends name, 2 sends three names, and any
		 * other value sends none. With date2 set to 1 and the name ab, the size is 20 +
		 * ((2+3)/4+1)*4 = 28.
		 */
		public void serialize(DataOutputStream out) throws IOException {
			this.size = 20;
			if (date2 == 1) {
				this.size += (name == null? 4: (int)(((name.length()+3)/4+1)*4));
			}
			if (date2 == 2) {
				this.size += (sname == null ? 4 : (int)(((sname.length()+3)/4+1)*4));
				this.size += (oname == null ? 4 : (int)(((oname.length()+3)/4+1)*4));
				this.size += (dname == null ? 4 : (int)(((dname.length()+3)/4+1)*4));
			}
			out.writeInt(0x110000);
			out.writeInt(this.size);
			out.writeInt(tflag);
			out.writeInt(date1);
			out.writeInt(date2);
			if (this.date2 == 1) writeString(out, name);
			else if (this.date2 == 2) {
				writeString(out, this.sname);
				writeString(out, this.oname);
				writeString(out, this.dname);
			}
		}
		
		public void deserialize(DataInputStream in) throws IOException {
			this.size = in.readInt();
			this.tflag = in.readInt();
			
			date1 = in.readInt();
			date2 = in.readInt();
			if (date2 == 1) {
				name = readString(in);
			}
			else if (date2 == 2) {
				sname = readString(in);
				oname = readString(in);
				dname = readString(in);
			}
		}
	}
	
	protected class EncodingInfo implements Serializable {
		private String data;
		private int size;
		private int tflag = 0x1230;
		
		/**
		 * Size is 12 for the tag, size and flag ints plus the padded string; UTF-8, 5 characters,
		 * gives 12 + 12 = 24.
		 */
		public void serialize(DataOutputStream out) throws IOException {
			this.size = data == null ? 4 : (int)(((data.length()+3)/4+1)*4);
			this.size += 12;
			out.writeInt(0x120000);
			out.writeInt(this.size);
			out.writeInt(tflag);
			writeString(out, data);
		}
		
		public void deserialize(DataInputStream in) throws IOException {
			this.size = in.readInt();
			this.tflag = in.readInt();
			this.data = readString(in);
		}
	}

	/**
	 * Parses one section whose tag has already been read; type matches the tag written by each
	 * section divided by 0x10000, so ServiceInfo's 0x70000 arrives as 7. Types 2, 3, 4, 7, 9, 10,
	 * 17 and 18 fill fields; for the others the code reads the size and skips size minus 12 bytes.
	 */
	public void deserializeTrailer(int type, DataInputStream in) throws IOException {
		int length = 0;
		switch (type) {
		//parse only those that are needed, the others are skipped
		case 2:
			this.tranInfo = new TranInfo();
			this.tranInfo.deserialize(in);
			break;
		case 3:
			this.sessionInfo = new SessionInfo();
			this.sessionInfo.deserialize(in);
			break;
		case 4:
			this.unsolInfo = new Unsolinfo();
			this.unsolInfo.deserialize(in);
			break;
		case 5:
			length = in.readInt();
			//skip the remaining data
			in.skip(length-12);
			break;
		case 6:
			length = in.readInt();
			in.skip(length-12);
			break;
		case 7:
			this.serviceInfo = new ServiceInfo();
			this.serviceInfo.deserialize(in);
			break;
		case 9:
			this.flowInfo = new FlowInfo();
			this.flowInfo.deserialize(in);
			break;
		case 10:
			this.transactionInfo = new TransactionInfo();
			this.transactionInfo.deserialize(in);
			break;
		case 15:
			length = in.readInt();
			in.skip(length-12);
			break;
		case 17: 
			this.domainValueInfo = new DomainValueInfo();
			this.domainValueInfo.deserialize(in);
			break;
		case 18:
			this.encodingInfo = new EncodingInfo();
			this.encodingInfo.deserialize(in);
			break;
		default:
			length = in.readInt();
			in.skip(length-12);
			break;
		}
	}

	public boolean isNewer() {
		return newer;
	}


	/**
	 * Fills the newer-format meta defaults. mFlag -0x7fffffff is 0x80000001, whose COMPRESS_FLAG
	 * bit is clear, so readers will not inflate. A negative user data type adds an extra flag bit,
	 * and switching back to the legacy format only restores the legacy magic.
	 */
	public void setNewer(boolean newer) {
		this.newer = newer;
		if (newer) {
			this.metaHeader.data1 = 0;
			this.metaHeader.ptype = 0x13;
			this.metaHeader.data2 = 0;
			this.metaHeader.data3 = -2;
			this.metaHeader.totalSize = 32;
			this.metaHeader.mFlag = -0x7fffffff;
			this.metaHeader.realSize = 0;
			this.metaHeader.magic = -1862035368;
			this.metaHeader.flag = 0x00010000;
			if (this.metaHeader.udataType < 0) {
				this.metaHeader.flag |= 0x00080000;
			}
		}
		else this.metaHeader.magic = 1938831426;
	}

	public OpcodeSpecificFields getOsf() {
		return osf;
	}

	public void setOsf(OpcodeSpecificFields osf) {
		this.osf = osf;
	}

	public int getConvSeqNo() {
		return convSeqNo;
	}

	public void setConvSeqNo(int convSeqNo) {
		this.convSeqNo = convSeqNo;
	}

	public TransactionInfo getTransactionInfo() {
		return this.transactionInfo;
	}

	public void setTransactionInfo(TransactionInfo transactionInfo) {
		this.transactionInfo = transactionInfo;
	}
}
