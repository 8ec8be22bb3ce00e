package tmax.webt;

/**
 * Creates the typed buffers.
 */
public interface WebtBufferFactory {
  public WebtBuffer createStringBuffer();
  public WebtBuffer createStringBuffer(int size);
  public WebtBuffer createCarrayBuffer();
  public WebtBuffer createCarrayBuffer(int size);
  public WebtBuffer createFieldBuffer();
  public WebtBuffer createFieldBuffer(int size);
  public WebtBuffer createFieldBuffer(WebtFDLKeyTable table);
}
