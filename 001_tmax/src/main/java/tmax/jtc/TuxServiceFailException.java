package tmax.jtc;

import tmax.jtc.io.TuxBuffer;

/**
 * The remote service ran and failed (TPESVCFAIL, 11); the reply buffer holds its answer.
 */
public class TuxServiceFailException extends TuxServiceException {
	public TuxServiceFailException(String msg, TuxBuffer rcvBuffer) {
		super(11, msg, rcvBuffer);
	}
}
