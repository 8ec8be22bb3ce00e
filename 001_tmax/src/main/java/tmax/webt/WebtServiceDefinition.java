package tmax.webt;

/**
 * Requests a managed connection sends for the transaction protocol.
 */
public interface WebtServiceDefinition {
  public WebtBuffer txcall(WebtBuffer txBuffer, long timeout) throws WebtIOException, WebtServiceException;
}
