package tmax.webt;

/**
 * Each mask is a single bit. EVENT_ALL is the OR of all seven (0x01 through 0x40 = 0x7f). A new
 * bit must also be added to EVENT_ALL, or setEventMask rejects it.
 */
public interface WebtEventMask {
  // POST event
  public static final short EVENT_POST = 0x0001;
  // BROADCAST event
  public static final short EVENT_BROADCAST = 0x0002;
  // NOTIFY event
  public static final short EVENT_NOTIFY = 0x0004;
  // event from server to client
  public static final short EVENT_SENDTOCLI = 0x0008;
  // asynchronous reply event
  public static final short EVENT_ACALLREPLY = 0x0010;
  // reply for event from client to server
  public static final short EVENT_RECVFROMCLI = 0x0020;
  // event from client to client
  public static final short EVENT_SENDTO = 0x0040;
  // all event
  public static final short EVENT_ALL = 0x007f;
  // no event
  public static final short EVENT_NONE = 0x0000;
}
