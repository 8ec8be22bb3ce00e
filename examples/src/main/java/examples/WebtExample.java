package examples;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtConnection;
import tmax.webt.WebtRemoteService;

/**
 * WebT client example: opens a connection to a Tmax server (the stand-in of stubs/tmax-server),
 * calls TOUPPER with a string buffer, prints the reply and closes.
 * Arguments: host port [text]
 */
public class WebtExample {
  public static void main(String[] args) throws Exception {
    WebtConnection con = new WebtConnection(args[0], Integer.parseInt(args[1]));
    try {
      WebtRemoteService service = new WebtRemoteService("TOUPPER", con);
      WebtBuffer request = service.createStringBuffer();
      request.setString(args.length > 2 ? args[2] : "hello, webt");
      WebtBuffer reply = service.tpcall(request);
      System.out.println(reply.getString());
    } finally {
      con.close();
    }
  }
}
