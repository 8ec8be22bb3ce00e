/*
 * Keeps session settings in a Hashtable keyed by trimmed attribute name, with typed setters and
 * typed getters that return the caller's default when the key is absent. Byte, short and int
 * values are all stored as Integer, so any of those three getters can read them back by a
 * narrowing cast. Every setter first passes the name through validate, which rejects the read-only
 * names. JoltSession reads APPADDRESS through getTmaxAddress and RECVTIMEOUT through getTPTimeout
 * when it opens a connection.
 */
package tmax.bea.jolt;

import java.util.Enumeration;
import java.util.Hashtable;

import tmax.webt.util.TmaxAddress;

public class JoltSessionAttributes
{
   /**
    * Authentication level
    */
   public static final int NOAUTH = 0;
   public static final int APPASSWORD = 1;
   public static final int USRPASSWORD = 2;

	/**
	 * Address of the Tmax server, in the form
	 * a two-character prefix followed by host:port (e.g. //host:port).
	 */
	public static final String APPADDRESS = "APPADDRESS";

	/**
	 * Idle connection timeout.
	 */
	public static final String IDLETIMEOUT = "IDLETIMEOUT";

	/**
	 * Timeout for send operations.
	 */
	public static final String SENDTIMEOUT = "SENDTIMEOUT";

	/**
	 * Application request timeout, also used as the TP timeout.
	 */
	public static final String RECVTIMEOUT = "RECVTIMEOUT";
	
	/**
	 * Jolt version in use (read-only).
	 */
	public static final String JOLTVERSION = "JOLTVERSION";
	
	/**
	 * Tux version in use (read-only).
	 */
	public static final String TUXVERSION = "TUXVERSION";

	/**
	 * Minimum required level of authentication
	 * (NOAUTH, APPASSWORD or USRPASSWORD; read-only).
	 */
	public static final String AUTHLEVEL = "AUTHLEVEL";

	/**
	 * Session timeout (read-only).
	 */
	public static final String SESSIONTIMEOUT = "SESSIONTIMEOUT";
	
	/**
	 * Connection mode (read-only).
	 */
	public static final String CONNECTIONMODE = "CONNECTIONMODE";

	/**
	 * Jolt client version (java jolt)
	 */
	public static final String VERSION = "Jolt Client 1.2";

    /**
     * Holds Integer, Float, Double, String or byte[] values, and the stored type decides which
     * getter can read an entry: a getter of another type fails its cast with ClassCastException.
     */
    private Hashtable attrs = new Hashtable();

    public JoltSessionAttributes() {

        // Both timeouts start set, and clear() puts the same two values back, so a reset never
        // leaves them missing.
        attrs.put(SENDTIMEOUT,  new Integer(10));
        attrs.put(RECVTIMEOUT,  new Integer(120));

    }

    public void clear() {
        attrs.clear();
        attrs.put(SENDTIMEOUT,  new Integer(10));
        attrs.put(RECVTIMEOUT,  new Integer(120));
    }

    public byte getByteDef(String attrname, byte defaultValue) {

        // Names are trimmed on every read and write, so " APPADDRESS " and "APPADDRESS" reach the
        // same entry.
        attrname = attrname.trim();

        Integer value = (Integer)attrs.get(attrname);
        if (value == null) {
            return defaultValue;
        }
        // The cast keeps only the low 8 bits, so an int stored as 300 comes back as 44.
        return (byte) value.intValue();
    }

    public short getShortDef(String attrname, short defaultValue) {
        attrname = attrname.trim();

        Integer value = (Integer)attrs.get(attrname);
        if (value == null) {
            return defaultValue;
        }
        // The cast keeps the low 16 bits, so 70000 comes back as 4464.
        return (short) value.intValue();
    }

    public int getIntDef(String attrname, int defaultValue) {
        attrname = attrname.trim();

        Integer value = (Integer)attrs.get(attrname);
        if (value == null) {
            return defaultValue;
        }
        return value.intValue();
    }

    public float getFloatDef(String attrname, float defaultValue) {
        attrname = attrname.trim();

        // Only entries written by setFloat are Float, so a value set with setInt fails this cast.
        Float value = (Float)attrs.get(attrname);
        if (value == null) {
            return defaultValue;
        }
        return value.floatValue();
    }

