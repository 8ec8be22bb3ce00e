/*
 * Builds and reads the control frames sent to and from a messaging server, on top of an inherited
 * WebtBufferImpl header. Each constructor prepares the header for one operation, such as creating
 * a session, producer or consumer, putting a message or acknowledging one. Each service name is
 * the server name with "_" in front. serialize writes the header, then either a fixed-width name
 * block (type 502, or type 503 with bit 0x40 set) or, when a message is attached, a magic number,
 * a length and the body. deserialize reads back only the message case, for type 507. The header is
 * shared: the message's serialize writes into it, so the body is built before the header goes out.
 */
package com.renmeno.hms;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

import tmax.webt.io.WebtBufferImpl;
import tmax.webt.io.WebtHeader;

public class WebtJmsControlBuffer extends WebtBufferImpl {
	private static final long serialVersionUID = 1L;
	
	/* Session, client and I/O flags */
	static final int TMSFL_SES_DUPSOK_ACK   = 0x00000002;
	static final int TMSFL_SES_CLIENT_ACK   = 0x00000040;

	static final int TMSFL_SES_TRAN_MOD		= 0x00000080;
	static final int TMSFL_SES_ASYNC_MOD	= 0x00000400;
	static final int TMSFL_SES_XA_MOD		= 0x00000800;
	static final int TMSFL_SES_ABEND		= 0x00001000;

	static final int TMSFL_SES_VIRTUAL = 0x00000200;

	/**
	 * The session, client and I/O groups reuse the same bit values: 0x00000002 means DUPSOK in a
	 * session word, CONSUMER in a client word and PERSISTENT in an I/O word. A flag word is only
	 * meaningful within its own group.
	 */
	static final int TMSFL_CLI_CONSUMER = 0x00000002;
	static final int TMSFL_CLI_DURABLE = 0x00000040;
	static final int TMSFL_CLI_TOPIC    = 0x00000080;
	static final int TMSFL_CLI_ASYNC = 0x00000400;
	static final int TMSFL_CLI_QBROWSER = 0x00000800;
	static final int TMSFL_CLI_QBFIRST  = 0x00001000;
	static final int TMSFL_CLI_VIRTUAL  = 0x00002000;
	
	static final int TMSFL_IO_PERSISTENT = 0x00000002;
	static final int TMSFL_IO_TRAN = 0x00000040;
	static final int TMSFL_IO_REDELIVERED = 0x00000080;
	static final int TMSFL_IO_LINKED = 0x00000800;
	static final int TMSFL_IO_ROUTED = 0x00002000;

	/**
	 * This marker is written just before the body length and checked on read.
	 */
	static final int FB_MAGIC = 8888;

	/**
	 * When non-null, serialize stamps reserved1, sizes a type 504 header from it and writes its
	 * body. deserialize replaces it with a fresh message for type 507.
	 */
	public WebtMessage msg;
	/**
	 * On write this is the body length plus 8. On read it holds whatever value the sender wrote.
	 */
	int fblen;

	/* CtlBuf Fixed Fields */
	String clientName;
	/**
	 * These are written only by the name-block path of serialize, each cut or zero-padded to its
	 * fixed width.
	 */
	String destinationName;
	String listenerName;
	String selector;

	public WebtJmsControlBuffer(WebtHeader hdr)
	{
		super(hdr);
	}
	
	public WebtJmsControlBuffer(WebtMessage msg, String hmsname, int msgtype)
	{
		super(9);

		WebtHeader h = msg.getHeader();

		header.setMessageType(506);
		header.setAlignedSize(0);
		header.setMagic(-1875566462);
		header.setSvciLen(0);
		header.setSvciName("_"+hmsname);
		header.setThri(msgtype);
		header.setReturnCode(0);
		header.setReserved(33554432);

		// Copy routing fields from the message header
		header.setThri(h.getThri());
		header.setEtc2(h.getEtc2());
		header.setSvciName(h.getSvciName());
		header.setSvciFlags(1);
		header.setSvciCd(h.getSvciCd());
		header.setReserved3(h.getReserved3());
	}
	
