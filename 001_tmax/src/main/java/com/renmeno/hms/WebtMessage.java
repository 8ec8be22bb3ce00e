/*
 * A JMS message that keeps its header fields, typed properties and body in memory, and converts
 * them to and from a binary record layout in which every field is aligned to 8 bytes. serialize
 * copies the header values into a WebtHeader and writes one "$Data" body record, then a name
 * record and a value record for each property. deserialize reads that layout back and restores the
 * header values from the WebtHeader. calcLen counts the same records with the same rounding, and
 * it shares bodysize with serialize, refreshing it from a WebtFieldBuffer body. acknowledge
 * depends on setParentConnectionID having been called first.
 */
package com.renmeno.hms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;

import tmax.webt.io.WebtFieldBuffer;
import tmax.webt.io.WebtHeader;

/**
 * WebtJms Message Class.
 */
public class WebtMessage implements Message, Comparable {
	/**
	 * Message kinds, kept in msgtype and sent in the header's etc field; serialize and deserialize
	 * use them to choose how the body bytes are written and read.
	 */
	final static int TYPE_GENERAL = 0;
	final static int TYPE_BYTE = 1;
	final static int TYPE_MAP = 2;
	final static int TYPE_OBJECT = 3;
	final static int TYPE_STREAM = 4;
	final static int TYPE_TEXT = 5;

	/**
	 * Value type codes, kept in the top bits of a record key (key >> 26); for example DATA_STRING
	 * << 26 is 0x1c000000.
	 */
	final static int DATA_CHAR = 1;
	final static int DATA_SHORT = 2;
	final static int DATA_INT = 3;
	final static int DATA_LONG = 4;
	final static int DATA_FLOAT = 5;
	final static int DATA_DOUBLE = 6;
	final static int DATA_STRING = 7;
	final static int DATA_CARRAY = 8;

	/**
	 * Record kinds, kept in the low 26 bits of a key: 1 marks a property record, 0 marks the body
	 * record.
	 */
	final static int TMS_PROPERTY_KEY = 1;
	final static int TMS_DATA_KEY = 0;

	/**
	 * Maps each property name to its boxed value; as a Hashtable it rejects null names and null
	 * values with NullPointerException.
	 */
	Hashtable property;
	/**
	 * Session and connection the message arrived on; acknowledge uses both to find where to send
	 * its control buffer.
	 */
	int parent_sessid;
	int connid;

	String hmsname;

	// jms header area
	int msgtype;
	long timestamp;
	int priority;
	String correlationID;
	WebtDestination replyTo;
	WebtDestination dest;
	int deliveryMode;
	boolean redelivered;
	String type;
	long expiration;
	String msgid;
	int asize;
	/**
	 * Byte count of the body as written to the wire; deserialize sets it, and serialize and
	 * calcLen refresh it from a WebtFieldBuffer body.
	 */
	int bodysize;

	/**
	 * Header passed to the most recent deserialize call; it stays null until then.
	 */
	private WebtHeader hd;

	public WebtHeader getHeader(){
		return hd;
	}

	// body
	Object body;

	/**
	 * 생성자.
	 */
	public WebtMessage() {
		bodysize = 0;
		property = new Hashtable();
	}

	/**
	 * @param tp
	 *            메시지 타입 정수형으로 가능
	 */
	public WebtMessage(int tp) {
		bodysize = 0;
		property = new Hashtable();
		msgtype = tp;
	}

	/**
	 * 세션 ID, HMS 이름, 메시지 타입으로 생성.
	 */
	public WebtMessage(int sessid, String hms, int tp) {
		// Unlike the other two constructors, this one also sets priority to 10 and asize to 1536;
		// the others leave both at 0.
		property = new Hashtable();
		parent_sessid = sessid;
		hmsname = hms;
		msgtype = tp;
		timestamp = 0;
		priority = 10;
		asize = 1536;
		bodysize = 0;
	}

