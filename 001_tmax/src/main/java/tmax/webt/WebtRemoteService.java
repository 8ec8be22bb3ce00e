/*
 * Wraps one WebtConnection with a default service name, a default attribute set and a default
 * charset, and forwards synchronous and asynchronous calls, reply fetches, service-group calls and
 * GQ2 key operations to that connection. Overloads that omit the service name fall back to
 * serviceName, and those that omit an attribute pass attribute.duplicate() instead of the field
 * itself. Each terminal overload wraps its connection call in debug messages, which are only built
 * when level 500 is loggable. Buffers made by the factory methods take the charset held at the
 * moment they are created.
 */
package tmax.webt;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtBufferImpl;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtFieldBuffer;
import tmax.webt.io.WebtGQ2Buffer;
import tmax.webt.io.WebtLogger;
import tmax.webt.io.WebtStringBuffer;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtProperties;

public class WebtRemoteService implements WebtBufferFactory {
  protected String serviceName;
  /**
   * Default attribute set, changed by setAttribute and clearAttribute; overloads that take no
   * attribute hand the connection its duplicate.
   */
  protected WebtAttribute attribute;
  protected WebtConnection connection;
  /**
   * Charset given to each buffer the factory methods create; changing it affects only buffers
   * created afterwards.
   */
  protected String defaultCharset;

  /**
   * Read from the connection once in the constructor and kept even after clear(), so log messages
   * still carry it.
   */
  protected final WebtConnectionID connectionID;
  protected final Journal logger;

  static {
    // Runs once when the class is loaded and constructs WebtProperties; the instance itself is not
    // kept.
    new WebtProperties();
  }

  /**
   * A null connection, or one whose handle is not valid, is rejected with WebtServiceException
   * code 4 before any field is set. The service name stays null here, so overloads that fall back
   * to serviceName pass null until setServiceName is called.
   */
  protected WebtRemoteService(WebtConnection con) {
    if (con == null || !con.isValidHandle())
      throw new WebtServiceException(4, MessageUtil.getText("", 4000, con));
    connection = con;
    connectionID = connection.getConnection().getConnectionID();
    logger = WebtLogger.getLogger(connectionID);
    attribute = new WebtAttribute();
    defaultCharset = WebtSystem.getDefaultCharset();
  }

  public WebtRemoteService(String svcname, WebtConnection con) throws WebtServiceException {
    this(con);
    // Runs only after the connection has been accepted, so a null svcname is reported with code 4
    // after that check.
    setServiceName(svcname);
  }

  public WebtBuffer createStringBuffer() {
    return new WebtStringBuffer(defaultCharset);
  }

  public WebtBuffer createStringBuffer(int size) {
    return new WebtStringBuffer(defaultCharset);
  }

  public WebtBuffer createCarrayBuffer() {
    return new WebtCarrayBuffer(defaultCharset);
  }

  public WebtBuffer createCarrayBuffer(int size) {
    return new WebtCarrayBuffer(size, defaultCharset);
  }

  public WebtFieldBuffer createFieldBuffer() {
    return new WebtFieldBuffer(defaultCharset);
  }

  public WebtFieldBuffer createFieldBuffer(int size) {
    return new WebtFieldBuffer(defaultCharset, size);
  }

  /**
   * Goes through createFieldBuffer(), so the buffer gets the current default charset before the
   * key table is attached.
   */
  public WebtFieldBuffer createFieldBuffer(WebtFDLKeyTable table) {
    WebtFieldBuffer buffer = createFieldBuffer();
    buffer.setFieldTable(table);
    return buffer;
  }

  public void setAttribute(int attr, boolean value) {
    attribute.setAttribute(attr, value);
  }

  public void clearAttribute() {
    attribute.clearAttribute();
  }

  public boolean getAttribute(int attr) {
    return attribute.getAttribute(attr);
  }

  /**
   * Uses the stored service name and gives the connection attribute.duplicate() rather than the
   * shared field.
   */
  public WebtBuffer tpcall(WebtBuffer tx) throws WebtException {
    return tpcall(serviceName, tx, attribute.duplicate());
  }

