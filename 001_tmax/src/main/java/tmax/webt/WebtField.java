/*
 * Base class for one field of a field buffer. It holds the field key, the type code and an ordered
 * list of element values, plus a second list for elements that were removed. add, insert and
 * replace that take an Object pick the int, String, byte[] and other overloads by the value's
 * runtime class. removeAll moves elements from the live list to the removed list.
 * getAllIncludingRemoved and toString read both lists, live elements first. toString looks up the
 * key's name in the default key table.
 */
package tmax.webt;

import java.util.Enumeration;
import java.util.Vector;

import tmax.common.FieldAccess;

public abstract class WebtField implements FieldAccess {

  /**
   * Stays -1 until set.
   */
  protected int fieldKey;
  /**
   * Stays -1 until set. toString names codes 1 to 8 as char, short, int, long, float, double,
   * string and carray.
   */
  protected int fieldType;
  protected Vector fieldElements = new Vector(32);
  /**
   * Holds elements moved here by removeAll; toString prints them with an "(r)" suffix.
   */
  protected Vector fieldRemovedElements= new Vector(32);
  protected String charset;
  protected boolean numericType;
  protected boolean removedMode;

  protected WebtField() {
    fieldKey = -1;
    fieldType = -1;
    removedMode = false;
  }
  
  public void setRemovedMode(boolean mode) {
    removedMode = mode;
  }

  /**
   * lastElement throws NoSuchElementException when the chosen list is empty.
   */
  public WebtFieldElement getLast(boolean removed) {
      if (removed == true) {
        return(WebtFieldElement)fieldRemovedElements.lastElement();
      } else {
        return(WebtFieldElement)fieldElements.lastElement();
      }
  }
  public boolean isNumericType() {
    return(numericType);
  }

  public int getFieldKey() {
    return(fieldKey);
  }

  public int getFieldType() {
    return(fieldType);
  }

  public void setDefaultCharset(String charset) {
    this.charset = charset;
  }

  public String getDefaultCharset() {
    return(charset);
  }

  public int size() {
    return(fieldElements.size());
  }

  /**
   * Null is ignored silently. Boxed numbers and byte arrays go to the matching overload. Anything
   * else (Character, Boolean, BigDecimal) is stored as its toString text.
   */
  public void add(Object value) throws WebtBufferException {
    if (value == null) return;
    if (value instanceof java.lang.String) {
      add((String)value);
    } else if (value instanceof java.lang.Byte) {
      add(((Byte)value).byteValue());
    } else if (value instanceof java.lang.Short) {
      add(((Short)value).shortValue());
    } else if (value instanceof java.lang.Integer) {
      add(((Integer)value).intValue());
    } else if (value instanceof java.lang.Long) {
      add(((Long)value).longValue());
    } else if (value instanceof java.lang.Float) {
      add(((Float)value).floatValue());
    } else if (value instanceof java.lang.Double) {
      add(((Double)value).doubleValue());
    } else if (value instanceof byte[]) {
      add((byte[])value);
    } else {
      // can't match, so add as string value.
      add(value.toString());
    }
  }

  public void add(byte[] value) throws WebtBufferException {
    if (value == null) return;
    add(value, 0, value.length);
  }
  
  /**
   * Uses the same runtime-class choice as add(Object) and passes index on to each overload. For
   * byte[] values, callers use insert(byte[], int).
   */
  public void insert(Object value, int index) throws WebtBufferException {
    if (value == null) return;
    if (value instanceof String) {
      insert((String)value, index);
    } else if (value instanceof Byte) {
      insert(((Byte)value).byteValue(), index);
    } else if (value instanceof Short) {
      insert(((Short)value).shortValue(), index);
    } else if (value instanceof Integer) {
      insert(((Integer)value).intValue(), index);
    } else if (value instanceof Long) {
      insert(((Long)value).longValue(), index);
    } else if (value instanceof Float) {
      insert(((Float)value).floatValue(), index);
    } else if (value instanceof Double) {
      insert(((Double)value).doubleValue(), index);
    } else {
      insert(value.toString(), index);
    }
  }
  
  public void insert(byte[] value, int index) throws WebtBufferException {
    if (value == null) return;
    insert(value, 0, value.length, index);
  }

  /**
   * Picks the overload by runtime class in the same way, with index passed through. For byte[]
   * values, callers use replace(byte[], int).
   */
  public void replace(Object value, int index) throws WebtBufferException {
    if (value == null) return;
    if (value instanceof String) {
      replace((String)value, index);
    } else if (value instanceof Byte) {
      replace(((Byte)value).byteValue(), index);
    } else if (value instanceof Short) {
      replace(((Short)value).shortValue(), index);
    } else if (value instanceof Integer) {
      replace(((Integer)value).intValue(), index);
    } else if (value instanceof Long) {
      replace(((Long)value).longValue(), index);
    } else if (value instanceof Float) {
      replace(((Float)value).floatValue(), index);
    } else if (value instanceof Double) {
      replace(((Double)value).doubleValue(), index);
    } else {
      replace(value.toString(), index);
    }
  }

