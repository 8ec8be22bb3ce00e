/*
 * Wraps a WebtFieldBuffer and gives keyed, multi-valued field access, where every operation takes
 * its key either as a String or as an int. Writes (add, insert) get their field from
 * buffer.createField. Reads, counts and removals go through buffer.getField and treat a null
 * result as an absent key, so they return null or 0, or do nothing. Every typed getter goes
 * through get and then boxes or converts the WebtFieldElement it returns, so a missing field comes
 * back as null rather than as an exception. All state lives in the wrapped buffer, which the
 * caller and this set share.
 */
package tmax.webt;

import java.util.Vector;

import tmax.webt.io.WebtFieldBuffer;
import tmax.webt.util.WebtProperties;

public class WebtFieldSet {
    /**
     * Runs once when the class is loaded, before any instance is built; the WebtProperties object
     * is dropped at once, so only the work its constructor does has any effect.
     */
    static 
    { 
        WebtProperties p = new WebtProperties(); 
    }

    /**
     * The only state; every call reads or changes this buffer, so anyone else holding the same
     * buffer sees the edits.
     */
    private WebtFieldBuffer buffer;

    /**
     * Accepts only a WebtFieldBuffer; any other WebtBuffer throws, and so does null, since
     * instanceof is false for null, giving the message "invalid argument null".
     */
    public WebtFieldSet(WebtBuffer buf) throws WebtBufferException {
        if (buf instanceof WebtFieldBuffer)
            buffer = (WebtFieldBuffer) buf;
        else
            throw new WebtBufferException("invalid argument " + buf);
    }

    /**
     * Returns the wrapped buffer itself, so changes made through it and through this set act on
     * the same fields.
     */
    public WebtBuffer getFieldBuffer() {
        return buffer;
    }

    /**
     * Delegates wholly to the buffer; the contents and order of the Vector come from there.
     */
    public Vector getFieldKeyNames() throws WebtBufferException {
        return buffer.getFieldKeyNames();
    }

    /**
     * Number of values stored under key; a null key or a key with no field gives 0, and only an
     * existing field's size is ever reported.
     */
    public int count(String key) throws WebtBufferException {
        if (key == null)
            return 0;

        WebtField f = buffer.getField(key);
        if (f == null)
            return 0;
        
        return f.size();
    }

    /**
     * Same as the String form; an int key cannot be null, so only a missing field yields 0.
     */
    public int count(int key) throws WebtBufferException {
        WebtField f = buffer.getField(key);
        if (f == null)
            return 0;

        return f.size();
    }

