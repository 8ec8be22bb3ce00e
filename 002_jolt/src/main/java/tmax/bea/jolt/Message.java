/*
 * Declares the operations of a named-field Jolt message. Fields can be set, read or deleted by
 * name, extended with further occurrences through the add methods, and addressed one occurrence at
 * a time by index. Every getter takes a default value as its last argument.
 */
package tmax.bea.jolt;

import tmax.webt.WebtBufferException;

public interface Message
{
   public void clear();

   public void addCarray(String name, byte[] data);

   public void setByte(String name, byte value);

   public void setShort(String name, short value);

   public void setInt(String name, int value);

   public void setFloat(String name, float value);

   public void setDouble(String name, double value);

   public void setString(String name, String value);

   /**
    * Like JoltSessionAttributes.setBytes, the byte methods take an explicit length next to the
    * array.
    */
   public void setBytes(String name, byte[] data, int length);

   public byte getByteDef(String name, byte defaultValue);

   public short getShortDef(String name, short defaultValue);

   public int getIntDef(String name, int defaultValue);

   public float getFloatDef(String name, float defaultValue);

   public double getDoubleDef(String name, double defaultValue);

   public String getStringDef(String name, String defaultValue);

   public byte[] getBytesDef(String name, byte[] defaultValue);

   /**
    * The only add method that declares WebtBufferException in its throws clause.
    */
   public void addByte(String name, byte value) throws WebtBufferException;

   public void addShort(String name, short value);

   public void addInt(String name, int value);

   public void addFloat(String name, float value);

   public void addDouble(String name, double value);

   public void addString(String name, String value);

   public void addBytes(String name, byte[] data, int length);

   /**
    * The Item methods work on a single occurrence of a repeated field, selected by index.
    * getOccurrenceCount gives how many occurrences a name has.
    */
   public void setByteItem(String name, int index, byte value);

   public void setShortItem(String name, int index, short value);

   public void setIntItem(String name, int index, int value);

   public void setFloatItem(String name, int index, float value);

   public void setDoubleItem(String name, int index, double value);

   public void setStringItem(String name, int index, String value);

   public void setBytesItem(String name, int index, byte[] data, int length);

   public void delete(String name);

   public void deleteItem(String name, int index);

   public int getOccurrenceCount(String name);

   public byte getByteItemDef(String name, int index, byte defindex);

   public short getShortItemDef(String name, int index, short defindex);

   public int getIntItemDef(String name, int index, int defindex);

   public float getFloatItemDef(String name, int index, float defindex);

   public double getDoubleItemDef(String name, int index, double defindex);

   public String getStringItemDef(String name, int index, String defindex);

   public byte[] getBytesItemDef(String name, int index, byte[] defindex);
}
