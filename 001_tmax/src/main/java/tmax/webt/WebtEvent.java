package tmax.webt;

/**
 * Simpler event callback without the event type.
 */
public interface WebtEvent {
  public void handleEvent(WebtBuffer buf, int len, int flags);
  public void handleError(WebtException e);
}
