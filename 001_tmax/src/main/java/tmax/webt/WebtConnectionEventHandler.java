package tmax.webt;

/**
 * Receives close events from the connection handles and passes them to its listener.
 */
public interface WebtConnectionEventHandler {
  public void connectionClosed(WebtConnection conn);
  public void setEventListener(WebtConnectionEventListener l);
  public void removeEventListener();
}