    public double getDoubleDef(String attrname, double defaultValue) {
        attrname = attrname.trim();

        Double value = (Double)attrs.get(attrname);
        if (value == null) {
            return defaultValue;
        }
        return value.doubleValue();
    }

    public String getStringDef(String attrname, String defaultValue) {
        attrname = attrname.trim();

        String value = (String)attrs.get(attrname);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    public byte[] getBytesDef(String attrname, byte[] defaultValue) {
        attrname = attrname.trim();

		byte[] value = (byte[]) attrs.get(attrname);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    public void setByte(String attrname, byte value) {
        attrname = attrname.trim();
		validate(attrname);
        // Widened to Integer so that getIntDef and getShortDef can read it as well.
        attrs.put(attrname, new Integer(value));
    }

    public void setShort(String attrname, short value) {
        attrname = attrname.trim();
		validate(attrname);
        attrs.put(attrname, new Integer(value));
    }

    public void setInt(String attrname, int value) {
        attrname = attrname.trim();
		validate(attrname);
        attrs.put(attrname, new Integer(value));
    }

    public void setFloat(String attrname, float value) {
        attrname = attrname.trim();
		validate(attrname);
        attrs.put(attrname, new Float(value));
    }

    public void setDouble(String attrname, double value) {
        attrname = attrname.trim();
		validate(attrname);
        attrs.put(attrname, new Double(value));
    }

    public void setString(String attrname, String value) {
        attrname = attrname.trim();
		validate(attrname);
        // Hashtable rejects a null value with NullPointerException, so a String attribute cannot
        // be cleared by setting null.
        attrs.put(attrname, value);
    }

    public void setBytes(String attrname, byte[] value, int len) {
        attrname = attrname.trim();
		validate(attrname);
		// When len differs from the array length, a new array of min(len, length) bytes is stored,
		// floored at 0. With a 5-byte array, len 3 keeps the first 3 bytes, len 8 keeps all 5, and
		// a negative len gives an empty array. When they match, the caller's own array is stored,
		// so later changes to it show through.
		if( value.length != len ){
			int copyLen = Math.max(0, Math.min(len, value.length));
			byte[] value2 = new byte[copyLen];
			System.arraycopy(value, 0, value2, 0, copyLen);
			value = value2;
		}
        attrs.put(attrname, value);
    }

    public Enumeration getKeys() {
        // Always includes SENDTIMEOUT and RECVTIMEOUT, since the constructor and clear() put both
        // in.
        return attrs.keys();
    }

    public int checkAuthenticationLevel() throws SessionException {
        return 0;
    }

	/**
	 * Throws IllegalAccessError, an Error rather than an Exception, for the five read-only names.
	 * The name is already trimmed here, so padded forms are caught too.
	 */
	private void validate(String attrname) throws IllegalAccessError{
		if( attrname.equals(JOLTVERSION) || attrname.equals(TUXVERSION) ||
			attrname.equals(AUTHLEVEL) || attrname.equals(SESSIONTIMEOUT) ||
			attrname.equals(CONNECTIONMODE)
		){
			throw new IllegalAccessError(attrname);
		}
	}

    public TmaxAddress getTmaxAddress() {
        String url = (String)attrs.get("APPADDRESS");
        if (url == null) {
            throw new SessionException("invalid address : " + url);
        }
		url = url.trim();
        // Uses the first colon, so all text after it must parse as the port.
        int pos = url.indexOf(":");
        if (pos < 0) {
            throw new SessionException("invalid address : " + url);
        }
        String addr;
        int port;
        // For "//host:9000" the colon is at index 6, the host is characters 2 to 5, "host", and
        // the port is 9000. A colon before index 2 makes substring throw, which ends in
        // SessionException.
        try{
            // skip the two-character prefix (e.g. "//") before the host
            addr = url.substring(2, pos);
        }catch(Exception e){
            throw new SessionException("invalid address : " + url, e);
        }
        try{
            port = Integer.parseInt(url.substring(pos+1));
        }catch(Exception e){
            throw new SessionException("invalid address : " + url, e);
        }

        return new TmaxAddress(addr, port);
    }

    public int getTPTimeout() {
        // Supplies the value JoltSession passes to WebtConnection.setTPtimeout.
        return getIntDef(RECVTIMEOUT, -1);
    }
}
