/*
 * Management contract implemented by JtcAdmin. It covers log settings, local and remote domain
 * names, cluster layout, per-domain snapshots, transaction and per-service call counters, and a
 * single operation that triggers reconfiguration.
 */
package tmax.jtc.external;

import java.util.ArrayList;
import java.util.HashMap;

public interface JtcAdminMBean {
	public final static String JTC_TYPE = "JTCConnectionGroup";
	public String getLogDir();

	public String getLogFile();

	public String getLogLevel();

	public int getLogBufferSize();

	public String getLogDateFormat();

	public int getLogValidDays();

	public String getLocalDomainName();

	public String getRemoteDomainList();

	public String getClusterInfoList();

	public ArrayList getJtcRemoteInfo();

	public int getPrepareCount();

	public int getCommitCount();

	public int getRollbackCount();

	public HashMap getCallCountMap();

	public int getCallCount(String svcname);
	
	public void changeConfiguration(String target);
	
}