	public WebtJmsControlBuffer(int msgtype, String hmsname, int msgid)
	{
		super(9);

		header.setAlignedSize(0);
		header.setMagic(-1875566462);
		header.setMessageType(msgtype);
		header.setSvciLen(0);
		header.setSvciName("_"+hmsname);
		header.setThri(msgid);
		header.setReturnCode(0);
		header.setReserved(33554432);
	}

	public WebtJmsControlBuffer(int msgtype, String hmsname, int msgid, int msgflags)
	{
		super(9);

		header.setAlignedSize(0);
		header.setMagic(-1875566462);
		header.setMessageType(msgtype);
		header.setSvciLen(0);
		header.setSvciName("_"+hmsname);
		header.setThri(msgid);
		header.setReturnCode(0);
		header.setReserved(33554432);
		header.setSvciFlags(msgflags);
	}
	
	/**
	 * cliid is carried in svciFlags and msgid in thri, the reverse of the slots the name order
	 * might suggest.
	 */
	public WebtJmsControlBuffer(int msgtype, String hmsname, int cliid, int msgid, int etc2)
	{
		super(9);

		header.setAlignedSize(0);
		header.setMagic(-1875566462);
		header.setMessageType(msgtype);
		header.setSvciLen(0);
		header.setSvciName("_"+hmsname);
		header.setSvciFlags(cliid);
		header.setThri(msgid);
		header.setReserved(33554432);
		header.setEtc2(etc2);
	}


	/* For producer creation */
	public WebtJmsControlBuffer(int msgtype, String hmsname, int msgtype1, Destination dest,
		int clientid) {

		super(9);

		header.setMagic(-1875566462);
		header.setMessageType(msgtype);
		header.setSvciLen(81);
		
		// 81 is 32 + 16 + 32 for the three name fields plus 1 for the selector's terminating zero
		// byte. This is the same value calcAsize gives with no selector.
		header.setAlignedSize(81);
		header.setSvciName("_"+hmsname);
		header.setSvciFlags(msgtype1);
		header.setThri(clientid);

		this.clientName = "jmsproducer";
		this.destinationName = ((WebtDestination)dest).name;
	}	

	/* For consumer creation */
	public WebtJmsControlBuffer(int msgtype, String hmsname, int clityp, Destination dest,
			String selector, int clientid) {

		super(9);

		header.setMagic(-1875566462);
		header.setMessageType(msgtype);
		header.setSvciLen(0);
		header.setSvciName("_"+hmsname);
		header.setSvciFlags(clityp);
		header.setThri(clientid);

		this.clientName = "jmsconsumer";
		this.destinationName = ((WebtDestination)dest).name;
		this.selector = selector;

		// For example, selector "a>1" adds 3 bytes, giving 84. That equals calcAsize: 80 + 3 + 1.
		int asize = 81;
		if (this.selector != null) {
			asize += this.selector.getBytes().length;
		}

		header.setAlignedSize(asize);
		header.setSvciLen(asize);
	}


	/* Message Put Control */
	public WebtJmsControlBuffer(int msgtype, String hmsname, WebtMessage msg, int sessiontype, int clientid)
	{
		super(2);

		this.msg = msg;
		header.setMagic(-1875566462);
		header.setMessageType(msgtype);
		header.setSvciLen(0);
		header.setSvciName("_"+hmsname);
		header.setSvciFlags(sessiontype);
		header.setThri(clientid);
		header.setReserved(33554432);
	}


