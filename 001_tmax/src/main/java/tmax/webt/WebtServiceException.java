package tmax.webt;

/**
 * Error reported for a service request. The reply buffer, when one arrived, travels with it and
 * gives the user return code.
 */
public class WebtServiceException extends WebtException {

  protected WebtBuffer rxBuffer;

  public WebtServiceException(String msg) {
    super(msg);
  }

  public WebtServiceException(int tperrorno, String msg) {
    super(tperrorno, msg);
  }

  public WebtServiceException(int tperrorno, String msg, Throwable t) {
    super(tperrorno, msg, t);
  }

  public WebtServiceException(int tperrorno, String msg, WebtBuffer rxBuffer) {
    this(tperrorno, msg, null, rxBuffer);
  }

  public WebtServiceException(int tperrorno, String msg, Throwable t, WebtBuffer rxBuffer) {
    super(tperrorno, msg, t);
    this.rxBuffer = rxBuffer;
  }

  public WebtBuffer getReceiveBuffer() {
    return rxBuffer;
  }

  public int getUrcode() {
    return (rxBuffer == null || rxBuffer.getHeader() == null) ? 0 : rxBuffer.getUserReturnCode();
  }
}
