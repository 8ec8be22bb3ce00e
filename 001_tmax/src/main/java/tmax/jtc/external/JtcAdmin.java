/*
 * Exposes read-only management data about the connector, plus one reconfigure operation, through
 * the JtcAdminMBean contract, and keeps no state of its own. Apart from changeConfiguration, every
 * method reads live values from the TuxedoManager singleton on each call. The log getters return
 * placeholder values when the manager's logger is not a WebtJournal. getJtcRemoteInfo builds one
 * JtcRemoteInfo snapshot per remote domain by running the private fill helpers and then copying
 * the counters.
 */
package tmax.jtc.external;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tmax.common.util.logging.Journal;
import tmax.jtc.DomainAddress;
import tmax.jtc.TuxedoClusteredDomainInfo;
import tmax.jtc.TuxedoManager;
import tmax.jtc.TuxedoRemoteDomain;
import tmax.webt.util.WebtJournal;
import tmax.webt.util.WebtProperties;

public class JtcAdmin implements JtcAdminMBean {
	public String getLocalDomainName() {
		return TuxedoManager
				.getManager().getLocalDomainName();
	}

	public String getLogDir() {
		Journal logger = TuxedoManager.getManager().getLogger();
		// A non-WebtJournal logger yields the literal text "null", not a Java null; the int
		// getters below return 0 in the same case.
		if (logger instanceof WebtJournal) {
			return ((WebtJournal) logger).getDir();
		} else
			return "null";
	}

	public String getLogFile() {
		Journal logger = TuxedoManager.getManager().getLogger();
		if (logger instanceof WebtJournal) {
			return ((WebtJournal) logger).getFileName();
		} else
			return "null";
	}

	public String getLogLevel() {
		Journal logger = TuxedoManager.getManager().getLogger();
		if (logger instanceof WebtJournal) {
			return ((WebtJournal) logger).getLogLevelString();
		} else
			return "null";
	}

	public int getLogBufferSize() {
		Journal logger = TuxedoManager.getManager().getLogger();
		if (logger instanceof WebtJournal) {
			return ((WebtJournal) logger).getLogBufSize();
		} else
			return 0;
	}

	public String getLogDateFormat() {
		Journal logger = TuxedoManager.getManager().getLogger();
		if (logger instanceof WebtJournal) {
			return ((WebtJournal) logger).getLogDateFormat();
		} else
			return "null";
	}

	public int getLogValidDays() {
		Journal logger = TuxedoManager.getManager().getLogger();
		if (logger instanceof WebtJournal) {
			return ((WebtJournal) logger).getLogValidDays();
		} else
			return 0;
	}

	/**
	 * Joins the keys of the manager's domain map with commas, in whatever order that map iterates:
	 * keys A and B give "A,B". An empty map gives "not defined" rather than an empty string.
	 */
	public String getRemoteDomainList() {
		Map domains = TuxedoManager.getManager().getDomains();
		Iterator iter = domains.keySet().iterator();
		String ret, temp;

		if (!iter.hasNext())
			return "not defined";
		ret = (String) iter.next();

		while (iter.hasNext()) {
			temp = ret + "," + (String) iter.next();
			ret = temp;
		}

		return ret;

	}

	/**
	 * Builds "c1:r1,r2|c2:r3", one "cluster:remotes" group per cluster, with j deciding whether a
	 * '|' separator is needed. A null table gives "", and a cluster with no remotes gives "c1:".
	 */
	public String getClusterInfoList() {
		Map clusters = TuxedoManager.getManager().getClusterTable();
		String ret = "";

		if (clusters == null)
			return ret;

		Iterator iter = clusters.keySet().iterator();
		String cluster;
		ArrayList list;
		int i, j;
		TuxedoClusteredDomainInfo clusterInfo;
		String temp = "";
		// The inner loop resets i for each cluster, so the outer initialiser of i has no effect;
		// only j carries from one cluster to the next.
		for (i = 0, j = 0; iter.hasNext(); j++) {
			temp = "";
			cluster = (String) iter.next();
			clusterInfo = (TuxedoClusteredDomainInfo) clusters.get(cluster);
			list = clusterInfo.getRemoteList();
			temp = "";
			for (i = 0; i < list.size(); i++) {
				if (i == 0)
					temp += list.get(0);
				else
					temp += "," + list.get(i);
			}
			if (j == 0)
				ret += cluster + ":" + temp;
			else
				ret += "|" + cluster + ":" + temp;
		}

		return ret;
	}