	/**
	 * @see javax.jms.Message#acknowledge()
	 */
	public void acknowledge() throws JMSException {

		// The control buffer is built from this message plus the session and HMS name recorded
		// when the message was received.
		WebtJmsControlBuffer buf = new WebtJmsControlBuffer(this, hmsname,
				parent_sessid);

		// connid is 0 unless setParentConnectionID ran, and an id with no live connection ends in
		// IllegalStateException.
		WebtConnection parent_conn = WebtJmsContainer.getConnection(connid);

		if (parent_conn == null)
			throw new javax.jms.IllegalStateException("session was closed.");

		parent_conn.sendonly(buf, 0);
	}

	/**
	 * @see javax.jms.Message#clearBody()
	 */
	public void clearBody() throws JMSException {
		// Resetting bodysize makes serialize declare an empty body and makes calcLen count none.
		body = null;
		bodysize = 0;
	}

	/**
	 * @see javax.jms.Message#clearProperties()
	 */
	public void clearProperties() throws JMSException {
		property.clear();
	}

	/**
	 * @see javax.jms.Message#getBooleanProperty(java.lang.String)
	 */
	public boolean getBooleanProperty(String name) throws JMSException {
		Object value = property.get(name);
		// A missing name yields null, which fails instanceof, so an absent property throws
		// MessageFormatException the same way a wrong type does; no conversion is made, so an
		// Integer cannot be read through getLongProperty.
		if (!(value instanceof Boolean))
			throw new MessageFormatException("invalid property type");
		return (((Boolean) value).booleanValue());
	}

	/**
	 * @see javax.jms.Message#getByteProperty(java.lang.String)
	 */
	public byte getByteProperty(String name) throws JMSException {
		Object tmp = property.get(name);
		if (!(tmp instanceof Byte))
			throw new MessageFormatException("invalid property type");
		return ((Byte) tmp).byteValue();
	}

	/**
	 * @see javax.jms.Message#getDoubleProperty(java.lang.String)
	 */
	public double getDoubleProperty(String name) throws JMSException {
		Object tmp = property.get(name);
		if (!(tmp instanceof Double))
			throw new MessageFormatException("invalid property type");
		return ((Double) tmp).doubleValue();
	}

	/**
	 * @see javax.jms.Message#getFloatProperty(java.lang.String)
	 */
	public float getFloatProperty(String name) throws JMSException {
		Object tmp = property.get(name);
		if (!(tmp instanceof Float))
			throw new MessageFormatException("invalid property type");
		return ((Float) tmp).floatValue();
	}

	/**
	 * @see javax.jms.Message#getIntProperty(java.lang.String)
	 */
	public int getIntProperty(String name) throws JMSException {
		Object tmp = property.get(name);
		if (!(tmp instanceof Integer))
			throw new MessageFormatException("invalid property type");
		return ((Integer) tmp).intValue();
	}

	/**
	 * @see javax.jms.Message#getJMSCorrelationID()
	 */
	public String getJMSCorrelationID() throws JMSException {
		return correlationID;
	}

