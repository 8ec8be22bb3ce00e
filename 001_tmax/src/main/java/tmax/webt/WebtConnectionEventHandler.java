package tmax.webt;

/**
 * Receives close and error events from the connection handles and passes them to its listener.
 */
public interface WebtConnectionEventHandler {
  public void connectionClosed(WebtConnection conn);
  public void connectionErrorOccurred(WebtConnection conn, WebtIOException e);
  public WebtManagedConnection xaProtocolFailed() throws WebtException;
  public void setEventListener(WebtConnectionEventListener l);
  public void removeEventListener();
  public void execute(Runnable target);
}