	/**
	 * A domain whose cast, fill or counter read throws is skipped after its stack trace is
	 * printed, so the list can be shorter than the domain map. Request and reply counts come from
	 * the handler's inner connection, while the commit, prepare and rollback counts come from the
	 * domain itself.
	 */
	public ArrayList getJtcRemoteInfo() {
		String name;
		ArrayList result = new ArrayList();
		TuxedoRemoteDomain domain;
		JtcRemoteInfo jtcinfo;

		Map domains = TuxedoManager.getManager().getDomains();
		Iterator iter = domains.keySet().iterator();

		while (iter.hasNext()) {
			name = (String) iter.next();
			try {
				domain = (TuxedoRemoteDomain) domains.get(name);
				jtcinfo = new JtcRemoteInfo();
				fillJtcRemoteBasicInfo(domain, jtcinfo);
				fillJtcRemoteAddressInfo(domain, jtcinfo);
				fillJtcRemoteSvcTableInfo(domain, jtcinfo);

				jtcinfo.setRequest(domain.getHandler().getInnerConnection()
						.getCallCount());
				jtcinfo.setReply(domain.getHandler().getInnerConnection()
						.getReplyCount());
				jtcinfo.setCommit(domain.getCommitCount());
				jtcinfo.setPrepare(domain.getPrepareCount());
				jtcinfo.setRollback(domain.getRollbackCount());
				fillJtcRemoteSvcStat(domain, jtcinfo);

				result.add(jtcinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	private void fillJtcRemoteSvcStat(TuxedoRemoteDomain domain,
			JtcRemoteInfo jtcinfo) {
		// The names array and the counts array are filled from the key and value views of the same
		// map and are read as pairs by index. The keys must be String and the values Integer, or
		// toArray throws ArrayStoreException.
		HashMap svcStat = domain.getHandler().getInnerConnection().getSvcStat();
		String[] callSvcList = (String[]) svcStat.keySet().toArray(new String[0]);
		Integer[] callSvcCountList = (Integer[]) svcStat.values().toArray(new Integer[0]);
		jtcinfo.setCallSvcList(callSvcList);
		jtcinfo.setCallSvcCount(callSvcCountList);
	}
	private void fillJtcRemoteSvcTableInfo(TuxedoRemoteDomain domain,
			JtcRemoteInfo jtcinfo) {
		// The table maps service name to owning domain name, and its values must be Strings. Only
		// services mapped to this domain's name are added, and addService drops repeats.
		Map svctable = TuxedoManager.getManager().getRemoteServiceTable();
		String svcname;
		Iterator iter2 = svctable.keySet().iterator();

		while (iter2.hasNext()) {
			svcname = (String) iter2.next();
			if (((String) svctable.get(svcname)).equals(domain.getDomainName()))
				jtcinfo.addService(svcname);
		}

	}
	private void fillJtcRemoteAddressInfo(TuxedoRemoteDomain domain,
			JtcRemoteInfo jtcinfo) {
		// The first mirror becomes the primary address, and each later one goes into backup slot
		// i-1, so the third mirror lands in slot 1. JtcRemoteInfo has three backup slots, so a
		// fifth mirror would throw and getJtcRemoteInfo would then skip the domain. An empty
		// mirror list leaves the primary fields at their defaults.
		List mirrors = domain.getMirros();
		Iterator listiter = mirrors.iterator();
		DomainAddress domaddr;
		int i = 0;

		while (listiter.hasNext()) {
			domaddr = (DomainAddress) listiter.next();
			if (i == 0) {
				jtcinfo.setIP(domaddr.getAddress());
				jtcinfo.setPort(domaddr.getPort());
				jtcinfo.setInterval(domaddr.getInterval());
			}
			else {
				jtcinfo.setBackupAddr(domaddr.getAddress(), i-1);
				jtcinfo.setBackupPort(domaddr.getPort(), i-1);
				jtcinfo.setBackupInterval(domaddr.getInterval(), i-1);
			}
			i++;
		}
	}

	private void fillJtcRemoteBasicInfo(TuxedoRemoteDomain domain,
			JtcRemoteInfo jtcinfo) {

		jtcinfo.setBufferSize(domain.getBufferSize());
		jtcinfo.setTimeout(domain.getTpTimeout());
		jtcinfo.setTxtimeout(domain.getTxTimeout());
		jtcinfo.setReadtimeout(domain.getReadTimeout());
		jtcinfo.setThreadMin(domain.getHandler().getInnerConnection().getThreadMin());
		jtcinfo.setThreadMax(domain.getHandler().getInnerConnection().getThreadMax());
		jtcinfo.setNotx(domain.isNotx());
		jtcinfo.setBackup(domain.getBackup());
		jtcinfo.setStatus(domain.getStatusString());
		jtcinfo.setDomainName(domain.getDomainName());
	}

	/**
	 * These three are manager-wide totals, separate from the per-domain counts copied into each
	 * JtcRemoteInfo.
	 */
	public int getPrepareCount() {
		return TuxedoManager.getManager().getPrepare();
	}

	public int getCommitCount() {
		return TuxedoManager.getManager().getCommit();
	}

	public int getRollbackCount() {
		return TuxedoManager.getManager().getRollback();
	}

	public int getCallCount(String svcname) {
		return TuxedoManager.getManager().getCallCount(svcname);
	}

	public HashMap getCallCountMap() {
		return TuxedoManager.getManager().getCallCountMap();
	}

	
	/**
	 * The target string is passed to WebtProperties.reconfigJTC unchanged.
	 */
	public void changeConfiguration(String target)
	{
		WebtProperties.reconfigJTC(target);
	}
	
}
