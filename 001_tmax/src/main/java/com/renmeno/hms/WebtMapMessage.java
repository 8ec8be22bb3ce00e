/*
 * Implements the JMS MapMessage interface over a WebtFieldBuffer body, keeping each map entry as a
 * named field that holds one value. Every setter creates the field on first use, empties it and
 * adds the new value, so writing a name again replaces its value instead of appending. Getters
 * read element 0 and convert it through the field's typed accessors. getObject picks the boxed
 * type from the field's numeric type code. clearBody swaps in an empty buffer after the superclass
 * reset.
 */
package com.renmeno.hms;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.io.WebtFieldBuffer;

public class WebtMapMessage extends WebtMessage implements MapMessage {


	/**
	 * The body is created here so the setters always find a buffer. mt, tgt and mi pass to the
	 * superclass unchanged.
	 */
	public WebtMapMessage(int mt, String tgt, int mi)
	{
		super(mt, tgt, mi);

		body = new WebtFieldBuffer();
	}

	public void clearBody() throws JMSException {
		super.clearBody();
		// Replacing the buffer drops every name at once, rather than removing the fields one by
		// one.
		body = new WebtFieldBuffer();
	}


	public boolean getBoolean(String name) throws JMSException {

		// setBoolean stores int 1 or 0, and any nonzero int reads back as true.
		int tmpint = ((WebtFieldBuffer)body).getField(name).get(0).intValue();

		return (tmpint ==  0 ? false : true);
	}


	public byte getByte(String name) throws JMSException {
		return ((WebtFieldBuffer)body).getField(name).get(0).byteValue();
	}


	public byte[] getBytes(String name) throws JMSException {
		return ((WebtFieldBuffer)body).getField(name).get(0).bytesValue();
	}


	public char getChar(String name) throws JMSException {
		// setChar keeps only the low 8 bits. Masking with 0xFF turns the stored byte -23 back into
		// char 233, while a char such as U+4E2D comes back as 0x2D.
		return (char) (((WebtFieldBuffer)body).getField(name).get(0).byteValue() & 0xFF);
	}


	public double getDouble(String name) throws JMSException {
		return ((WebtFieldBuffer)body).getField(name).get(0).doubleValue();
	}



	public float getFloat(String name) throws JMSException {
		return ((WebtFieldBuffer)body).getField(name).get(0).floatValue();
	}



	public int getInt(String name) throws JMSException {
		return ((WebtFieldBuffer)body).getField(name).get(0).intValue();
	}



	public long getLong(String name) throws JMSException {
		return ((WebtFieldBuffer)body).getField(name).get(0).longValue();
	}



	public Enumeration getMapNames() throws JMSException {
		// The names come in whatever order getFieldKeyNames keeps them.
		return ((WebtFieldBuffer)body).getFieldKeyNames().elements();

	}


	public Object getObject(String name) throws JMSException {
		WebtField fld = ((WebtFieldBuffer)body).getField(name);
		Object obj = null;
		// A missing name yields null here rather than an exception.
		if (fld == null)
			return null;

		// The field type code picks the wrapper class. Codes outside 1 to 8 end in a JMSException.
		switch(fld.getFieldType()) {
		case 1: // byte
			obj = new Byte(getByte(name));
			break;
		case 2: // short
			obj = new Short(getShort(name));
			break;
		case 3: // int
			obj = new Integer(getInt(name));
			break;
		case 4: // long
			obj = new Long(getLong(name));
			break;
		case 5: // float
			obj = new Float(getFloat(name));
			break;
		case 6: // double
			obj = new Double(getDouble(name));
			break;
		case 7: // string
			obj = getString(name);
			break;
		case 8: // carray
			obj = getBytes(name);
			break;
		default:
			throw new JMSException("internal type error");
		}

		return obj;
	}



	public short getShort(String name) throws JMSException {

		return ((WebtFieldBuffer)body).getField(name).get(0).shortValue();
	}



	public String getString(String name) throws JMSException {

		// A missing name returns null. Otherwise the first value is read as a string.
		if (((WebtFieldBuffer)body).getField(name) == null)
			return null;
		return ((WebtFieldBuffer)body).getField(name).get(0).stringValue();
	}



	public boolean itemExists(String name) throws JMSException {
		// A name is absent when getField returns null or throws WebtBufferException for it.
		try{
			if (((WebtFieldBuffer)body).getField(name) == null) {
				return false;
			}
		}catch(WebtBufferException wbe){
			return false;
		}
		return true;
	}



