package tmax.jtmax.external;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Map;

import jeus.server.JeusEnvironment;

import org.junit.BeforeClass;
import org.junit.Test;

import tmax.common.BufferAccess;
import tmax.jtmax.JtmaxService;
import tmax.jtmax.TmaxFrames;
import tmax.webt.io.WebtStringBuffer;

public class JTmaxResourceTest {
  private static int port;

  /** A bean service: upper-cases the string it gets and appends its "suffix" property. */
  public static class Upper implements JtmaxService {
    private String suffix = "";
    public void setSuffix(String suffix) { this.suffix = suffix; }
    public void initialize() { }
    public void destroy() { }
    public BufferAccess service(BufferAccess request) {
      WebtStringBuffer reply = new WebtStringBuffer();
      reply.setString(request.getString().toUpperCase() + suffix);
      return reply;
    }
  }

  @BeforeClass
  public static void boot() throws Exception {
    JeusEnvironment.currentServerContext().getMBeanServer();
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    Map<String, String> p = new Hashtable<String, String>();
    p.put("ctx.listen-port", String.valueOf(port));
    p.put("ctx.beans-service.TOUPPER.class-name", Upper.class.getName());
    p.put("ctx.beans-service.TOUPPER.property.suffix.type", "java.lang.String");
    p.put("ctx.beans-service.TOUPPER.property.suffix.value", "!");
    JTmaxResource resource = new JTmaxResource();
    resource.setProperties(p);
    resource.initResources(null);
  }

  private static TmaxFrames call(String svc, String data) throws Exception {
    try (Socket s = new Socket("127.0.0.1", port)) {
      TmaxFrames.write(s.getOutputStream(), 3, 42, svc, 0, 0, 3, (data + "\0").getBytes());
      return TmaxFrames.read(s.getInputStream());
    }
  }

  @Test
  public void beanServiceGetsItsComputedReply() throws Exception {
    TmaxFrames reply = call("TOUPPER", "hello");
    assertEquals(1003, reply.msgtype);
    assertEquals(42, reply.seqno);
    assertEquals("TOUPPER", reply.svc);
    assertEquals("HELLO!", reply.string());
  }

  @Test
  public void unknownServiceGetsNoEntryReply() throws Exception {
    TmaxFrames reply = call("NOSUCH", "x");
    assertEquals(2003, reply.msgtype);
    assertEquals(6, reply.flags);
    assertEquals(0, reply.body.length);
  }
}
