package tmax.webt;

/**
 * Receives the reply of an asynchronous call, by call descriptor.
 */
public interface WebtMessageHandler {
  public void handleMessage(int cd, WebtBuffer buffer);
  public void handleError(int cd, WebtException e);
  public void handleFailure(int cd, Throwable t);
}
