package tmax.webt;

/**
 * A listener that can hand a replacement connection when the XA protocol fails.
 */
public interface WebtXAProtocolFailover extends WebtConnectionEventListener {
  public WebtManagedConnection xaProtocolFailed() throws WebtException;
}