	public void setBoolean(String name, boolean value) throws JMSException {
		// Every setter follows this pattern: create the field on first use, removeAll, then add.
		// The field therefore holds exactly one value, and get(0) in the getters returns the
		// latest one.
		if (((WebtFieldBuffer)body).getField(name) == null) {
			((WebtFieldBuffer)body).createField(name);
		}
		((WebtFieldBuffer)body).getField(name).removeAll();
		((WebtFieldBuffer)body).getField(name).add( (value)?1:0 );
	}



	public void setByte(String name, byte value) throws JMSException {
		if (((WebtFieldBuffer)body).getField(name) == null) {
			((WebtFieldBuffer)body).createField(name);
		}
		((WebtFieldBuffer)body).getField(name).removeAll();
		((WebtFieldBuffer)body).getField(name).add( value );
	}



	public void setBytes(String name, byte[] value) throws JMSException {

		if (((WebtFieldBuffer)body).getField(name) == null) {
			((WebtFieldBuffer)body).createField(name);		
		}
		((WebtFieldBuffer)body).getField(name).removeAll();
		((WebtFieldBuffer)body).getField(name).add(value);
	}



	/**
	 * The selected bytes are copied into a new array, so later changes to the caller's array do
	 * not reach the stored value. For example, a 10-byte array with offset 2 and length 4 stores
	 * bytes 2 to 5. If offset + length runs past the array, the copy throws after the field has
	 * been created, so the name remains in the map.
	 */
	public void setBytes(String name, byte[] value, int offset, int length)
	  throws JMSException {

		if (((WebtFieldBuffer)body).getField(name) == null) {
			((WebtFieldBuffer)body).createField(name);
		}

		byte[] data = new byte[length];
		for (int i=0; i < length; i++)
			data[i] = value[offset+i];

		((WebtFieldBuffer)body).getField(name).removeAll();	
		((WebtFieldBuffer)body).getField(name).add(data);
	}



	/**
	 * The (byte) cast stores one byte, matching the masked single-byte read in getChar.
	 */
	public void setChar(String name, char value) throws JMSException {

		if (((WebtFieldBuffer)body).getField(name) == null) {
			((WebtFieldBuffer)body).createField(name);
		}
		((WebtFieldBuffer)body).getField(name).removeAll();
		((WebtFieldBuffer)body).getField(name).add((byte)value);
	}



	public void setDouble(String name, double value) throws JMSException {

		if (((WebtFieldBuffer)body).getField(name) == null) {
			((WebtFieldBuffer)body).createField(name);
		}
		((WebtFieldBuffer)body).getField(name).removeAll();
		((WebtFieldBuffer)body).getField(name).add( value );
	}



	public void setFloat(String name, float value) throws JMSException {

		if (((WebtFieldBuffer)body).getField(name) == null) {
			((WebtFieldBuffer)body).createField(name);
		}
		((WebtFieldBuffer)body).getField(name).removeAll();
		((WebtFieldBuffer)body).getField(name).add( value );
	}



	public void setInt(String name, int value) throws JMSException {

		if (((WebtFieldBuffer)body).getField(name) == null) {
			((WebtFieldBuffer)body).createField(name);
		}
		((WebtFieldBuffer)body).getField(name).removeAll();
		((WebtFieldBuffer)body).getField(name).add( value );
	}


	public void setLong(String name, long value) throws JMSException {

		if (((WebtFieldBuffer)body).getField(name) == null) {
			((WebtFieldBuffer)body).createField(name);
		}
		((WebtFieldBuffer)body).getField(name).removeAll();
		((WebtFieldBuffer)body).getField(name).add( value );
	}



	/**
	 * The value goes to the field's add unconverted. getObject later chooses its wrapper from the
	 * type code the field records.
	 */
	public void setObject(String name, Object value) throws JMSException {

		if (((WebtFieldBuffer)body).getField(name) == null) {
			((WebtFieldBuffer)body).createField(name);
		}
		((WebtFieldBuffer)body).getField(name).removeAll();	
		((WebtFieldBuffer)body).getField(name).add( value );

	}



	public void setShort(String name, short value) throws JMSException {

		if (((WebtFieldBuffer)body).getField(name) == null) {
			((WebtFieldBuffer)body).createField(name);
		}
		((WebtFieldBuffer)body).getField(name).removeAll();
		((WebtFieldBuffer)body).getField(name).add( value );
	}



	/**
	 * The stored string is read back by getString, and by getObject when the field's type code is
	 * 7.
	 */
	public void setString(String name, String value) throws JMSException {

		if (((WebtFieldBuffer)body).getField(name) == null) {
			((WebtFieldBuffer)body).createField(name);
		}
		((WebtFieldBuffer)body).getField(name).removeAll();
		((WebtFieldBuffer)body).getField(name).add( value );
	}


}
