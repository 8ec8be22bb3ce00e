/*
 * Defines the management interface for shared WebT connection groups. It extends the base group
 * interface with connection settings, pool rate and idle time accessors, and a statistics view.
 * Failback and shrink actions come in two forms: one acting on the bean's own group and one taking
 * a resource name to act on another group.
 */
package jeus.management.j2ee.webt;

import java.util.List;

import jeus.management.j2ee.servlet.WebtConnectionGroupMoMBean;
import jeus.management.j2ee.statistics.StatisticHolder;

import tmax.webt.io.WebtConnectionPoolInfo;

public interface WebtSharedResourceMBean extends WebtConnectionGroupMoMBean {
	void setStatistic(StatisticHolder statistic);

	public WebtSharedResourceStats getstats();

	public String getexportName();

	public String getMainAddress();

	public String getBackupAddress();

	public String getUserName();

	public String getUserPassword();

	public String getDomainName();

	public String getDomainPassword();

	public int getTpTimeout();

	public int getTxTimeout();

	public int getTxBlockTimeout();

	public int getConnectTimeout();

	public int getEventFlag();

	public String getHandlerName();

	public boolean isSupportXA();

	public int getRate();

	public void setRate(int rate);

	public long getIdleTime();

	public void setIdleTime(long idleTime);

	public List webtConAddressPortInfo();

	public void webtFailback();

	public void webtShrink();

	public WebtConnectionPoolInfo getWebtConnectionPooInfo(String rsrcname);

	public void webtFailback(String rsrcName);

	public void webtShrink(String rsrcName);
}
