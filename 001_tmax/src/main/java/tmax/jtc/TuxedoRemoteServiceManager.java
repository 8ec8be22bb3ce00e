/*
 * Runs a tpcall by service name. A service whose mapped domain name the manager does not know is
 * called locally; otherwise it goes through a connection cached per domain name, with retries on
 * TP error 6. The buffer factories fill in the platform default charset.
 */
package tmax.jtc;

import java.util.Hashtable;
import java.util.Map;

import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxCarrayBuffer;
import tmax.jtc.io.TuxFieldBuffer;
import tmax.jtc.io.TuxStringBuffer;
import tmax.jtc.util.TuxFieldTable;
import tmax.webt.WebtException;
import tmax.webt.WebtSystem;

public class TuxedoRemoteServiceManager {
	/**
	 * One cached connection per domain name; an entry is dropped after TP error 6 so the next
	 * round builds a new connection.
	 */
	private Map cluconn = new Hashtable();

	private String defaultCharset = WebtSystem.getDefaultCharset();

	public TuxedoRemoteServiceManager() {

	}

	public TuxBuffer tpcall(String svcname, TuxBuffer input) {
		String dmname = TuxedoManager.getManager().getServiceDomain(svcname);

		TuxBuffer rcvBuffer = null;
		if (!TuxedoManager.getManager().hasDomainName(dmname)) {
			// local에서 호출
			TuxService svc = new TuxService(svcname);
			return svc.tpcall(svcname, input);
		} else {
			// remote에서 호출
			TuxedoClusteredDomainInfo cinfo = (TuxedoClusteredDomainInfo) TuxedoManager
					.getManager().getClusterTable().get(dmname);
			int size = cinfo.getRemoteList().size();

			int count = 0;
			// Makes up to size attempts, where size is the cluster's remote count: with 3 remotes
			// the third error 6 is rethrown, and any other error is rethrown at once.
			while (true) {
				TuxConnection conn;
				if (cluconn.containsKey(dmname))
					conn = (TuxConnection) cluconn.get(dmname);
				else {
					conn = new TuxConnection(dmname,svcname);
					cluconn.put(dmname, conn);
				}

				TuxService svc = new TuxService(svcname, conn);
				try {
					rcvBuffer = svc.tpcall(svcname, input);
					break;
				} catch (WebtException we) {
					// TPENOENT인 경우에만 다른 도메인으로 재시도한다
					if (we.getTPError() != 6)
						throw we;

					// Records the failure time on the domain that answered, so that domain's
					// getAvailable can report the service unavailable during its window.
					conn.getDomain().setLastNoentTime(svcname);
					cluconn.remove(dmname);

					if (++count >= size)
						throw we;
				}
			}
		}
		return rcvBuffer;
	}

	public TuxBuffer createStringBuffer() {
		return new TuxStringBuffer(defaultCharset);
	}

	public TuxBuffer createStringBuffer(int size) {
		return new TuxStringBuffer(defaultCharset);
	}

	public TuxBuffer createCarrayBuffer() {
		return new TuxCarrayBuffer(defaultCharset);
	}

	public TuxBuffer createCarrayBuffer(int size) {
		return new TuxCarrayBuffer(defaultCharset);
	}

	public TuxBuffer createFieldBuffer(TuxFieldTable table) {
		return new TuxFieldBuffer(table);
	}

	public TuxBuffer createFieldBuffer(boolean isFML32, TuxFieldTable table) {
		return new TuxFieldBuffer(table, defaultCharset);
	}

	public TuxBuffer createFieldBuffer(boolean isFML32, int size,
			TuxFieldTable table) {
		return new TuxFieldBuffer(table, defaultCharset);
	}
}
