/*
 * Wraps a WebtEventConnection so that each overridden operation forwards to the parent method:
 * event-mask and handler registration, calls, conversations, queues and server groups. When one
 * throws WebtIOException, it passes this wrapper and the exception to connectionErrorOccurred on
 * the inherited connection field, then rethrows that same exception. Other exceptions and normal
 * results go through untouched, and the wrapper adds no state.
 */
package tmax.webt.jeus;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtEventConnection;
import tmax.webt.WebtEventHandler;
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

public class WebtEventConnectionWrapper extends WebtEventConnection {

  /**
   * The inner connection goes to the parent unchanged; the wrapper keeps no fields of its own.
   */
  public WebtEventConnectionWrapper(WebtInnerConnection xacon) {
    super(xacon);
  }

  /**
   * Declares only WebtIOException and WebtServiceException, so a service failure while setting the
   * mask escapes without a report.
   */
  public void setEventMask(int flag) throws WebtIOException, WebtServiceException {
    try {
      super.setEventMask(flag);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  /**
   * Registering a handler can fail on I/O just as a call can, and is reported the same way, so a
   * broken link is noticed even before any call is made.
   */
  public void setEventHandler(WebtEventHandler event) throws WebtIOException, WebtServiceException {
    try {
      super.setEventHandler(event);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  /**
   * Same as the one-argument form, with qlen passed through unchecked; a zero or negative qlen
   * reaches the parent as given.
   */
  public void setEventHandler(WebtEventHandler event, int qlen) throws WebtIOException,
      WebtServiceException {
    try {
      super.setEventHandler(event, qlen);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  /**
   * Report first, rethrow second: the connection is flagged before the caller's catch runs, and
   * the caller still gets the original exception.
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
   * fetched are caught by tpgetrply.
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
   * tpconnect, tpsend, tprecv and tpdiscon each report on their own, so an I/O failure at any step
   * of a conversation marks the connection.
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
   * The narrower throws clause still allows rethrowing the caught WebtIOException.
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

  public int tpqstat(String qname, String qtype) throws WebtException {
    try {
      return super.tpqstat(qname, qtype);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  /**
   * The int result, like those of the other queue calls, is returned unchanged.
   */
  public int tpqsvcstat(String qname, String svcname, String qtype, int ind) throws WebtException {
    try {
      return super.tpqsvcstat(qname, svcname, qtype, ind);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  public void teSend(WebtBuffer txBuffer, WebtAttribute attribute) throws WebtException {
    try {
      super.teSend(txBuffer, attribute);
    } catch (WebtIOException e) {
      connection.connectionErrorOccurred(this, e);
      throw e;
    }
  }

  /**
   * The te pair reports I/O failures from TEDialogue traffic the same way.
   */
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
   * svgno is passed through unchecked; an I/O failure when calling that server group reports the
   * connection like any other call.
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
