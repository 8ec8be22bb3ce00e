package tmax.webt;

/**
 * A conversation; the events that end one.
 */
public interface Dialogue {
  public static final int TPEV_DISCONIMM = 1;
  public static final int TPEV_SVCERR = 2;
  public static final int TPEV_SVCFAIL = 4;
  public static final int TPEV_SVCSUCC = 8;
}
