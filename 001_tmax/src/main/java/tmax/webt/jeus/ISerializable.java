package tmax.webt.jeus;

/**
 * A value that writes itself to and reads itself from a data stream (the xid map file records).
 */
public interface ISerializable {
}
