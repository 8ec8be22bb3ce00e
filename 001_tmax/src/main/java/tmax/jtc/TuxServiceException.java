package tmax.jtc;

import tmax.jtc.io.TuxBuffer;
import tmax.webt.WebtException;

/**
 * Error reply of a remote domain service, with the TP error code, the reply buffer (if any) and
 * the user return code.
 */
public class TuxServiceException extends WebtException {
	private TuxBuffer rcvBuffer;
	private int urcode;

	public TuxServiceException(int tperrno, String msg) {
		super(tperrno, msg);
	}

	public TuxServiceException(int tperrno, String msg, TuxBuffer rcvBuffer) {
		super(tperrno, msg);
		this.rcvBuffer = rcvBuffer;
	}

	public TuxBuffer getReceiveBuffer() {
		return rcvBuffer;
	}

	public void setUrcode(int urcode) {
		this.urcode = urcode;
	}

	public int getUrcode() {
		return urcode;
	}
}
