/*
 * Declares the operations on the values of one field of a field buffer, indexed by position. add
 * appends a value, insert places one at an index, and replace overwrites the one at an index. Each
 * of these takes text (optionally in a named charset), a byte range, or a byte, short, int, long,
 * float or double. get and remove hand back the element at an index as a WebtFieldElement. Content
 * operations throw WebtBufferException; serialize and deserialize move the field through data
 * streams and throw IOException.
 */
package tmax.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtFieldElement;

/**
 * The occurrences of one field of a field buffer.
 */
public interface FieldAccess {
  public int length() throws WebtBufferException;
  public void add(String value) throws WebtBufferException;
  public void add(String value, String charset) throws WebtBufferException;
  public void add(byte value) throws WebtBufferException;
  /**
   * The byte-array forms take len bytes of value starting at off, as in the insert and replace
   * overloads with the same shape.
   */
  public void add(byte[] value, int off, int len) throws WebtBufferException;
  public void add(short value) throws WebtBufferException;
  public void add(int value) throws WebtBufferException;
  public void add(long value) throws WebtBufferException;
  public void add(float value) throws WebtBufferException;
  public void add(double value) throws WebtBufferException;
  /**
   * The index comes last in every insert and replace overload, after the value and any charset,
   * offset or length.
   */
  public void insert(String value, int index) throws WebtBufferException;
  public void insert(String value, String charset, int index) throws WebtBufferException;
  public void insert(byte value, int index) throws WebtBufferException;
  public void insert(byte[] value, int off, int len, int index) throws WebtBufferException;
  public void insert(short value, int index) throws WebtBufferException;
  public void insert(int value, int index) throws WebtBufferException;
  public void insert(long value, int index) throws WebtBufferException;
  public void insert(float value, int index) throws WebtBufferException;
  public void insert(double value, int index) throws WebtBufferException;
  public void replace(String value, int index) throws WebtBufferException;
  public void replace(String value, String charset, int index) throws WebtBufferException;
  public void replace(byte value, int index) throws WebtBufferException;
  public void replace(byte[] value, int off, int len, int index) throws WebtBufferException;
  public void replace(short value, int index) throws WebtBufferException;
  public void replace(int value, int index) throws WebtBufferException;
  public void replace(long value, int index) throws WebtBufferException;
  public void replace(float value, int index) throws WebtBufferException;
  public void replace(double value, int index) throws WebtBufferException;
  public WebtFieldElement remove(int index) throws WebtBufferException;
  public WebtFieldElement get(int index) throws WebtBufferException;
  public void serialize(DataOutputStream out) throws IOException;
  public void deserialize(DataInputStream in) throws IOException;
}