    /**
     * Appends val to the field returned by createField; unlike the read and remove paths there is
     * no null check, so that field is used as is.
     */
    public void add(String key, long val) throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.add(val);
    }

    public void add(String key, double val) throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.add(val);
    }

    public void add(String key, byte[] val) throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.add(val);
    }

    public void add(String key, String val) throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.add(val);
    }

    /**
     * The charset is passed unchanged to WebtField.add together with the string.
     */
    public void add(String key, String val, String charset) 
        throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.add(val, charset);
    }

    /**
     * Places val at index within the field from createField; checking that index is in range is
     * left to WebtField.insert.
     */
    public void insert(String key, long val, int index) 
        throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.insert(val, index);
    }

    public void insert(String key, double val, int index) 
        throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.insert(val, index);
    }

    public void insert(String key, byte[] val, int index) 
        throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.insert(val, index);
    }

    public void insert(String key, String val, int index)
        throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.insert(val, index);
    }

    /**
     * Here the charset comes before index, the same order WebtField.insert takes.
     */
    public void insert(String key, String val, String charset, int index) 
        throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.insert(val, charset, index);
    }

    /**
     * Drops every value of key through WebtField.removeAll; a key with no field is ignored without
     * error.
     */
    public void removeAll(String key) throws WebtBufferException {
        WebtField f = buffer.getField(key);
        if (f != null)
            f.removeAll();
    }

    /**
     * Removes one value through the no-index WebtField.remove, which decides which value goes;
     * with no field nothing happens.
     */
    public void remove(String key) throws WebtBufferException {
        WebtField f = buffer.getField(key);
        if (f != null)
            f.remove();
    }

    /**
     * Removes the value at index; a missing field makes this a no-op, and handling an out-of-range
     * index is left to WebtField.
     */
    public void remove(String key, int index) throws WebtBufferException {
        WebtField f = buffer.getField(key);
        if (f != null)
            f.remove(index);
    }

    /**
     * Returns the element from the no-index WebtField.get, or null when key has no field; the cast
     * throws ClassCastException if the field returns some other type.
     */
    public WebtFieldElement get(String key) throws WebtBufferException {
        WebtField f = buffer.getField(key);
        if (f == null)
            return null;

        return (WebtFieldElement) f.get();
    }

    /**
     * Indexed form of get; returns null for a missing field, otherwise whatever
     * WebtField.get(index) gives, cast to WebtFieldElement.
     */
    public WebtFieldElement get(String key, int index) throws WebtBufferException {
        WebtField f = buffer.getField(key);
        if (f == null)
            return null;

        return (WebtFieldElement) f.get(index);
    }
    
    /**
     * The typed getters share one pattern: fetch the element through get(key), return null if it
     * is null, else box the converted value, here byteValue() in a new Byte; conversion and any
     * narrowing belong to WebtFieldElement.
     */
    public Byte getByte(String key) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key);
		if (e == null)
			return null;
		else
			return new Byte(e.byteValue());
    }

    public Short getShort(String key) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key);
		if (e == null)
			return null;
		else
			return new Short(e.shortValue());
    }

    public Integer getInt(String key) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key);
		if (e == null)
			return null;
		else
			return new Integer(e.intValue());
    }

    public Long getLong(String key) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key);
		if (e == null)
			return null;
		else
			return new Long(e.longValue());
    }

    public Float getFloat(String key) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key);
		if (e == null)
			return null;
		else
			return new Float(e.floatValue());
    }

    public Double getDouble(String key) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key);
		if (e == null)
			return null;
		else
			return new Double(e.doubleValue());
    }

    /**
     * Returns the array from bytesValue() as it is; no copy is made here.
     */
    public byte[] getBytes(String key) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key);
		if (e == null)
			return null;
		else
			return e.bytesValue();
    }

    /**
     * Calls stringValue() with no charset; the overload below passes the caller's charset to
     * stringValue(charset) instead.
     */
    public String getString(String key) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key);
		if (e == null)
			return null;
		else
			return e.stringValue();
    }

    public String getString(String key, String charset) 
    													throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key);
		if (e == null)
			return null;
		else
			return e.stringValue(charset);
    }

    /**
     * The indexed typed getters mirror the ones above but fetch through get(key, index), so null
     * also comes back whenever that call returns null.
     */
    public Byte getByte(String key, int index) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key, index);
		if (e == null)
			return null;
		else
			return new Byte(e.byteValue());
    }

    public Short getShort(String key, int index) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key, index);
		if (e == null)
			return null;
		else
			return new Short(e.shortValue());
    }

    public Integer getInt(String key, int index) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key, index);
		if (e == null)
			return null;
		else
			return new Integer(e.intValue());
    }

    public Long getLong(String key, int index) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key, index);
		if (e == null)
			return null;
		else
			return new Long(e.longValue());
    }

    public Float getFloat(String key, int index) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key, index);
		if (e == null)
			return null;
		else
			return new Float(e.floatValue());
    }

    public Double getDouble(String key, int index) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key, index);
		if (e == null)
			return null;
		else
			return new Double(e.doubleValue());
    }

    public byte[] getBytes(String key, int index) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key, index);
		if (e == null)
			return null;
		else
			return e.bytesValue();
    }

    public String getString(String key, int index) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key, index);
		if (e == null)
			return null;
		else
			return e.stringValue();
    }

    /**
     * The charset comes before index, matching the insert overload that takes the same pair.
     */
    public String getString(String key, String charset, int index) 
    														throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key, index);
		if (e == null)
			return null;
		else
			return e.stringValue(charset);
    }

    /**
     * The int-key overloads below repeat the String-key API one for one; the only difference is
     * that they call the int forms of createField and getField.
     */
    public void add(int key, long val) throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.add(val);
    }

    public void add(int key, double val) throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.add(val);
    }

    public void add(int key, byte[] val) throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.add(val);
    }

    public void add(int key, String val) throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.add(val);
    }

    public void add(int key, String val, String charset) 
        throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.add(val, charset);
    }

    public void insert(int key, long val, int index) 
        throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.insert(val, index);
    }

    public void insert(int key, double val, int index) 
        throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.insert(val, index);
    }

    public void insert(int key, byte[] val, int index) 
        throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.insert(val, index);
    }

    public void insert(int key, String val, int index) 
        throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.insert(val, index);
    }

    public void insert(int key, String val, String charset, int index) 
        throws WebtBufferException {
        WebtField f = buffer.createField(key);
        f.insert(val, charset, index);
    }

    /**
     * Returns null when the int key has no field, as get(String) does.
     */
    public WebtFieldElement get(int key) throws WebtBufferException {
        WebtField f = buffer.getField(key);
        if (f == null)
            return null;

        return (WebtFieldElement) f.get();
    }

    public WebtFieldElement get(int key, int index) throws WebtBufferException {
        WebtField f = buffer.getField(key);
        if (f == null)
            return null;

        return (WebtFieldElement) f.get(index);
    }

    /**
     * Clears every value under the int key; a missing field is ignored.
     */
    public void removeAll(int key) throws WebtBufferException {
        WebtField f = buffer.getField(key);
        if (f != null)
            f.removeAll();
    }

    public void remove(int key) throws WebtBufferException {
        WebtField f = buffer.getField(key);
        if (f != null)
            f.remove();
    }

    public void remove(int key, int index) throws WebtBufferException {
        WebtField f = buffer.getField(key);
        if (f != null)
            f.remove(index);
    }

    /**
     * Same null-or-boxed pattern as the String-key getters, reached through get(int).
     */
    public Byte getByte(int key) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key);
		if (e == null)
			return null;
		else
			return new Byte(e.byteValue());
    }

    public Short getShort(int key) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key);
		if (e == null)
			return null;
		else
			return new Short(e.shortValue());
    }

    public Integer getInt(int key) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key);
		if (e == null)
			return null;
		else
			return new Integer(e.intValue());
    }

    public Long getLong(int key) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key);
		if (e == null)
			return null;
		else
			return new Long(e.longValue());
    }

    public Float getFloat(int key) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key);
		if (e == null)
			return null;
		else
			return new Float(e.floatValue());
    }

    public Double getDouble(int key) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key);
		if (e == null)
			return null;
		else
			return new Double(e.doubleValue());
    }

    public byte[] getBytes(int key) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key);
		if (e == null)
			return null;
		else
			return e.bytesValue();
    }

    public String getString(int key) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key);
		if (e == null)
			return null;
		else
			return e.stringValue();
    }

    public String getString(int key, String charset) 
    													throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key);
		if (e == null)
			return null;
		else
			return e.stringValue(charset);
    }

    /**
     * The indexed int-key getters take their element from get(key, index).
     */
    public Byte getByte(int key, int index) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key, index);
		if (e == null)
			return null;
		else
			return new Byte(e.byteValue());
    }

    public Short getShort(int key, int index) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key, index);
		if (e == null)
			return null;
		else
			return new Short(e.shortValue());
    }

    public Integer getInt(int key, int index) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key, index);
		if (e == null)
			return null;
		else
			return new Integer(e.intValue());
    }

    public Long getLong(int key, int index) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key, index);
		if (e == null)
			return null;
		else
			return new Long(e.longValue());
    }

    public Float getFloat(int key, int index) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key, index);
		if (e == null)
			return null;
		else
			return new Float(e.floatValue());
    }

    public Double getDouble(int key, int index) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key, index);
		if (e == null)
			return null;
		else
			return new Double(e.doubleValue());
    }

    public byte[] getBytes(int key, int index) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key, index);
		if (e == null)
			return null;
		else
			return e.bytesValue();
    }

    public String getString(int key, int index) throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key, index);
		if (e == null)
			return null;
		else
			return e.stringValue();
    }

    /**
     * Last overload: int key, then charset, then index, each passed on unchanged.
     */
    public String getString(int key, String charset, int index) 
    														throws WebtBufferException {
		WebtFieldElement e = (WebtFieldElement)get(key, index);
		if (e == null)
			return null;
		else
			return e.stringValue(charset);
    }

}
