/*
 * Declares the operations shared by the typed message buffers. The whole buffer can be read or
 * written as text, optionally in a named charset, or as bytes. Field buffers also give field
 * access by numeric key or by name, and every buffer can be serialized to and from data streams.
 * Content operations throw WebtBufferException; the stream methods throw IOException.
 */
package tmax.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;

/**
 * A typed message buffer, common to the WebT and the domain gateway buffers.
 */
public interface BufferAccess {
  public int getBufferType();
  public void setString(String val) throws WebtBufferException;
  public String getString() throws WebtBufferException;
  public void setString(String val, String charset) throws WebtBufferException;
  public String getString(String charset) throws WebtBufferException;
  public void setBytes(byte[] val) throws WebtBufferException;
  public int setBytes(byte[] value, int off, int len) throws WebtBufferException;
  public byte[] getBytes() throws WebtBufferException;
  public WebtField createField(String fldkeyName) throws WebtBufferException;
  public WebtField getField(int fldkey) throws WebtBufferException;
  public WebtField getField(String fldkeyName) throws WebtBufferException;
  public void serialize(DataOutputStream out) throws IOException;
  public void deserialize(DataInputStream in) throws IOException;
}
