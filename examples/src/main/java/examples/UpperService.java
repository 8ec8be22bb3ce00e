package examples;

import tmax.common.BufferAccess;
import tmax.jtmax.JtmaxService;
import tmax.webt.WebtException;

/** A sample bean service (tmax.jtmax.JtmaxService): upper-cases a string buffer in place. */
public class UpperService implements JtmaxService {
  public void initialize() {
  }

  public void destroy() {
  }

  public BufferAccess service(BufferAccess request) throws WebtException {
    request.setString(request.getString().toUpperCase());
    return request;
  }
}
