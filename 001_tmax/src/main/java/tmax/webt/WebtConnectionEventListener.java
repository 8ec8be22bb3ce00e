package tmax.webt;

/**
 * Told when a managed connection closes or fails; runs the connection's tasks.
 */
public interface WebtConnectionEventListener {
  public void execute(Runnable runnable);
  public void connectionClosed(WebtManagedConnection connection);
  public void connectionErrorOccurred(WebtManagedConnection connection, WebtIOException ioe);
}
