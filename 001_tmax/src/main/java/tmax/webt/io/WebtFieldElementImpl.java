package tmax.webt.io;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.WebtFieldElement;

/**
 * Default implementation of {@link tmax.webt.WebtFieldElement WebtFieldElement} that complied with this product.
 *<br>
 *<br>WebtFieldElement 메시지 구조
 *<br>
<pre>
<code><pre>	
+---------------+------------+
|     KEY(4)    |  길이(4)     |  Message Data...
+---------------+------------+
</pre></code>	
</pre>
 *	@see tmax.webt.WebtField
 *
 */
public abstract class WebtFieldElementImpl implements WebtFieldElement, Cloneable {

	/** the length of field key. */
	protected static final short FLDKEY_SIZE           = 4;
	/** the length of field data length. */
	protected static final short FLDLEN_SIZE           = 4;
	/** the usual length of field key and field length. */
	protected static final short DFLT_FLDKEY_DATA_SIZE = FLDKEY_SIZE + FLDLEN_SIZE;
	/** the field that element belong to. */
	protected WebtField field;
	/** the removed element flag. */
	protected boolean removed = false;

	/**
	 * creates a field element.
	 * This constructor is protected because this class is a abstract class.
     *
	 * @param	field	the field to which this field element belongs
	 */
	protected WebtFieldElementImpl(WebtField field) {
		// The owning field may be null. removeElement then does nothing and isRemoved returns
		// false.
		this.field = field;
	}

	/**
	 * gets the field to which this field element belongs.
	 * @return the field to which this field element belongs
	 */
	public WebtField getField() {
		return this.field;
	}

	/**
	 * gets this element as a <code>java.lang.Double</code> object.
         * The element value is converted to a Double.
         * @return The <code>Double</code> value
	 * @exception	tmax.webt.WebtBufferException if the element's data type is not a number.
	 */
	public Double getAsNumber() throws WebtBufferException {
		// Passes a null charset on; what null means is left to the subclass.
		return getAsNumber(null);
	}

	/**
	 * gets this element as a <code>java.lang.Double</code> object.
         * The element value is converted to a Double.<br>
	 * @param charset the character set used to encode the element's data.
         * @return The <code>Double</code> value
	 * @exception	tmax.webt.WebtBufferException if the element's data type is not a number.
	 */	
	public abstract Double getAsNumber(String charset) throws WebtBufferException;
	
	/**
	 * gets this element as byte array.
	 *
	 * @return the byte array representation of this element
	 * @exception	tmax.webt.WebtBufferException
	 */	
	public abstract byte[] getAsBytes() throws WebtBufferException;

	/**
	 * gets this element as a <code>java.lang.String</code> object,
	 * defaultly, using specified character set.
	 *
	 * @param charset the character set used to encode the field's data.
	 * @return the string value of field data.
	 * @exception	tmax.webt.WebtBufferException
	 */	
	public abstract String getAsString(String charset) throws WebtBufferException;
        
	/**
	 * gets this field as a byte array.
	 * @return the byte array representation of the field's data.
	 * @exception	tmax.webt.WebtBufferException if the field's data value is null.
	 */
	public byte[] bytesValue() throws WebtBufferException {
		return getAsBytes();
	}

	/**
	 * gets this field as a <code>java.lang.String</code> object, defaultly, using specified character set.
	 * @return The <code>java.lang.String</code> value of the field's data.
	 * @exception	tmax.webt.WebtBufferException if the field's data value is null.
	 */	
	public String stringValue() throws WebtBufferException {
		// Uses the owning field's default charset, so field must not be null here.
		return getAsString(field.getDefaultCharset());
	}

	/**
	 * gets this field as a <code>java.lang.String</code> object, using specified character set.
	 * @param charset the character set used to encode the field's data.
	 * @return The <code>java.lang.String</code> value of the field's data.
	 * @exception	tmax.webt.WebtBufferException if the field's data value is null.
	 */	
	public String stringValue(String charset) throws WebtBufferException {
		return getAsString(charset);
	}
	
	/**
	 * gets this field as a <code>short</code> number.
	 * @return The <code>short</code> value of the field's data.
	 * @exception	tmax.webt.WebtBufferException if the field's data value is null.
	 */	
	public short shortValue() throws WebtBufferException {
		// All number accessors convert through a Double. The narrowing wraps, so 70000 gives 4464.
		return getAsNumber().shortValue();
	}
	
	/**
	 * gets this field as an <code>int</code> number.
	 * @return The <code>int</code> value of the field's data.
	 * @exception	tmax.webt.WebtBufferException if the field's data value is null.
	 */	
	public int intValue() throws WebtBufferException {
		// Fractions truncate toward zero: 2.9 gives 2 and -2.9 gives -2. Values beyond int range
		// clamp to Integer.MAX_VALUE or MIN_VALUE.
		return getAsNumber().intValue();
	}
	
	/**
	 * gets this field as a <code>long</code> number.
	 * @return The <code>long</code> value of the field's data.
	 * @exception	tmax.webt.WebtBufferException if the field's data value is null.
	 */	
	public long longValue() throws WebtBufferException {
		return getAsNumber().longValue();
	}
	
	/**
	 * gets this field as a <code>float</code> number.
	 * @return The <code>float</code> value of the field's data.
	 * @exception	tmax.webt.WebtBufferException if the field's data value is null.
	 */	
	public float floatValue() throws WebtBufferException {
		// A float keeps fewer digits than the Double it comes from, so large or precise values
		// round.
		return getAsNumber().floatValue();
	}
	
	/**
	 * gets this field as a <code>double</code> number.
	 * @return The <code>double</code> value of the field's data.
	 * @exception	tmax.webt.WebtBufferException if the field's data is not a number.
	 */	
	public double doubleValue() throws WebtBufferException {
		return getAsNumber().doubleValue();
	}

	/**
	 * The element's size in the stream, including padding. WebtFieldBuffer.readFields advances its
	 * count by this.
	 */
	public abstract int getAlignedLength() throws WebtBufferException;
	
	public void removeElement() {
		// Removal is tracked by the owning WebtFieldImpl, not by this element. Other field types
		// are left unchanged.
		if (field != null && field instanceof WebtFieldImpl) 
			((WebtFieldImpl)field).remove(this);
	}

	public boolean isRemoved() {
		if (field != null && field instanceof WebtFieldImpl) 
			return ((WebtFieldImpl)field).isRemoved(this);			
		return false;
	}

	/**
	 * A shallow copy, so the clone shares the same owning field.
	 */
	public Object clone() throws CloneNotSupportedException {	
		return super.clone();
	}

}
