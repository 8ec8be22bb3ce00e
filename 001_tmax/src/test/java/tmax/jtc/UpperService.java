package tmax.jtc;

import tmax.common.BufferAccess;
import tmax.jtc.io.TuxBuffer;
import tmax.jtmax.JtmaxService;
import tmax.webt.WebtException;

/**
 * Bean service for the two-gateway test: upper-cases a string, "FAIL" fails with TPESVCFAIL; in an
 * FML32 field buffer it upper-cases NAME and doubles SCORE.
 */
public class UpperService implements JtmaxService {
  public void initialize() {
  }

  public void destroy() {
  }

  public BufferAccess service(BufferAccess request) throws WebtException {
    if (request.getBufferType() == TuxBuffer.BT_STRING) {
      String text = request.getString();
      if (text.equals("FAIL")) {
        TuxServiceException e = new TuxServiceFailException("failed on request", (TuxBuffer) request);
        e.setUrcode(11);
        throw e;
      }
      request.setString(text.toUpperCase());
    } else if (request.getBufferType() == TuxBuffer.BT_FML32) {
      request.getField("NAME").replace(request.getField("NAME").get().stringValue().toUpperCase(), 0);
      request.getField("SCORE").replace(request.getField("SCORE").get().doubleValue() * 2, 0);
    }
    return request;
  }
}
