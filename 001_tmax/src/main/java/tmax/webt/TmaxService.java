/*
 * Declares the request operations a connection serves: synchronous and asynchronous calls,
 * conversations, queue operations, TE messages and calls to service groups. Almost every operation
 * has two overloads, one with an int flag and one with a WebtAttribute. A few calls return a
 * handle that later calls take back: tpacall returns an int descriptor, tpconnect returns a
 * DialogueQueue and teReceive names a TEDialogue.
 */
package tmax.webt;

import tmax.webt.io.WebtBufferImpl;
import tmax.webt.io.queue.DialogueQueue;
import tmax.webt.te.TEDialogue;

/**
 * The requests a connection serves.
 */
public interface TmaxService {
  /**
   * A synchronous call returns the reply as a WebtBufferImpl.
   */
  WebtBufferImpl tpcall(WebtBuffer txBuffer, String svcname, int flag);
  WebtBufferImpl tpcall(WebtBuffer txBuffer, String svcname, WebtAttribute attribute);
  /**
   * The int returned is the descriptor that tpgetrply and tpcancel take. The handler overloads
   * receive that same cd in their WebtMessageHandler callbacks.
   */
  int tpacall(WebtBuffer txBuffer, String svcname, int flag);
  int tpacall(WebtBuffer txBuffer, String svcname, int flag, WebtMessageHandler handler);
  int tpacall(WebtBuffer txBuffer, String svcname, WebtAttribute attribute);
  int tpacall(WebtBuffer txBuffer, String svcname, WebtAttribute attribute, WebtMessageHandler handler);
  void tpcancel(int cd);
  WebtBufferImpl tpgetrply(int cd, int flag);
  WebtBufferImpl tpgetrply(int cd, WebtAttribute attribute);
  /**
   * This has the same shape as WebtServiceDefinition.txcall but declares no checked exceptions.
   */
  WebtBuffer txcall(WebtBuffer txBuffer, long timeout);
  /**
   * The DialogueQueue returned is what tpsend, tprecv and tpdiscon take. recvNext is passed along
   * with each send.
   */
  DialogueQueue tpconnect(WebtBuffer sndbuf, String svcname, int flag, boolean recvNext);
  DialogueQueue tpconnect(WebtBuffer sndbuf, String svcname, WebtAttribute attribute, boolean recvNext);
  void tpsend(DialogueQueue queue, WebtBuffer sndbuf, int flag, boolean recvNext);
  void tpsend(DialogueQueue queue, WebtBuffer sndbuf, WebtAttribute attribute, boolean recvNext);
  WebtBufferImpl tprecv(DialogueQueue queue, int flag);
  WebtBufferImpl tprecv(DialogueQueue queue, WebtAttribute attribute);
  void tpdiscon(DialogueQueue queue);
  /**
   * Queue operations name the queue and the service. tpqstat and tpqsvcstat return an int.
   */
  int tpenq(String qname, String svcname, WebtBuffer tx, int flag);
  int tpenq(String qname, String svcname, WebtBuffer tx, WebtAttribute attribute);
  WebtBufferImpl tpdeq(String name, String svcname, int flag);
  WebtBufferImpl tpdeq(String qname, String svcname, WebtAttribute attribute);
  int tpqstat(String qname, String qtype);
  int tpqsvcstat(String qname, String svcname, String qtype, int ind);
  void teSend(WebtBuffer sndbuf, WebtAttribute attribute);
  WebtBuffer teReceive(TEDialogue dpId, WebtAttribute attribute);
  /**
   * A group list is asked for by service name, with or without a node name, and comes back as an
   * int array.
   */
  int[] tpgetsvglist(String svcname, int flag);
  int[] tpgetsvglist(String svcname, WebtAttribute attribute);
  int[] tpgetsvglist(String nodename, String svcname, int flag);
  int[] tpgetsvglist(String nodename, String svcname, WebtAttribute attribute);
  /**
   * A group is addressed either by an int number or by a node name. These calls return a plain
   * WebtBuffer, where tpcall returns a WebtBufferImpl.
   */
  WebtBuffer tpcallsvg(int svgno, String svcname, WebtBuffer txBuffer, int flag);
  WebtBuffer tpcallsvg(int svgno, String svcname, WebtBuffer txBuffer, WebtAttribute attribute);
  WebtBuffer tpcallsvg(String nodename, String svcname, WebtBuffer txBuffer, int flag);
  WebtBuffer tpcallsvg(String nodename, String svcname, WebtBuffer txBuffer, WebtAttribute attribute);
  int tpacallsvg(int svgno, String svcname, WebtBuffer buf, int flag);
  int tpacallsvg(String nodename, String svcname, WebtBuffer txBuffer, int flag);
  int tpacallsvg(String nodename, String svcname, WebtBuffer txBuffer, WebtAttribute attribute);
  int tpacallsvg(int svgno, String svcname, WebtBuffer txBuffer, WebtAttribute attribute);
  /**
   * These take no arguments and return nothing.
   */
  void startReader();
  void stopReader();
}
