package tmax.webt;

/**
 * The service ran and failed (TPESVCFAIL); the reply buffer holds its answer.
 */
public class WebtServiceFailException extends WebtServiceException {

  public WebtServiceFailException(String msg, WebtBuffer rxBuffer) {
    super(TPESVCFAIL, msg, rxBuffer);
  }
}