	/**
	 * The arguments map to header fields as follows: dummy to svciFlags, dummy2 to svciCd, comAck
	 * to reserved3, clientid to etc2 and msgid to thri.
	 */
	public WebtJmsControlBuffer(int msgtype, String hmsname, int dummy, int dummy2, int comAck, int msgid, int clientid)
	{
		super(9);

		header.setMagic(-1875566462);
		header.setMessageType(msgtype);
		header.setSvciLen(0);
		header.setAlignedSize(0);
		header.setSvciName("_"+hmsname);
		header.setSvciFlags(dummy);
		header.setThri(msgid);
		header.setReserved(33554432);
		header.setSvciCd(dummy2);
		header.setReserved3(comAck);
		header.setEtc2(clientid);
	}


	/* Session Creation */
	public WebtJmsControlBuffer(int msgtype, String hmsname, boolean transacted, int mode)
	{
		super(9);

		int flags = 0;

		header.setMagic(-1875566462);
		header.setMessageType(msgtype);
		header.setSvciLen(0);
		header.setSvciName("_"+hmsname);

		// The bits combine. A transacted session with CLIENT_ACKNOWLEDGE gets 0x80 | 0x40 = 0xC0.
		// AUTO_ACKNOWLEDGE and any other mode add no acknowledgement bit.
		if (transacted) {
			flags |= TMSFL_SES_TRAN_MOD;
		}
		switch (mode) {
		case Session.CLIENT_ACKNOWLEDGE:
			flags |= TMSFL_SES_CLIENT_ACK;
			break;
		case Session.DUPS_OK_ACKNOWLEDGE:
			flags |= TMSFL_SES_DUPSOK_ACK;
			break;
		}

		header.setSvciFlags(flags);
		header.setReturnCode(0);
		header.setReserved(33554432);
	}


	public WebtJmsControlBuffer(int msgtype, String hmsname, boolean xa)
	{
		super(9);

		int flags = 0;

		header.setMagic(-1875566462);
		header.setMessageType(msgtype);
		header.setSvciLen(0);
		header.setSvciName("_"+hmsname);

		// Only the XA bit can be set here. With xa false the flags stay 0.
		if (xa)
			flags |= TMSFL_SES_XA_MOD;

		header.setSvciFlags(flags);
		header.setReturnCode(0);
		header.setReserved(33554432);
	}


	/**
	* 数据反序列化
	*/
	public void deserialize(DataInputStream in) throws IOException
 	{
		// Only type 507 carries a body. Every other type reads nothing past the header and leaves
		// msg as it was.
		switch (header.getMessageType()) {
		case 507:
			// etc carries the body kind that the sender's serialize put there.
			switch (header.getEtc()) {
			case WebtMessage.TYPE_MAP: msg = new WebtMapMessage(0, null, WebtMessage.TYPE_MAP); break;
			case WebtMessage.TYPE_OBJECT: msg = new WebtObjectMessage(0, null, WebtMessage.TYPE_OBJECT); break;
			case WebtMessage.TYPE_STREAM: msg = new WebtStreamMessage(0, null); break;
			case WebtMessage.TYPE_TEXT: msg = new WebtTextMessage(0, null); break;
			// An unrecognised kind is read as a bytes message.
			default: msg = new WebtBytesMessage();
			}

			int fbmagic = in.readInt( );
			if (fbmagic != FB_MAGIC) {
				// reported only; reading goes on
				new JMSException("invalid message").printStackTrace();
			}
			// The value is stored only. The message then reads its body from the same stream.
			this.fblen = in.readInt( );
			try {
				// A failure here is passed on to the caller as an IOException.
				msg.deserialize(in, header);
			} catch (JMSException je) {
				throw new IOException(je.toString(), je);
			}
		}
	}


