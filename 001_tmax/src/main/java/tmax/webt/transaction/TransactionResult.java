package tmax.webt.transaction;

/**
 * The TX result codes that callers compare with (all names in WebtTXException.WebtTXErrorMap).
 */
public interface TransactionResult {
	public static final int TX_OK = 0;
	public static final int TX_ROLLBACK = -2;
}
