/*
 * Adds event subscription to a connection. Every constructor passes its arguments straight to the
 * superclass. Each public event method checks its arguments here and then hands the work to the
 * inner connection returned by getConnection(). The checks are these: a mask may use only
 * EVENT_ALL bits, a handler queue needs at least one slot, and an event name must be non-null and
 * at most 15 characters long. A WebtEvent listener is wrapped in a private adaptor that drops the
 * event type. close() clears the mask and handler on the inner connection before the superclass
 * closes it.
 */
package tmax.webt;

import tmax.webt.io.WebtInnerConnection;

public class WebtEventConnection extends WebtConnection implements WebtEventMask {
  /**
   * checkEventName compares against MAX_EVENT_NAME - 1, so the longest name it accepts has 15
   * characters.
   */
  private static final int MAX_EVENT_NAME = 16;

  /* ------------------------------------------------------------------------ *
   * Constructor
   * ------------------------------------------------------------------------ */
  public WebtEventConnection(WebtInnerConnection connection) {
    super(connection);
  }

  public WebtEventConnection(String hostAddr, int hostPort) throws WebtException {
    super (hostAddr, hostPort);
  }

  public WebtEventConnection(String hostAddr, int hostPort, int conntimeout) throws WebtIOException, WebtServiceException {
    super(hostAddr, hostPort, conntimeout);
  }

  public WebtEventConnection(String hostAddr, int hostPort, boolean doConnect) throws WebtIOException, WebtServiceException {
    super(hostAddr, hostPort, doConnect);
  }

  public WebtEventConnection(String hostAddr, int hostPort, boolean doConnect, int conntimeout) throws WebtIOException, WebtServiceException {
    super(hostAddr, hostPort, doConnect, conntimeout);
  }

  public WebtEventConnection(String hostAddr, int hostPort, String backupAddr, int backupPort) throws WebtIOException, WebtServiceException {
    super(hostAddr, hostPort, backupAddr, backupPort);
  }

  public WebtEventConnection(String hostAddr, int hostPort, String backupAddr, int backupPort, boolean doConnect, int conntimeout) throws WebtIOException, WebtServiceException {
    super(hostAddr, hostPort, backupAddr, backupPort, doConnect, conntimeout);
  }

  public WebtEventConnection(String hostAddr, int hostPort, String username, String userpwd, String domainname, String domainpwd) throws WebtIOException, WebtServiceException {
    super(hostAddr, hostPort, username, userpwd, domainname, domainpwd);
  }

  public void setEventMask(int mask) throws WebtIOException, WebtServiceException {
    // OR-ing with EVENT_ALL leaves it unchanged only when the mask sets no bit outside 0x7f. For
    // example, 0x0003 passes, but 0x0080 gives 0x00ff and is rejected. Any negative int sets high
    // bits and fails; EVENT_NONE (0) passes.
    if ((mask|EVENT_ALL) != EVENT_ALL) {
      throw(new WebtServiceException(WebtException.TPEINVAL,
                                     "invalid event mask value 0x"+Integer.toHexString(mask)));
    }
    getConnection().setEventMask(mask);
  }

  public void setEventHandler(WebtEventHandler event) throws WebtIOException, WebtServiceException {
    // When no queue length is given, a queue of 2 is used.
    setEventHandler(event, 2);
  }

  public void setEventHandler(WebtEventHandler event, int qlen) throws WebtIOException, WebtServiceException {
    // A zero or negative length is rejected before the inner connection is touched.
    if (qlen < 1) {
      throw(new WebtServiceException(WebtException.TPEINVAL, "invalid queue size "+qlen));
    }
    getConnection().setEventHandler(event, qlen);
  }

  public void setEventHandler(WebtEvent event, int qlen) throws WebtIOException, WebtServiceException{
    // The same qlen check applies because this goes through the WebtEventHandler overload.
    setEventHandler(new WebtEventAdaptor(event), qlen);
  }
	
  public void tpsubscribe(String eventName) throws WebtIOException, WebtServiceException {
    // When the caller supplies no attribute, a default WebtAttribute is used; its timeout goes
    // through caculateTimeout like any other.
    WebtAttribute attribute = new WebtAttribute();
    tpsubscribe(eventName, attribute);
  }

  public void tpsubscribe(String eventName, WebtAttribute attr) throws WebtIOException, WebtServiceException {
    // The name is checked before the timeout is computed, so a bad name fails without reaching the
    // connection.
    checkEventName(eventName);
    long timeout = caculateTimeout(attr);
    getConnection().tpsubscribe(eventName, attr, timeout);
  }
            
  public void tpunsubscribe(String eventName) throws WebtIOException, WebtServiceException {
    WebtAttribute attribute = new WebtAttribute();
    tpunsubscribe(eventName, attribute);
  }
            
  public void tpunsubscribe(String eventName, WebtAttribute attr) throws WebtIOException, WebtServiceException {
    checkEventName(eventName);
    long timeout = caculateTimeout(attr);
    getConnection().tpunsubscribe(eventName, attr, timeout);
  }

  private void checkEventName(String eventName) throws WebtServiceException {
    if ((eventName == null) || (eventName.length() > (MAX_EVENT_NAME - 1))) {
      throw(new WebtServiceException(WebtException.TPEINVAL,
                                     "invalid event name ["+eventName+"]"));
    }
  }

  public synchronized boolean close() throws WebtException {
    // The mask and handler are cleared before super.close() runs. If either clear throws,
    // super.close() is never reached.
    getConnection().clearEventMask();
    getConnection().clearEventHandler();
    return super.close();
  }

  /* ------------------------------------------------------------------------ *
   * Inner Class
   *   WebtEventAdaptor -- WebtEventHandler
   * ------------------------------------------------------------------------ */
  private class WebtEventAdaptor implements WebtEventHandler {
    private final WebtEvent event;
		
    private WebtEventAdaptor (WebtEvent event) {
      this.event = event;
    }

    /**
     * The type argument is discarded, because WebtEvent only takes the buffer, length and flags.
     */
    public void handleEvent(int type, WebtBuffer buf, int len, int flags) {
      event.handleEvent(buf, len, flags);
    }
		
    public void handleError(WebtException e) {
      event.handleError(e);
    }
  }
}
