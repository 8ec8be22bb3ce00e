/*
 * Extends WebtConnection so that each remote operation that fails with WebtIOException first
 * reports the failure through connectionErrorOccurred on the inherited connection field, passing
 * this wrapper and the exception. It then rethrows the same exception object. Any other
 * WebtException passes through untouched, and nothing changes on success. Apart from that, each
 * override calls the parent method directly with the same arguments.
 */
package tmax.webt.jeus;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtConnection;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtMessageHandler;
import tmax.webt.WebtServiceException;
import tmax.webt.WebtServiceFailException;
import tmax.webt.WebtTXException;
import tmax.webt.io.WebtBufferImpl;
import tmax.webt.io.WebtInnerConnection;
import tmax.webt.io.queue.DialogueQueue;
import tmax.webt.te.TEDialogue;

public class WebtConnectionWrapper extends WebtConnection {

  /**
   * The wrapper keeps no state of its own; every override relies on the connection field provided
   * by WebtConnection.
   */
  public WebtConnectionWrapper(WebtInnerConnection incon) {
    super(incon);
  }

  /**
   * Because the report comes before the rethrow, the connection is flagged before the caller's own
   * catch block runs, and the caller still receives the original exception with its stack trace.
   */
  public WebtBufferImpl tpcall(WebtBuffer txBuffer, String svcname, WebtAttribute attribute)
      throws WebtException {
    try {
      return super.tpcall(txBuffer, svcname, attribute);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  /**
   * Failures while sending the asynchronous request are caught here; failures when its reply is
   * later fetched are caught by tpgetrply.
   */
  public int tpacall(WebtBuffer txBuffer, String svcname, WebtAttribute attribute,
      WebtMessageHandler handler) throws WebtException {
    try {
      return super.tpacall(txBuffer, svcname, attribute, handler);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  public WebtBufferImpl tpgetrply(int cd, WebtAttribute attribute) throws WebtException {
    try {
      return super.tpgetrply(cd, attribute);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  public WebtBuffer txcall(WebtBuffer txBuffer, long timeout) throws WebtException {
    try {
      return super.txcall(txBuffer, timeout);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  /**
   * A conversation opened here and continued with tpsend, tprecv and tpdiscon reports I/O failures
   * the same way at each step.
   */
  public DialogueQueue tpconnect(WebtBuffer sndbuf, String svcname, WebtAttribute attribute,
      boolean recvNext) throws WebtException {
    try {
      return super.tpconnect(sndbuf, svcname, attribute, recvNext);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  public void tpsend(DialogueQueue queue, WebtBuffer txBuffer, WebtAttribute attribute,
      boolean recvNext) throws WebtException {
    try {
      super.tpsend(queue, txBuffer, attribute, recvNext);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  public WebtBufferImpl tprecv(DialogueQueue queue, WebtAttribute attribute) throws WebtException {
    try {
      return super.tprecv(queue, attribute);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  public void tpdiscon(DialogueQueue queue) throws WebtException {
    try {
      super.tpdiscon(queue);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  public int tpenq(String qname, String svcname, WebtBuffer tx, WebtAttribute attribute)
      throws WebtException {
    try {
      return super.tpenq(qname, svcname, tx, attribute);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  /**
   * Declares the parent's narrower exception list, which the rethrow of the caught WebtIOException
   * still satisfies.
   */
  public WebtBufferImpl tpdeq(String qname, String svcname, WebtAttribute attribute)
      throws WebtServiceException, WebtServiceFailException, WebtIOException, WebtTXException {
    try {
      return super.tpdeq(qname, svcname, attribute);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  /**
   * The int result of the queue status calls is passed back unchanged.
   */
  public int tpqstat(String qname, String qtype) throws WebtException {
    try {
      return super.tpqstat(qname, qtype);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  public int tpqsvcstat(String qname, String svcname, String qtype, int ind) throws WebtException {
    try {
      return super.tpqsvcstat(qname, svcname, qtype, ind);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  /**
   * The te calls report I/O failures from TEDialogue traffic in the same way.
   */
  public void teSend(WebtBuffer txBuffer, WebtAttribute attribute) throws WebtException {
    try {
      super.teSend(txBuffer, attribute);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  public WebtBuffer teReceive(TEDialogue dialogue, WebtAttribute attribute) throws WebtException {
    try {
      return super.teReceive(dialogue, attribute);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  public int[] tpgetsvglist(String svcname, WebtAttribute attribute) throws WebtException {
    try {
      return super.tpgetsvglist(svcname, attribute);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  /**
   * Calls to a server group number obtained from tpgetsvglist are covered too, so a failure at
   * either step reports the connection.
   */
  public WebtBuffer tpcallsvg(int svgno, String svcname, WebtBuffer txBuffer,
      WebtAttribute attribute) throws WebtException {
    try {
      return super.tpcallsvg(svgno, svcname, txBuffer, attribute);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }
}
