package tmax.webt;

/**
 * Creates the typed buffers.
 */
public interface WebtBufferFactory {
}
