package tmax.webt.jeus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A value that writes itself to and reads itself from a data stream (the xid map file records).
 */
public interface ISerializable {
  void serialize(DataOutput out) throws IOException;

  void deserialize(DataInput in) throws IOException;
}