	/**
	 * @see javax.jms.Message#getJMSCorrelationIDAsBytes()
	 */
	public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
		// String.getBytes and new String(byte[]) use the platform default charset, so the two
		// forms agree only on the same platform.
		return (correlationID == null) ? null : correlationID.getBytes();
	}

	/**
	 * @see javax.jms.Message#getJMSDeliveryMode()
	 */
	public int getJMSDeliveryMode() throws JMSException {
		return deliveryMode;
	}

	/**
	 * @see javax.jms.Message#getJMSDestination()
	 */
	public Destination getJMSDestination() throws JMSException {
		return dest;
	}

	/**
	 * @see javax.jms.Message#getJMSExpiration()
	 */
	public long getJMSExpiration() throws JMSException {
		return expiration;
	}

	/**
	 * @see javax.jms.Message#getJMSMessageID()
	 */
	public String getJMSMessageID() throws JMSException {
		return msgid;
	}

	/**
	 * @see javax.jms.Message#getJMSPriority()
	 */
	public int getJMSPriority() throws JMSException {
		return priority;
	}

	/**
	 * @see javax.jms.Message#getJMSRedelivered()
	 */
	public boolean getJMSRedelivered() throws JMSException {
		return redelivered;
	}

	/**
	 * @see javax.jms.Message#getJMSReplyTo()
	 */
	public Destination getJMSReplyTo() throws JMSException {
		return replyTo;
	}

	/**
	 * @see javax.jms.Message#getJMSTimestamp()
	 */
	public long getJMSTimestamp() throws JMSException {
		return timestamp;
	}

	/**
	 * @see javax.jms.Message#getJMSType()
	 */
	public String getJMSType() throws JMSException {
		return type;
	}

	/**
	 * @see javax.jms.Message#getLongProperty(java.lang.String)
	 */
	public long getLongProperty(String name) throws JMSException {
		Object tmp = property.get(name);
		if (!(tmp instanceof Long))
			throw new MessageFormatException("invalid property type");
		return ((Long) tmp).longValue();
	}

	/**
	 * @see javax.jms.Message#getObjectProperty(java.lang.String)
	 */
	public Object getObjectProperty(String name) throws JMSException {
		return property.get(name);
	}

	/**
	 * @see javax.jms.Message#getPropertyNames()
	 */
	public Enumeration getPropertyNames() throws JMSException {
		return property.keys();
	}

	/**
	 * @see javax.jms.Message#getShortProperty(java.lang.String)
	 */
	public short getShortProperty(String name) throws JMSException {
		Object tmp = property.get(name);
		if (!(tmp instanceof Short))
			throw new MessageFormatException("invalid property type");
		return ((Short) tmp).shortValue();
	}

	/**
	 * @see javax.jms.Message#getStringProperty(java.lang.String)
	 */
	public String getStringProperty(String name) throws JMSException {
		Object tmp = property.get(name);
		if (!(tmp instanceof String))
			throw new MessageFormatException("invalid property type");
		return (String) tmp;
	}

	/**
	 * @see javax.jms.Message#propertyExists(java.lang.String)
	 */
	public boolean propertyExists(String name) throws JMSException {
		return property.containsKey(name);
	}

	/**
	 * @see javax.jms.Message#setBooleanProperty(java.lang.String, boolean)
	 */
	public void setBooleanProperty(String name, boolean value)
			throws JMSException {
		// Every typed setter rejects a null or empty name with IllegalArgumentException before it
		// stores anything.
		if (name == null)
			throw new IllegalArgumentException("name is empty");
		if (name.length() == 0)
			throw new IllegalArgumentException("name is empty");
		property.put(name, new Boolean(value));
	}

	/**
	 * @see javax.jms.Message#setByteProperty(java.lang.String, byte)
	 */
	public void setByteProperty(String name, byte value) throws JMSException {
		if (name == null)
			throw new IllegalArgumentException("name is empty");
		if (name.length() == 0)
			throw new IllegalArgumentException("name is empty");
		property.put(name, new Byte(value));
	}

	/**
	 * @see javax.jms.Message#setDoubleProperty(java.lang.String, double)
	 */
	public void setDoubleProperty(String name, double value)
			throws JMSException {
		if (name == null)
			throw new IllegalArgumentException("name is empty");
		if (name.length() == 0)
			throw new IllegalArgumentException("name is empty");
		property.put(name, new Double(value));
	}

	/**
	 * @see javax.jms.Message#setFloatProperty(java.lang.String, float)
	 */
	public void setFloatProperty(String name, float value) throws JMSException {
		if (name == null)
			throw new IllegalArgumentException("name is empty");
		if (name.length() == 0)
			throw new IllegalArgumentException("name is empty");
		property.put(name, new Float(value));
	}

	/**
	 * @see javax.jms.Message#setIntProperty(java.lang.String, int)
	 */
	public void setIntProperty(String name, int value) throws JMSException {
		if (name == null)
			throw new IllegalArgumentException("name is empty");
		if (name.length() == 0)
			throw new IllegalArgumentException("name is empty");
		property.put(name, new Integer(value));
	}

	/**
	 * @see javax.jms.Message#setJMSCorrelationID(java.lang.String)
	 */
	public void setJMSCorrelationID(String correlationId) throws JMSException {
		correlationID = correlationId;
	}

	/**
	 * @see javax.jms.Message#setJMSCorrelationIDAsBytes(byte[])
	 */
	public void setJMSCorrelationIDAsBytes(byte[] correlationIdBytes)
			throws JMSException {
		correlationID = (correlationIdBytes == null) ? null : new String(correlationIdBytes);
	}

	/**
	 * @see javax.jms.Message#setJMSDeliveryMode(int)
	 */
	public void setJMSDeliveryMode(int mode) throws JMSException {
		deliveryMode = mode;
	}

	/**
	 * @see javax.jms.Message#setJMSDestination(javax.jms.Destination)
	 */
	public void setJMSDestination(Destination d) throws JMSException {
		// A Destination that is not a WebtDestination fails here with ClassCastException.
		dest = (WebtDestination) d;
	}

	/**
	 * @see javax.jms.Message#setJMSExpiration(long)
	 */
	public void setJMSExpiration(long exp) throws JMSException {
		expiration = exp;
	}

	/**
	 * @see javax.jms.Message#setJMSMessageID(java.lang.String)
	 */
	public void setJMSMessageID(String id) throws JMSException {
		msgid = id;
	}

	/**
	 * @see javax.jms.Message#setJMSPriority(int)
	 */
	public void setJMSPriority(int p) throws JMSException {
		priority = p;
	}

	/**
	 * @see javax.jms.Message#setJMSRedelivered(boolean)
	 */
	public void setJMSRedelivered(boolean r) throws JMSException {
		redelivered = r;
	}

	/**
	 * @see javax.jms.Message#setJMSReplyTo(javax.jms.Destination)
	 */
	public void setJMSReplyTo(Destination rt) throws JMSException {
		replyTo = (WebtDestination) rt;

	}

	/**
	 * @see javax.jms.Message#setJMSTimestamp(long)
	 */
	public void setJMSTimestamp(long ts) throws JMSException {
		timestamp = ts;
	}

	/**
	 * @see javax.jms.Message#setJMSType(java.lang.String)
	 */
	public void setJMSType(String typename) throws JMSException {
		type = typename;
	}

	/**
	 * @see javax.jms.Message#setLongProperty(java.lang.String, long)
	 */
	public void setLongProperty(String name, long value) throws JMSException {
		if (name == null)
			throw new IllegalArgumentException("name is empty");
		if (name.length() == 0)
			throw new IllegalArgumentException("name is empty");
		property.put(name, new Long(value));
	}

	/**
	 * @see javax.jms.Message#setObjectProperty(java.lang.String,
	 *      java.lang.Object)
	 */
	public void setObjectProperty(String name, Object value)
			throws JMSException {
		if (name == null)
			throw new IllegalArgumentException("name is empty");
		if (name.length() == 0)
			throw new IllegalArgumentException("name is empty");
		// The value is stored as given, and Hashtable throws NullPointerException for a null
		// value.
		property.put(name, value);
	}

	/**
	 * @see javax.jms.Message#setShortProperty(java.lang.String, short)
	 */
	public void setShortProperty(String name, short value) throws JMSException {
		if (name == null)
			throw new IllegalArgumentException("name is empty");
		if (name.length() == 0)
			throw new IllegalArgumentException("name is empty");
		property.put(name, new Short(value));
	}

	/**
	 * @see javax.jms.Message#setStringProperty(java.lang.String,
	 *      java.lang.String)
	 */
	public void setStringProperty(String name, String value)
			throws JMSException {
		if (name == null)
			throw new IllegalArgumentException("name is empty");
		if (name.length() == 0)
			throw new IllegalArgumentException("name is empty");
		property.put(name, value);
	}

	/**
	 * Deserialize --- header의 정보를 먼저 지정하고 deserialize
	 * 
	 * @param in
	 *            DataInputStream 클래스
	 * @param header
	 *            Jms Header 정보를 담고 있는 WebtHeader 클래스
	 * @throws IOException
	 *             I/O 관련 Exception
	 * @throws JMSException
	 *             JMS 관련 Exception
	 */
	public void deserialize(DataInputStream in, WebtHeader header)
			throws IOException, JMSException {
		hd = header;

		// reserved3 in 3 digits, a separator and svciCd in 8 digits: the form serialize parses back.
		this.setJMSMessageID(String.format("%03d:%08d", new Integer(header
				.getReserved3()), new Integer(header.getSvciCd())));
		// Header mapping is reserved1 to timestamp, reserved2 to expiration (both in seconds on the
		// wire) and reserved3 to priority. serialize writes the same fields back.
		this.setJMSTimestamp(header.getReserved1() * 1000L);
		// Bit 0x80 of svciFlags carries the redelivered flag and bit 0x02 carries persistent
		// delivery; serialize sets the same bits.
		this.setJMSRedelivered(((header.getSvciFlags() & 0x80) != 0) ? true : false);
		this.setJMSDeliveryMode(((header.getSvciFlags() & 0x02) != 0) ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);
		// The 1000L operand makes the multiplication long, so 3,000,000 seconds becomes
		// 3,000,000,000 ms without overflowing int.
		this.setJMSExpiration(header.getReserved2() * 1000L);
		this.setJMSPriority(header.getReserved3());

		// A record is read whenever at least four bytes, one key, remain; a shorter tail is left
		// unread.
		while (in.available() >= 4) {
			byte[] name;
			int key;
			// loop end condition,packing byte check;
			key = in.readInt();

			// A key holds two parts: for 0x1c000001, key >> 26 is 7 (DATA_STRING) and key % (1 <<
			// 26) is 1 (property record).
			if ((key % (1 << 26)) == TMS_PROPERTY_KEY) {
				if ((key >> 26) != DATA_STRING)
					throw new MessageFormatException("invalid property type");
				name = parseString(in);

				// The value record comes straight after the name record, and its key must also be
				// marked as a property.
				key = in.readInt();
				if (key % (1 << 26) != TMS_PROPERTY_KEY)
					throw new MessageFormatException("invalid property type");

				Object obj;
				switch (key >> 26) {
				case DATA_CHAR:
					obj = new Byte(in.readByte());
					// A char takes four bytes, one value byte and three zero bytes, as serialize
					// writes it.
					in.skip(3);
					break;
				case DATA_SHORT:
					obj = new Short(in.readShort());
					in.skip(2);
					break;
				case DATA_INT:
				// DATA_LONG is read as a four-byte int, matching serialize, which writes only
				// Long.intValue, so a Long property comes back as an Integer.
				case DATA_LONG:
					obj = new Integer(in.readInt());
					break;
				case DATA_FLOAT:
					obj = new Float(in.readFloat());
					break;
				case DATA_DOUBLE:
					// Skips the four zero bytes that serialize writes before the double.
					in.skip(4);
					obj = new Double(in.readDouble());
					break;
				case DATA_STRING:
					byte carr[] = parseString(in);
					obj = new String(carr);
					break;
				case DATA_CARRAY:
					obj = parseCarray(in);
					break;
				default:
					throw new MessageFormatException("invalid message type");
				}
				// The name is decoded in the default charset, and a later record with the same
				// name replaces an earlier one.
				property.put(new String(name), obj);
			} else if ((key % (1 << 26)) == TMS_DATA_KEY) {
				if ((key >> 26) == DATA_STRING) {
					name = parseString(in);
					if (name.toString().equals("$Data"))
						throw new MessageFormatException("invalid data type");
				} else
					throw new MessageFormatException("invalid data type");

				key = in.readInt();
				if (key % (1 << 26) != TMS_DATA_KEY)
					throw new MessageFormatException("invalid data type");

				// Whatever type the second body key carries, the body is read as a length-prefixed
				// byte array.
				switch (key >> 26) {
				default:
					// A field buffer body is read only when body already holds a WebtFieldBuffer
					// before this call. It is then replaced by a fresh instance read from the array.
					if (body instanceof WebtFieldBuffer) {
						// field loop
						body=(Object) new WebtFieldBuffer();
						// bodysize is taken from the array length and passed to the field buffer's
						// header as svciLen before its fields are parsed.
						byte carr[] = parseCarray(in);
						((WebtFieldBuffer) body).getHeader().setSvciLen(bodysize = carr.length);
						((WebtFieldBuffer) body).deserialize(new DataInputStream(new ByteArrayInputStream(carr)));

					} else {
						byte carr[] = parseCarray(in);
						bodysize = carr.length;
						// switch by message type
						switch (msgtype) {
						case TYPE_GENERAL:

						case TYPE_BYTE:

						case TYPE_OBJECT:

						case TYPE_STREAM:
							body = (Object) carr;
							break;
						case TYPE_MAP:
							break;
						case TYPE_TEXT:
							body = (Object) new String(carr);
							break;
						}
					}
				}
			} else {
				// A key whose low part is neither 0 nor 1 stops parsing, and properties and header
				// values set up to that point are kept.
				throw new MessageFormatException("invalid message type");
			}
		}
	}

	/**
	 * WebtMessage 클래스를 Serialize.
	 * 
	 * @param out
	 *            DataOutputStream 클래스
	 * @param header
	 *            Jms Header 정보를 담고 있는 WebtHeader 클래스 객체.
	 * @throws IOException
	 *             I/O에러
	 * @throws JMSException
	 *             JMS에러
	 */
	public void serialize(DataOutputStream out, WebtHeader header)
			throws IOException, JMSException {

		Enumeration enu = getPropertyNames();
		// The header fields are always filled; the id parts only when msgid is set.
		{
			// Reverses the deserialize format: for "005:00000042", msgid1 is "005" and msgid2 is
			// the last 8 characters, "00000042", which leaves out the separator at length - 9.
			if (msgid != null && msgid.length() >= 12) {
				String msgid1 = msgid.substring(0, msgid.length() - 9);
				String msgid2 = msgid.substring(msgid.length() - 8, msgid
						.length());

				header.setReserved3(Integer.parseInt(msgid1));
				header.setSvciCd(Integer.parseInt(msgid2));
			}
			// timestamp and expiration (milliseconds) travel in whole seconds.
			header.setReserved1((int) (timestamp / 1000));
			if (redelivered)
				header.setSvciFlags(header.getSvciFlags() | 0x80);
			if (deliveryMode == DeliveryMode.PERSISTENT)
				header.setSvciFlags(header.getSvciFlags() | 0x02);
			header.setReserved2((int) (expiration / 1000));
			header.setReserved3(priority);
			// The body kind, so that the receiver builds a message of the same class.
			header.setEtc(msgtype);
		}

		// Body name record: the key DATA_STRING << 26 | TMS_DATA_KEY, then "$Data" and 7 zeros, 16
		// bytes in total, which matches parseString's skip of 6 after the terminator.
		out.writeInt(0x1c000000);
		out.write(new String("$Data").getBytes());
		out.write(new byte[7]);
		if (body instanceof WebtFieldBuffer)
			bodysize = ((WebtFieldBuffer) body).getFblen();
		// The key is DATA_CARRAY << 26 with the data marker, followed by the length that
		// parseCarray reads; with the 16 bytes above this makes the 24 bytes that calcLen counts.
		out.writeInt(0x20000000);
		out.writeInt(bodysize);

		// The reader uses the bodysize declared above as the byte count, so the bytes written here
		// must match it; TYPE_TEXT encodes the string with the default charset.
		switch (msgtype) {
		case TYPE_GENERAL:

		case TYPE_BYTE:

		case TYPE_STREAM:

		case TYPE_OBJECT:
			// A body that is not a byte array, null for example, writes nothing here, although
			// bodysize has already been declared.
			if (body instanceof byte[])
				out.write(((byte[]) body));
			break;
		case TYPE_TEXT:
			if (body instanceof String)
				out.write(((String) body).getBytes());
			else if (body != null)
				throw new MessageFormatException("invalid message type");
			break;
		case TYPE_MAP:
			// Only the field buffer's body (magic, length, fields), bodysize bytes like the others.
			if (body instanceof WebtFieldBuffer)
				((WebtFieldBuffer) body).bodySerialize(out);
			else
				throw new MessageFormatException("invalid message type");
			break;
		}
		// Pads the body to a multiple of 8. bodysize 13 gives 16 - 13 = 3 bytes, bodysize 16 gives
		// 0, and bodysize 0 gives 0 (parseCarray skips nothing for it), the same as calcLen counts.
		out.write(new byte[(bodysize + 7) / 8 * 8 - bodysize]);

		while (enu.hasMoreElements()) {
			int length;
			String pro = (String) enu.nextElement();
			Object tmp = property.get(pro);

			// Property name record: for the name "id", 2 + 4 = 6 rounds up to 8, so 2 zero bytes
			// follow. The padding is always at least one byte, and that byte serves as the
			// terminator parseString looks for.
			out.writeInt(0x1c000001);
			out.write((pro).getBytes());
			length = pro.getBytes().length;
			out.write(new byte[((length + 4) / 8 + 1) * 8 - length - 4]);

			// A String value uses the same key and padding as a name, so parseString reads it
			// back.
			if (tmp instanceof String) {
				out.writeInt(0x1c000001);
				out.write(((String) tmp).getBytes());
				length = ((String) tmp).getBytes().length;
				out.write(new byte[((length + 4) / 8 + 1) * 8 - length - 4]);
			} else if (tmp instanceof Integer) {
				out.writeInt((DATA_INT << 26) | TMS_PROPERTY_KEY);
				out.writeInt(((Integer) tmp).intValue());
			} else if (tmp instanceof Boolean) {
				// A Boolean is written as DATA_INT 1 or 0 and is read back as an Integer, not as a
				// Boolean.
				out.writeInt((DATA_INT << 26) | TMS_PROPERTY_KEY);
				out.writeInt(((Boolean) tmp).booleanValue() ? 1 : 0);
			} else if (tmp instanceof Byte) {
				out.writeInt((DATA_CHAR << 26) | TMS_PROPERTY_KEY);
				out.writeByte(((Byte) tmp).byteValue());
				out.write(new byte[3]);
			} else if (tmp instanceof byte[]) {
				length = ((byte[]) tmp).length;
				out.writeInt((DATA_CARRAY << 26) | TMS_PROPERTY_KEY);
				out.writeInt(length);
				out.write(((byte[]) tmp));
				// Pads the array to a multiple of 8; parseCarray skips this padding after the
				// data.
				out.write(new byte[(length + 7) / 8 * 8 - length]);
			} else if (tmp instanceof Long) {
				out.writeInt((DATA_LONG << 26) | TMS_PROPERTY_KEY);
				// intValue keeps only the low 32 bits of the Long.
				out.writeInt(((Long) tmp).intValue());
			} else if (tmp instanceof Short) {
				out.writeInt((DATA_SHORT << 26) | TMS_PROPERTY_KEY);
				out.writeShort(((Short) tmp).shortValue());
				out.write(new byte[2]);
			} else if (tmp instanceof Double) {
				out.writeInt((DATA_DOUBLE << 26) | TMS_PROPERTY_KEY);
				out.writeInt(0);
				out.writeDouble(((Double) tmp).doubleValue());
			} else if (tmp instanceof Float) {
				out.writeInt((DATA_FLOAT << 26) | TMS_PROPERTY_KEY);
				out.writeFloat(((Float) tmp).floatValue());
			} else {
				// Any type not matched above is written as a DATA_CARRAY key
				// with length 0.
				out.writeInt((DATA_CARRAY << 26) | TMS_PROPERTY_KEY);
				out.writeInt(0);
			}
		}
	}

	/**
	 * null로 끝나는 문자열을 읽고 8바이트 정렬 패딩을 건너뛴다.
	 */
	protected byte[] parseString(DataInputStream in) throws IOException {
		// Collects bytes up to the zero terminator and consumes the terminator as well.
		ByteArrayOutputStream out = new ByteArrayOutputStream(64);
		byte tmp;
		while ((tmp = in.readByte()) != 0)
			out.write(tmp);
		byte[] byteArray = out.toByteArray();
		// Skips to the next 8-byte boundary, counting the 4-byte key: for a 5-byte name, 8 - 9 % 8
		// - 1 = 6, so 4 + 5 + 1 + 6 = 16 bytes are consumed.
		in.skip(8 - (byteArray.length + 4) % 8 - 1);
		return byteArray;
	}

	/**
	 * 길이가 앞에 붙은 바이트 배열을 읽고 8바이트 정렬 패딩을 건너뛴다.
	 */
	protected byte[] parseCarray(DataInputStream in) throws IOException {
		int size = in.readInt();
		if (size < 0)
			throw new IOException("invalid array size: " + size);
		// Rounds the size up to a multiple of 8: a size of 13 packs to 16 and skips 3, while 16
		// skips 0.
		int pack_size = (size % 8 == 0) ? size : (size / 8 + 1) * 8;
		int skip_size = pack_size - size;
		byte[] buf = readBytes(in, size);
		in.skip(skip_size);
		return buf;
	}

	/**
	 * 지정된 길이만큼 읽되, 실제로 도착한 데이터에 맞춰 버퍼를 늘린다.
	 */
	private static byte[] readBytes(DataInputStream in, int size)
			throws IOException {
		// When the declared size is already available, it is read in one readFully call.
		if (size <= in.available()) {
			byte[] buf = new byte[size];
			in.readFully(buf);
			return buf;
		}
		// Otherwise the bytes are read in 8192-byte chunks, so the buffer grows with the data that
		// arrives. A size of 20,000 reads 8192, 8192 and 3616, and readFully throws EOFException
		// if the stream ends first.
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * serialize 결과의 길이를 계산.
	 */
	public int calcLen() throws JMSException {
		// header's size must be 24;
		Enumeration e = getPropertyNames();
		int len = 0;
		// The fixed body record is a 4-byte key, the 5-byte "$Data" name with 7 padding bytes, a
		// 4-byte key and a 4-byte length.
		len += 24;

		// The body is rounded up to 8 as serialize pads it. 13 counts 16, and 0 counts 0.
		if (body instanceof WebtFieldBuffer)
			try {
				bodysize = ((WebtFieldBuffer) body).getFblen();
			} catch (IOException ie) {
				throw new MessageFormatException(ie.toString());
			}
		len += (bodysize + 7) / 8 * 8;

		while (e.hasMoreElements()) {
			int temp;
			String p_name = (String) e.nextElement();
			Object obj = (Object) property.get(p_name);
			// Name record size including its key: the name "id" gives ((2 + 4) / 8 + 1) * 8 = 8.
			temp = ((p_name.getBytes().length + 4) / 8 + 1) * 8;

			if (obj instanceof Integer)
				len += 8 + temp;
			else if (obj instanceof Short)
				len += 8 + temp;
			else if (obj instanceof Long)
				len += 8 + temp;
			else if (obj instanceof Float)
				len += 8 + temp;
			else if (obj instanceof Double)
				len += 8 + temp + 8;
			else if (obj instanceof Boolean)
				len += 8 + temp;
			else if (obj instanceof Byte)
				len += 8 + temp;
			else if (obj instanceof byte[])
				len += temp + (((((byte[]) obj).length + 7) / 8 + 1) * 8);
			else if (obj instanceof String)
				len += temp + (((((String) obj).getBytes().length + 4) / 8 + 1) * 8);
			else
				// as same as byte[] length except type_carray
				len += 8 + temp;

		}

		return len;
	}

	/**
	 * The consumer's processMessage sets both ids on each message it receives, so acknowledge can
	 * later find the connection.
	 */
	public void setParentSessionID(int id) {
		parent_sessid = id;
	}

	public void setParentConnectionID(int id) {
		connid = id;
	}

	/** Order of the receive queue: higher priority first, then older timestamp. */
	public int compareTo(Object o) {
		WebtMessage m = (WebtMessage) o;
		// Priority 9 against priority 4 gives 4 - 9 = -5, so the priority 9 message sorts first;
		// equal priorities sort the smaller timestamp first.
		return (m.priority != priority) ? m.priority - priority : Long.compare(timestamp, m.timestamp);
	}

}
