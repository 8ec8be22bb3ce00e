/*
 * One value held by a WebtField. It has accessors that convert it to each primitive type, to a
 * String (optionally through a named charset) or to raw bytes, along with a removed flag and
 * clone.
 */
package tmax.webt;

import java.io.Serializable;

public interface WebtFieldElement extends Serializable {

    public WebtField getField();
    public byte byteValue() throws WebtBufferException;
    public byte[] bytesValue() throws WebtBufferException;
    public String stringValue() throws WebtBufferException;
    public String stringValue(String charset) throws WebtBufferException;
    public short shortValue() throws WebtBufferException;
    public int intValue() throws WebtBufferException;
    public long longValue() throws WebtBufferException;
    public float floatValue() throws WebtBufferException;
    public double doubleValue() throws WebtBufferException;

    /**
     * 지정한 Element를 Removed상태로 변경한다.
     */
    public void removeElement();
    
    public boolean isRemoved();

	public Object clone() throws CloneNotSupportedException;
}
