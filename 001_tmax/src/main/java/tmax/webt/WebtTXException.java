package tmax.webt;

import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when error occurs in transaction branch.<br>
 * The TX error codes and their names are kept in {@link #WebtTXErrorMap}.
 */
public class WebtTXException extends WebtException {

	private int txErrorCode;

	/**
	 * A raw, mutable map shared by all instances. A code that is not listed here shows as "null"
	 * in the message.
	 */
	public static final Map WebtTXErrorMap = new HashMap();
	static {
		WebtTXErrorMap.put(new Integer(0), "TX_OK");
		WebtTXErrorMap.put(new Integer(-1), "TX_OUTSIDE");
		WebtTXErrorMap.put(new Integer(-2), "TX_ROLLBACK");
		WebtTXErrorMap.put(new Integer(-3), "TX_MIXED");
		WebtTXErrorMap.put(new Integer(-4), "TX_HAZARD");
		WebtTXErrorMap.put(new Integer(-5), "TX_PROTOCOL_ERROR");
		WebtTXErrorMap.put(new Integer(-6), "TX_ERROR");
		WebtTXErrorMap.put(new Integer(-7), "TX_FAIL");
		WebtTXErrorMap.put(new Integer(-8), "TX_EINVAL");
		WebtTXErrorMap.put(new Integer(-9), "TX_COMMITTED");
		// Each NO_BEGIN code is -100 plus the base code; for example -102 = -100 +
		// TX_ROLLBACK(-2). Nothing is listed for -101.
		WebtTXErrorMap.put(new Integer(-100), "TX_NO_BEGIN");
		WebtTXErrorMap.put(new Integer(-102), "TX_ROLLBACK_NO_BEGIN");
		WebtTXErrorMap.put(new Integer(-103), "TX_MIXED_NO_BEGIN");
		WebtTXErrorMap.put(new Integer(-104), "TX_HAZARD_NO_BEGIN");
		WebtTXErrorMap.put(new Integer(-109), "TX_COMMITTED_NO_BEGIN");
	}

	public WebtTXException(String msg, int txerr) {
		this(msg, null, txerr);
	}


	/**
	 * Builds the message from the given text, the TX error code and its name.
	 */
	public WebtTXException(String msg, Throwable t, int txerr) {
		// Error category 14. An unlisted code such as -50 yields "[txerrno(-50:null)] ".
		super(14, msg + "[txerrno(" + txerr + ":" + WebtTXErrorMap.get(new Integer(txerr)) + ")] ", t);
		txErrorCode = txerr;
	}

	/**
	 * Changes only the stored code. The message keeps the code given at construction.
	 */
	public void setTxErrorCode(int txErrorCode) {
		this.txErrorCode = txErrorCode;
	}

	/**
	 * Returns the TX error code.
	 */
	public int getTXErrorCode() {
		return txErrorCode;
	}

}
