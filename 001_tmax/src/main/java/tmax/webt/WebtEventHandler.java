package tmax.webt;

/**
 * Receives events and unsolicited messages with their type.
 */
public interface WebtEventHandler {
  public void handleEvent(int type, WebtBuffer buf, int len, int flags);
  public void handleError(WebtException e);
}