	/**
	   * 序列化
	   */
	  public void serialize(DataOutputStream out) throws IOException {

			// Stamps the send time in whole seconds since the epoch into reserved1, only when a
			// message is attached; the message's serialize below sets it to its own timestamp.
			if (msg != null) 
				header.setReserved1((int)(System.currentTimeMillis()/1000));

		// Type 502 is sized from the name block via calcAsize. Type 504 is sized from the body
		// plus 8 bytes for the magic and length ints. If calcLen throws, the 504 sizes keep their
		// earlier values.
		if (header.getMessageType() == 502) {
			header.setAlignedSize(calcAsize());
			header.setSvciLen(calcAsize());
		} else if (header.getMessageType() == 504) {
			try {
				int totalsize = msg.calcLen()+8;
				header.setSvciLen(totalsize);
				header.setAlignedSize(totalsize);
			} catch (JMSException je) {
				je.printStackTrace();
			}
		}
		// The message is serialized ahead of the header, since it fills header fields (id,
		// priority, expiration, flags, kind) that the header then carries.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (msg != null) {
			try {
				msg.serialize(new DataOutputStream(body), header);
			} catch (JMSException je) {
				throw new IOException(je.toString(), je);
			}
		}
		header.serialize(out);

		// The name block is written for every 502, and for a 503 only when bit 0x40 of svciFlags
		// is set. Every other type takes the body path.
		if (header.getMessageType() == 502 
			|| (header.getMessageType() == 503
				&& (header.getSvciFlags() & 0x40) != 0)) {

			// fixed-size name fields: client 32, destination 16, listener 32
			if (clientName != null) {
				// Names whose encoded bytes exceed the field width are cut to the width. Shorter
				// ones are followed by zero bytes, with the padding counted from the encoded length.
				byte[] tmpclientname = clientName.getBytes();
				out.write(tmpclientname, 0, Math.min(tmpclientname.length, 32));
				// For example, "jmsconsumer" is 11 bytes and is followed by 21 zero bytes. A
				// 40-byte name keeps only its first 32.
				out.write(new byte[tmpclientname.length > 32 ? 0 : 32 - tmpclientname.length]);
			} else {
				out.write(new byte[32]);
			}

			if (destinationName != null) {
				byte[] tmpdestinationName = destinationName.getBytes();
				out.write(tmpdestinationName, 0, Math.min(tmpdestinationName.length, 16));
				out.write(new byte[tmpdestinationName.length > 16 ? 0 : 16 - tmpdestinationName.length]);
			} else {
				out.write(new byte[16]);
			}

			if (listenerName != null) {
				byte[] tmplistenerName = listenerName.getBytes();
				out.write(tmplistenerName, 0, Math.min(tmplistenerName.length, 32));
				out.write(new byte[tmplistenerName.length > 32 ? 0 : 32 - tmplistenerName.length]);
			} else {
				out.write(new byte[32]);
			}
			
			// The selector goes out with no length prefix. The zero byte written next ends it,
			// which is the +1 that calcAsize counts.
			if (selector != null) {
				out.write(selector.getBytes());
			}
			out.write(new byte[1]);
			
		} else {

			// A frame without a message sends only the header.
			if (msg != null) {
				out.writeInt( FB_MAGIC );
				try {
					// If calcLen throws, the fblen from before this call is written unchanged.
					this.fblen =  msg.calcLen() + 8;
				} catch (JMSException je) {
					je.printStackTrace();
				}
				out.writeInt( this.fblen );
				body.writeTo(out);
			}
		}
	}


	/**
	 * Computes 80 + selector bytes + 1. For example, no selector gives 81 and "x=1" gives 84.
	 */
	private int calcAsize()
	{
		int asize = 32+16+32;

		if (selector != null) {
			asize += (selector.getBytes().length+1);
		} else {
			asize +=1;
		}
		return asize;
	}


	/**
	 * Rounds the selector's char count plus 5 up to a multiple of 8. For example, length 10 gives
	 * subLen 15, then (14 / 8 + 1) * 8 = 16.
	 */
	private int calcAlignedSize(String selector)
	{
		int subLen = (selector==null?0:selector.length()) + 1 + 4;
		return(((subLen - 1)/8 + 1) * 8);
	}

	/**
	 * After deserialize of a type 507 frame, this returns the newly built message.
	 */
	public WebtMessage getMessage() {
		return msg;
	}
}