  public WebtBuffer tpcall(String svcname, WebtBuffer tx) throws WebtException {
    return tpcall(svcname, tx, attribute.duplicate());
  }

  /**
   * The caller's attribute object is passed straight through; no duplicate is made here.
   */
  public WebtBuffer tpcall(WebtBuffer tx, WebtAttribute attr) throws WebtException {
    return tpcall(serviceName, tx, attr);
  }

  public WebtBuffer tpcall(String svcname, WebtBuffer tx, WebtAttribute attr) throws WebtException {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4002, attr));

    // Waits for the reply from the connection. A WebtException thrown there propagates, and the
    // closing debug line is not logged.
    WebtBufferImpl rxBuffer = connection.tpcall(tx, svcname, attr);

    // When the attribute has flag 256 set, a reply whose buffer type differs from the request's is
    // rejected with code 18 instead of being returned. For example, a string-buffer request
    // answered with a field buffer throws.
    if (attr.isSet(256) && tx.getBufferType() != rxBuffer.getBufferType())
      throw new WebtServiceException(18,
        MessageUtil.getText(connectionID, 4003, tx.getBufferTypeString()));

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4004));

    return rxBuffer;
  }

  public int tpacall(WebtBuffer tx) throws WebtException {
    return tpacall(serviceName, tx, attribute.duplicate());
  }

  public int tpacall(WebtBuffer tx, WebtMessageHandler handler) throws WebtException {
    return tpacall(serviceName, tx, attribute.duplicate(), handler);
  }

  public int tpacall(String svcname, WebtBuffer tx) throws WebtException {
    return tpacall(svcname, tx, attribute.duplicate());
  }

  public int tpacall(String svcname, WebtBuffer tx, WebtMessageHandler handler) throws WebtException {
    return tpacall(svcname, tx, attribute.duplicate(), handler);
  }

  public int tpacall(WebtBuffer tx, WebtAttribute attr) throws WebtException {
    if(tx instanceof WebtFieldBuffer) {
      logger.info("tpacall debug JOHNDOE > " + tx.toString());
    }
    return tpacall(serviceName, tx, attr);
  }

  public int tpacall(WebtBuffer tx, WebtAttribute attr, WebtMessageHandler handler) throws WebtException  {
    return tpacall(serviceName, tx, attr, handler);
  }

  public int tpacall(String svcname, WebtBuffer tx, WebtAttribute attr) throws WebtException {
    // With no message handler given, null is what reaches the connection.
    return tpacall(svcname, tx, attr, null);
  }

  /**
   * Terminal asynchronous call, reached by every other tpacall overload. It returns the
   * connection's descriptor, the value that tpgetrply and tpcancel take.
   */
  public int tpacall(String svcname, WebtBuffer tx, WebtAttribute attr, WebtMessageHandler handler) throws WebtException {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4005, attr));

    int cd = connection.tpacall(tx, svcname, attr, handler);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4006));

    return cd;
  }

  /**
   * Every GQ2 method calls connection.GQ2Request with a fixed operation code from 0 to 11. Data
   * goes only with set and enqueue, a handler only with create and set-watcher, and a real timeout
   * only with lock; all others pass -1.
   */
  public void gq2Create(String key, WebtGQ2Attribute attr, WebtGQ2Handler handler) throws WebtException {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4005, attr));

    // The buffer returned for operation 0 is discarded.
    connection.GQ2Request(0, key, null, attr, -1, handler);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4006));
  }

  public void gq2Destroy(String key, WebtGQ2Attribute attr) throws WebtException {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4005, attr));

    connection.GQ2Request(1, key, null, attr, -1, null);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4006));
  }

  public void gq2Set(String key, WebtBuffer data, WebtGQ2Attribute attr) throws WebtException {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4005, attr));

    connection.GQ2Request(2, key, data, attr, -1, null);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4006));
  }

  public WebtBuffer gq2Get(String key, WebtGQ2Attribute attr) throws WebtException {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4005, attr));

    WebtBuffer webtBuffer = connection.GQ2Request(3, key, null, attr, -1, null);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4006));

    return webtBuffer;
  }

  public int gq2IsExist(String key, WebtGQ2Attribute attr) throws WebtException {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4005, attr));

    WebtBuffer webtBuffer = connection.GQ2Request(4, key, null, attr, -1, null);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4006));

    // The result is read from the reply header's svciCd field, not from the buffer body.
    return webtBuffer.getHeader().getSvciCd();
  }

  public int gq2Count() throws WebtException {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4005, null));

    // Operation 5 sends a null key, data and attribute; the count is read from the header's etc
    // field.
    WebtBuffer webtBuffer = connection.GQ2Request(5, null, null, null, -1, null);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4006));

    return webtBuffer.getHeader().getEtc();
  }

  public void gq2Lock(String key, int timeout, WebtGQ2Attribute attr) throws WebtException {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4005, attr));

    // Only this GQ2 call forwards the caller's timeout.
    connection.GQ2Request(6, key, null, attr, timeout, null);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4006));
  }

  public void gq2Unlock(String key, WebtGQ2Attribute attr) throws WebtException {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4005, attr));

    connection.GQ2Request(7, key, null, attr, -1, null);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4006));
  }

  public void gq2SetWatcher(String key, WebtGQ2Attribute attr, WebtGQ2Handler handler) throws WebtException {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4005, attr));

    connection.GQ2Request(8, key, null, attr, -1, handler);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4006));
  }

  public void gq2Enqueue(String key, WebtBuffer data, WebtGQ2Attribute attr) throws WebtException {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4005, attr));

    connection.GQ2Request(9, key, data, attr, -1, null);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4006));
  }

  public WebtBuffer gq2Dequeue(String key, WebtGQ2Attribute attr) throws WebtException {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4005, attr));

    WebtBuffer webtBuffer = connection.GQ2Request(10, key, null, attr, -1, null);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4006));

    return webtBuffer;
  }

  public GQ2KeyList[] gq2GetChildren(String key, WebtGQ2Attribute attr) throws WebtException {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4005, attr));

    // The reply is cast to WebtGQ2Buffer, so a reply of any other buffer type throws
    // ClassCastException here.
    WebtGQ2Buffer webtGQBuffer = (WebtGQ2Buffer) connection.GQ2Request(11, key, null, attr, -1, null);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4006));

    return webtGQBuffer.getKeyList();
  }

  /**
   * The descriptor is logged as a string and handed to the connection for cancellation; nothing is
   * returned.
   */
  public void tpcancel(int cd) {
    if (logger.isLoggable(500)) logger.debug(MessageUtil.getText(connectionID, 4530, String.valueOf(cd)));

    connection.tpcancel(cd);

    if (logger.isLoggable(500)) logger.debug(MessageUtil.getText(connectionID, 4531));
  }

  public WebtBuffer tpgetrply(int cd) throws WebtException {
    return tpgetrply(cd, attribute.duplicate());
  }

  /**
   * Fetches the reply for a descriptor from tpacall or tpacallsvg, passing the caller's attribute
   * unchanged.
   */
  public WebtBuffer tpgetrply(int cd, WebtAttribute attr) throws WebtException {
    if (logger.isLoggable(500)) logger.debug(MessageUtil.getText(connectionID, 4007, attr));

    WebtBuffer buffer = connection.tpgetrply(cd, attr);

    if (logger.isLoggable(500)) logger.debug(MessageUtil.getText(connectionID, 4008));

    return buffer;
  }

  public void setDefaultCharset(String charset) {
    defaultCharset = charset;
  }

  public String getDefaultCharset() {
    return defaultCharset;
  }

  /**
   * Null is rejected with code 4, so this setter never stores null; an empty string is accepted.
   */
  public void setServiceName(String svcname) {
    if (svcname == null) throw new WebtServiceException(4, MessageUtil.getText(connectionID, 4001, svcname));
    serviceName = svcname;
  }

  public String getServiceName() {
    return serviceName;
  }

  public WebtConnection getConnection() {
    return connection;
  }

  /**
   * The name and connection are dropped and the charset is reset to the system default. The
   * attribute, connectionID and logger are left as they are, and any later call that reaches
   * connection throws NullPointerException.
   */
  public void clear() {
    serviceName = null;
    connection = null;
    defaultCharset = WebtSystem.getDefaultCharset();
  }

  public int[] tpgetsvglist(String svcName, WebtAttribute attribute) {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4542, svcName, attribute));

    int[] result = connection.tpgetsvglist(svcName, attribute);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4543));

    return result;
  }

  public int[] tpgetsvglist(String nodeName, String svcName, WebtAttribute attribute) {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4554, nodeName, svcName, attribute));

    int[] svgnolist = connection.tpgetsvglist(nodeName, svcName, attribute);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4543));

    return svgnolist;
  }

  /**
   * Passes the caller's attribute as it is, while the no-argument form below passes a duplicate.
   */
  public int[] tpgetsvglist(WebtAttribute attribute) {
    return tpgetsvglist(serviceName, attribute);
  }

  public int[] tpgetsvglist() {
    return tpgetsvglist(serviceName, attribute.duplicate());
  }

  public WebtBuffer tpcallsvg(int svgno, WebtBuffer txBuffer, WebtAttribute attribute) {
    return tpcallsvg(svgno, serviceName, txBuffer, attribute);
  }

  public WebtBuffer tpcallsvg(int svgno, WebtBuffer txBuffer) {
    return tpcallsvg(svgno, serviceName, txBuffer, attribute.duplicate());
  }

  public WebtBuffer tpcallsvg(int svgno, String svcName, WebtBuffer txBuffer) {
    return tpcallsvg(svgno, svcName, txBuffer, attribute.duplicate());
  }

  /**
   * Terminal form for calls routed by service-group number. The int-first overloads above supply
   * serviceName and a duplicated attribute when those are omitted.
   */
  public WebtBuffer tpcallsvg(int svgno, String svcName, WebtBuffer txBuffer, WebtAttribute attribute) {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4540, String.valueOf(svgno), svcName, attribute));

    WebtBuffer result = connection.tpcallsvg(svgno, svcName, txBuffer, attribute);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4541));

    return result;
  }

  /**
   * Same call routed by node name instead of group number, reached by the String-first overloads
   * below.
   */
  public WebtBuffer tpcallsvg(String nodeName, String svcName, WebtBuffer txBuffer, WebtAttribute attribute) {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4555, nodeName, svcName, attribute));

    WebtBuffer rxBuffer = connection.tpcallsvg(nodeName, svcName, txBuffer, attribute);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4541));

    return rxBuffer;
  }

  public WebtBuffer tpcallsvg(String nodeName, WebtBuffer txBuffer, WebtAttribute attribute) {
    return tpcallsvg(nodeName, serviceName, txBuffer, attribute);
  }

  public WebtBuffer tpcallsvg(String nodeName, WebtBuffer txBuffer) {
    return tpcallsvg(nodeName, serviceName, txBuffer, attribute.duplicate());
  }

  public WebtBuffer tpcallsvg(String nodeName, String svcName, WebtBuffer txBuffer) {
    return tpcallsvg(nodeName, svcName, txBuffer, attribute.duplicate());
  }

  public int tpacallsvg(int svgno, WebtBuffer txBuffer, WebtAttribute attribute) {
    return tpacallsvg(svgno, serviceName, txBuffer, attribute);
  }

  public int tpacallsvg(int svgno, WebtBuffer txBuffer) {
    return tpacallsvg(svgno, serviceName, txBuffer, attribute.duplicate());
  }

  public int tpacallsvg(int svgno, String svcName, WebtBuffer txBuffer) {
    return tpacallsvg(svgno, svcName, txBuffer, attribute.duplicate());
  }

  /**
   * Asynchronous counterpart of the group-number tpcallsvg; the int returned is the connection's
   * descriptor.
   */
  public int tpacallsvg(int svgno, String svcName, WebtBuffer txBuffer, WebtAttribute attribute) {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4538, String.valueOf(svgno), svcName, attribute));

    int result = connection.tpacallsvg(svgno, svcName, txBuffer, attribute);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4539));

    return result;
  }

  public int tpacallsvg(String nodeName, String svcName, WebtBuffer txBuffer) {
    return tpacallsvg(nodeName, svcName, txBuffer, attribute.duplicate());
  }

  public int tpacallsvg(String nodeName, WebtBuffer txBuffer) {
    return tpacallsvg(nodeName, serviceName, txBuffer, attribute.duplicate());
  }

  public int tpacallsvg(String nodeName, WebtBuffer txBuffer, WebtAttribute attribute) {
    return tpacallsvg(nodeName, serviceName, txBuffer, attribute);
  }

  /**
   * Its opening debug message carries the node name and attribute but not the service name.
   */
  public int tpacallsvg(String nodeName, String svcName, WebtBuffer txBuffer, WebtAttribute attribute) {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 5014, nodeName, attribute));

    int cd = connection.tpacallsvg(nodeName, svcName, txBuffer, attribute);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4539));

    return cd;
  }

  /**
   * Passes the caller's index array to the connection together with serviceName and svgno, and
   * returns the connection's int result unchanged.
   */
  public int tpgetsprlist(int svgno, int[] index, WebtAttribute attribute) {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4561, serviceName, new Integer(svgno)));

    int cd = connection.tpgetsprlist(serviceName, svgno, index, attribute);

    if (logger.isLoggable(500)) logger.debug(MessageUtil.getText(connectionID, 4562));

    return cd;
  }

  public int tpgetsprlist(String svcName, int svgno, int[] index, WebtAttribute attribute) {
    if (logger.isLoggable(500)) logger.debug(MessageUtil.getText(connectionID, 4561, svcName, new Integer(svgno)));

    int cd = connection.tpgetsprlist(svcName, svgno, index, attribute);

    if (logger.isLoggable(500)) logger.debug(MessageUtil.getText(connectionID, 4562));

    return cd;
  }

  public int tpspracall(int spri, WebtBuffer txBuffer, WebtAttribute attribute) {
    if (logger.isLoggable(500)) logger.debug(MessageUtil.getText(connectionID, 4557, serviceName, new Integer(spri)));

    // The connection receives a fresh attribute with only flag 1048576 set.
    WebtAttribute newAttribute = new WebtAttribute();
    newAttribute.add(1048576);

    // spri fills the slot where tpspracall2 passes startspri, and -1 fills the slot for its nth.
    int cd = connection.tpacall(txBuffer, serviceName, spri, -1, newAttribute);

    if (logger.isLoggable(500)) logger.debug(MessageUtil.getText(connectionID, 4558));
    return cd;
  }

  public int tpspracall(String svcName, int spri, WebtBuffer txBuffer, WebtAttribute attribute) {
    if (logger.isLoggable(500)) logger.debug(MessageUtil.getText(connectionID, 4557, svcName, new Integer(spri)));

    WebtAttribute newAttribute = new WebtAttribute();
    newAttribute.add(1048576);

    int cd = connection.tpacall(txBuffer, svcName, spri, -1, newAttribute);

    if (logger.isLoggable(500)) logger.debug(MessageUtil.getText(connectionID, 4558));
    return cd;
  }

  public int tpspracall2(int startspri, int nth, WebtBuffer txBuffer, WebtAttribute attribute) {
    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4557, serviceName, new Integer(startspri), new Integer(nth)));

    WebtAttribute newAttribute = new WebtAttribute();
    newAttribute.add(1048576);

    // startspri and nth go in the slots where tpspracall passes spri and -1.
    int cd = connection.tpacall(txBuffer, serviceName, startspri, nth, newAttribute);

    if (logger.isLoggable(500))
      logger.debug(MessageUtil.getText(connectionID, 4558));

    return cd;
  }

  public int tpspracall2(String svcName, int startspri, int nth, WebtBuffer txBuffer, WebtAttribute attribute) {
    if (logger.isLoggable(500)) {
      logger.debug(MessageUtil.getText(connectionID, 4557, svcName, new Integer(startspri), new Integer(nth)));
    }

    WebtAttribute newAttribute = new WebtAttribute();
    newAttribute.add(1048576);

    int cd = connection.tpacall(txBuffer, svcName, startspri, nth, newAttribute);

    if (logger.isLoggable(500)) {
      logger.debug(MessageUtil.getText(connectionID, 4558));
    }
    return cd;
  }
}
