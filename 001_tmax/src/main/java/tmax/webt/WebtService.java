/*
 * Wraps one WebtRemoteService and two WebtFieldSets. The request set is built once in the
 * constructor, and each syncCall replaces both the reply and the error. The typed getters all go
 * through next(key), which reads from the current reply.
 */
package tmax.webt;

/**
 * One synchronous call on a field buffer: items are added by field key, syncCall sends them, and
 * each get reads the next occurrence of a key from the reply (null when there is none left).
 */
public class WebtService {

  private final WebtRemoteService service;
  private final WebtFieldSet request;
  /**
   * After syncCall exactly one of reply and error is non-null. Before the first call both are
   * null.
   */
  private WebtFieldSet reply;
  private WebtException error;

  public WebtService(String svcname, WebtConnection con) {
    service = new WebtRemoteService(svcname, con);
    // The request set is final and syncCall does not clear it here, so items added before an
    // earlier call stay in it.
    request = new WebtFieldSet(service.createFieldBuffer());
  }

  public void addItem(int key, long value) {
    request.add(key, value);
  }

  public void addItem(int key, double value) {
    request.add(key, value);
  }

  public void addItem(int key, byte[] value) {
    request.add(key, value);
  }

  public void addItem(int key, String value) {
    request.add(key, value);
  }

  /**
   * Returns 0 on success; -1 after an error, whose code getTPError gives.
   */
  public int syncCall() {
    try {
      // The reply buffer returned by tpcall is wrapped, and any error from an earlier call is
      // cleared.
      reply = new WebtFieldSet(service.tpcall(request.getFieldBuffer()));
      error = null;
      return 0;
    } catch (WebtException e) {
      // Dropping the reply makes every getter return null after a failure, instead of data from an
      // earlier reply.
      reply = null;
      error = e;
      return -1;
    }
  }

  public int getTPError() {
    // This returns 0 both before any call and after a successful one.
    return error == null ? 0 : error.getTPError();
  }

  public String getTPErrorMessage() {
    return error == null ? "" : error.getTPErrorMessage();
  }

  /**
   * Returns null when there is no reply, no field for the key, or an empty field. Otherwise it
   * returns what f.get() yields.
   */
  private WebtFieldElement next(int key) {
    WebtField f = (reply == null) ? null : reply.getFieldBuffer().getField(key);
    return (f == null || f.size() == 0) ? null : f.get();
  }

  public Short getShort(int key) {
    WebtFieldElement e = next(key);
    // A missing element gives null rather than 0, so the caller can tell an absent value from a
    // zero.
    return e == null ? null : Short.valueOf(e.shortValue());
  }

  public Integer getInteger(int key) {
    WebtFieldElement e = next(key);
    return e == null ? null : Integer.valueOf(e.intValue());
  }

  public Long getLong(int key) {
    WebtFieldElement e = next(key);
    return e == null ? null : Long.valueOf(e.longValue());
  }

  public Float getFloat(int key) {
    WebtFieldElement e = next(key);
    return e == null ? null : Float.valueOf(e.floatValue());
  }

  public Double getDouble(int key) {
    WebtFieldElement e = next(key);
    return e == null ? null : Double.valueOf(e.doubleValue());
  }

  public byte[] getBytes(int key) {
    WebtFieldElement e = next(key);
    return e == null ? null : e.bytesValue();
  }

  public String getString(int key) {
    WebtFieldElement e = next(key);
    return e == null ? null : e.stringValue();
  }
}
