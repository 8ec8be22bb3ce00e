package tmax.webt;

/**
 * Writes and reads an object in its wire form.
 */
public interface Serialization {
}
