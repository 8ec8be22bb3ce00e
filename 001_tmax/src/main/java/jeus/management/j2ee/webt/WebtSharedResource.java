/*
 * Presents a shared WebT connection group to JMX management. Connection settings are read from the
 * group's XA data source, pool rate, idle time and connection checks go to the group itself, and
 * statistics come from a stats object filled by setStatistic. The overloads taking a pool name
 * ignore this bean's group and look one up by name in WebtConnectionPool, so one bean can act on
 * any registered group.
 */
package jeus.management.j2ee.webt;

import java.util.List;

import javax.management.MBeanServer;

import jeus.management.j2ee.servlet.WebtConnectionGroupMo;
import jeus.management.j2ee.statistics.StatisticHolder;

import tmax.webt.WebtConnectionPool;
import tmax.webt.io.AbstractSharedConnectionGroup;
import tmax.webt.io.WebtConnectionPoolInfo;
import tmax.webt.jeus.WebtXADataSource;

public class WebtSharedResource extends WebtConnectionGroupMo implements WebtSharedResourceMBean {
    private final AbstractSharedConnectionGroup target;
    private final WebtXADataSource datasource;
    private final WebtSharedResourceStatsImpl stats;

    public WebtSharedResource(AbstractSharedConnectionGroup target, MBeanServer mbeanServer) {
        super(target, mbeanServer);
        this.target = target;
        // The data source is fetched once here, so the address, credential, timeout and flag
        // getters all read the object the group returned at construction.
        datasource = target.getDataSource();
        // Stats start with no holder; getstats returns this same object, whose values depend on
        // the holder later passed to setStatistic.
        stats = new WebtSharedResourceStatsImpl();
    }

    public void setStatistic(StatisticHolder statistic) {
        stats.setStatistic(statistic);
    }

    public WebtSharedResourceStats getstats() {
        return stats;
    }

    public String getMainAddress() {
        return datasource.getMainAddress();
    }

    public String getBackupAddress() {
        return datasource.getBackupAddress();
    }

    public String getUserName() {
        return datasource.getUserName();
    }

    public String getUserPassword() {
        return datasource.getUserPassword();
    }

    public String getDomainName() {
        return datasource.getDomainName();
    }

    public String getDomainPassword() {
        return datasource.getDomainPassword();
    }

    public int getTpTimeout() {
        return datasource.getTpTimeout();
    }

    public int getTxTimeout() {
        return datasource.getTxTimeout();
    }

    public int getTxBlockTimeout() {
        return datasource.getTxBlockTimeout();
    }

    public int getConnectTimeout() {
        return datasource.getConnectTimeout();
    }

    public int getEventFlag() {
        return datasource.getEventFlag();
    }

    public String getHandlerName() {
        return datasource.getHandlerName();
    }

    public boolean isSupportXA() {
        return datasource.isSupportXA();
    }

    public int getRate() {
        return target.getRate();
    }

    public void setRate(int rate) {
        target.setRate(rate);
    }

    public long getIdleTime() {
        return target.getIdleTime();
    }

    public void setIdleTime(long idleTime) {
        target.setIdleTime(idleTime);
    }

    public List webtConAddressPortInfo() {
        return target.webtConAddressPortInfo();
    }

    public WebtConnectionPoolInfo getWebtConnectionPooInfo() {
        return target.getConnectionPoolInfo();
    }

    /**
     * webtFailback passes true and webtShrink passes false to the same checkConnections call on
     * this bean's group.
     */
    public void webtFailback() {
        target.checkConnections(true);
    }

    public void webtShrink() {
        target.checkConnections(false);
    }

    @Override
    public String getexportName() {
        return target.getName();
    }

    @Override
    public WebtConnectionPoolInfo getWebtConnectionPooInfo(String cpname) {
        // Reads pool info through the static WebtConnectionPool lookup, not through this bean's
        // own group.
        WebtConnectionPoolInfo info = WebtConnectionPool.getWebtConnectionPooInfo(cpname);
        return info;
    }

    @Override
    public void webtFailback(String cpname) {
        WebtConnectionPool.getGroup(cpname).checkConnections(true);
    }

    @Override
    public void webtShrink(String cpname) {
        WebtConnectionPool.getGroup(cpname).checkConnections(false);
    }


    public List webtConAddressPortInfo(String cpname) {
        // The cast requires the named group to be shared; a group of any other type makes this
        // throw ClassCastException.
        return ((AbstractSharedConnectionGroup) WebtConnectionPool.getGroup(cpname)).webtConAddressPortInfo();
    }
}
