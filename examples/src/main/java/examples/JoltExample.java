package examples;

import tmax.bea.jolt.JoltRemoteService;
import tmax.bea.jolt.JoltSession;
import tmax.bea.jolt.JoltSessionAttributes;

/**
 * Jolt API example: opens a session to a Tmax server (the stand-in of stubs/tmax-server), calls
 * TOUPPER with a STRING, prints the reply and ends the session.
 * Arguments: host port [text]
 */
public class JoltExample {
  public static void main(String[] args) throws Exception {
    JoltSessionAttributes attr = new JoltSessionAttributes();
    attr.setString(JoltSessionAttributes.APPADDRESS, "//" + args[0] + ":" + args[1]);
    JoltSession session = new JoltSession(attr, null, null, null, null);
    try {
      JoltRemoteService service = new JoltRemoteService("TOUPPER", session);
      service.setString("STRING", args.length > 2 ? args[2] : "hello, jolt");
      service.call(null);
      System.out.println(new String(service.getBytes()).trim());
    } finally {
      session.endSession();
    }
  }
}