  public void replace(byte[] value, int index) throws WebtBufferException{
    if (value == null) return;
    replace(value, 0, value.length,index);
  }

  public WebtFieldElement remove() throws WebtBufferException {
    // Works through remove(int) at index 0, the first element.
    return remove(0);
  }

  public void removeAll() throws WebtBufferException {
    // Live elements are appended to the removed list in their order, then the live list is
    // emptied, so size() returns 0 afterwards.
    fieldRemovedElements.addAll(fieldElements);
    fieldElements.removeAllElements();
  }
  
  public WebtFieldElement get() throws WebtBufferException {
    // Uses the same remove(0) as remove(), so it returns the first element through remove(int).
    return(remove(0));
  }

  public Object[] getAll() throws WebtBufferException {
    // The result is a new array typed as WebtFieldElement[], even though the method's return type
    // is Object[].
    WebtFieldElement[] fields=
      (WebtFieldElement[])fieldElements.toArray(new WebtFieldElement[fieldElements.size()]);
    return(fields);
  }

  public Object[] getAllIncludingRemoved() throws WebtBufferException {
    
    // Working on a clone keeps fieldElements unchanged when the removed elements are appended; the
    // result lists live elements, then removed ones.
    Vector copiedFieldElements = (Vector) fieldElements.clone();
    copiedFieldElements.addAll(fieldRemovedElements);
    
    WebtFieldElement[] fields =  (WebtFieldElement[])copiedFieldElements.toArray(new WebtFieldElement[copiedFieldElements.size()]);
    return(fields);
  }

  public Vector getFieldVector() throws WebtBufferException {
  // Returns the live Vector itself, so changes made through it change this field.
  return(fieldElements);
  }

  public Enumeration getFieldEnumeration() throws WebtBufferException {
    return(fieldElements.elements());
  }
  
  public Enumeration getRemovedFieldEnumeration() throws WebtBufferException {
    return(fieldRemovedElements.elements());
  }

  public String toString() {
    Enumeration[] elemnum;
    // getKeyName returns null for an unknown key, and that prints as "null". A sample result is
    // "(key = 134217733:null, type = short, size = 1, data = [7][3](r))".
    WebtFDLKeyTable table = WebtSystem.getDefaultFieldKeyTable();

    StringBuffer buf = new StringBuffer();
    buf.append("(key = ").append(fieldKey).
      append(":").append(table.getKeyName(fieldKey));
    buf.append(", type = ");
    // An unknown type code appends nothing after "type = ".
    switch (fieldType) {
    case 1:
      buf.append("char");
      break;
    case 2:
      buf.append("short");
      break;
    case 3:
      buf.append("int");
      break;
    case 4:
      buf.append("long");
      break;
    case 5:
      buf.append("float");
      break;
    case 6:
      buf.append("double");
      break;
    case 7:
      buf.append("string");
      break;
    case 8:
      buf.append("carray");
      break;
    }
    buf.append(", size = ").append(fieldElements.size());
    buf.append(", data = ");
    
    // Index 0 walks the live list, and index 1 walks the removed list.
    elemnum = new Enumeration[2];
    
    elemnum[0] = fieldElements.elements();
    elemnum[1] = fieldRemovedElements.elements();
    
    try {
      for (int i=0; i<2; i++) {
        while (elemnum[i].hasMoreElements()) {
          WebtFieldElement e = (WebtFieldElement)elemnum[i].nextElement();
          // A null element prints as "[]" and gets no "(r)" suffix.
          if (e == null) {
            buf.append("[]"); 
            continue;
          }
          switch(fieldType) {
          case 1:
            buf.append("[").append(e.byteValue()).append("]");
            break;
          case 2:
            buf.append("[").append(e.shortValue()).append("]");
            break;
          case 3:
          case 4:
            buf.append("[").append(e.intValue()).append("]");
            break;
          case 5:
            buf.append("[").append(e.floatValue()).append("]");
            break;
          case 6:
            buf.append("[").append(e.doubleValue()).append("]");
            break;
          case 7:
            // The charset is the one given to setDefaultCharset and may be null.
            buf.append("[").append(e.stringValue(charset)).append("]");
            break;
          case 8:
            buf.append("[").append(java.util.Arrays.toString(e.bytesValue())).append("]");
            break;
          }
          // elements from the removed list are marked
          if (i == 1) buf.append("(r)");
        }
      }
    } catch (WebtException e) {
      // A failing accessor stops the listing; the trace is printed and the text is still closed
      // with ")".
      e.printStackTrace();
    }
    buf.append(")");
    return(buf.toString());

  }
}
