package tmax.webt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes and reads an object in its wire form.
 */
public interface Serialization {
  public void serialize(DataOutputStream out) throws IOException;
  public void deserialize(DataInputStream in) throws IOException;
}
