package examples;

import javax.naming.InitialContext;

import tmax.common.BufferAccess;
import tmax.jtmax.JtmaxService;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionGroup;
import tmax.webt.WebtException;
import tmax.webt.WebtRemoteService;

/**
 * A sample bean service (tmax.jtmax.JtmaxService) that upper-cases a string through the Tmax
 * server: it calls TOUPPER there over a connection of the host's WebT pool named by its "pool"
 * property. Called inside a transaction, the connection joins it, so the Tmax server's branch is
 * prepared, committed, rolled back or recovered with it.
 */
public class PoolUpperService implements JtmaxService {
  private String pool;
  private WebtConnectionGroup group;

  public void setPool(String pool) {
    this.pool = pool;
  }

  public void initialize() throws Exception {
    group = (WebtConnectionGroup) new InitialContext().lookup(pool);
  }

  public void destroy() {
  }

  public BufferAccess service(BufferAccess request) throws WebtException {
    request.setString(upper(group, request.getString()));
    return request;
  }

  /** TOUPPER on the Tmax server over a connection of the pool. */
  static String upper(WebtConnectionGroup group, String text) throws WebtException {
    WebtConnection con = group.getConnection();
    try {
      WebtRemoteService service = new WebtRemoteService("TOUPPER", con);
      WebtBuffer buffer = service.createStringBuffer();
      buffer.setString(text);
      return service.tpcall(buffer).getString();
    } finally {
      con.close();
    }
  }
}
