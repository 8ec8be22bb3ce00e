/*
 * Exposes WEB/T connection group settings and live status as a JMX management bean. Five settings
 * are plain fields that WebtDataSourceFactory fills in before it registers the bean; their getters
 * and setters do nothing else. The report and control methods read the group map of
 * WebtConnectionPool on every call. They pick groups by comparing getType() with "clustered" or
 * "shared", then either copy each group's state into ClusteredGroupInfo, SharedGroupInfo,
 * ConnectionInfo and LogInfo objects or ask the groups to check their connections. Apart from the
 * log field, nothing is kept between calls.
 */
package tmax.webt.external;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtConnectionGroup;
import tmax.webt.WebtConnectionPool;
import tmax.webt.io.AbstractSharedConnectionGroup;
import tmax.webt.io.ClusteredWebtConnectionGroup;
import tmax.webt.io.WebtInnerConnection;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.WebtJournal;

public class WebtAdmin implements WebtAdminMBean {

    private boolean failBack;
    private boolean checkAlive;
    private int interval;
    private String fdlfile;
    private boolean autoclose;
    /**
     * Written only by getLogInfo, which replaces it on each call; nothing else here reads it.
     */
    private LogInfo log;

    public boolean getFailBack() {
        return failBack;
    }

    public boolean getCheckAlive() {
        return checkAlive;
    }

    public int getInterval() {
        return interval;
    }

    public void setFailBack(boolean faildback) {
        failBack = faildback;
    }

    public void setCheckAlive(boolean checkalive) {
        checkAlive = checkalive;
    }

    public void setInterval(int i) {
        interval = i;
    }

    public String getFdlFile() {
        return fdlfile;
    }

    public boolean getAutoClose() {
        return autoclose;
    }

    public void setFdlFile(String file) {
        fdlfile = file;
    }

    public void setAutoClose(boolean autoclose) {
        this.autoclose = autoclose;
    }

    /**
     * Builds a fresh LogInfo from the default logger on every call. The cast throws
     * ClassCastException if that logger is not a WebtJournal.
     */
    public LogInfo getLogInfo() {
        WebtJournal logger = (WebtJournal) WebtLogger.getDefaultLogger();
        log = new LogInfo(logger);
        return log;
    }

    /**
     * Returns one ClusteredGroupInfo per group whose type is exactly "clustered", or an empty list
     * when there are none.
     */
    public ArrayList getClusteredGroupInfo() {
        ArrayList result = new ArrayList();
        Iterator it = WebtConnectionPool.getGroupList().values().iterator();
        while (it.hasNext()) {
            WebtConnectionGroup group = (WebtConnectionGroup) it.next();
            if (!group.getType().equals("clustered")) {
                continue;
            }
            ClusteredGroupInfo cluster = new ClusteredGroupInfo();
            cluster.setName(group.getName());
            // The member list is cast to ArrayList, so the group must hand back that list class.
            cluster.setMemberGroup((ArrayList) ((ClusteredWebtConnectionGroup) group)
                    .getClusterList());
            result.add(cluster);
        }
        return result;
    }

    /**
     * Builds one SharedGroupInfo snapshot per group whose type is "shared". Most values come from
     * the group's data source; sizing, idle and waiting figures come from the group itself.
     */
    public ArrayList getSharedGroupInfo() {
        ArrayList result = new ArrayList();
        Iterator it = WebtConnectionPool.getGroupList().values().iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            WebtConnectionGroup group = (WebtConnectionGroup) obj;
            if (!group.getType().equals("shared")) {
                continue;
            }
            // A group of type "shared" is taken to be an AbstractSharedConnectionGroup; any other
            // class fails this cast.
            AbstractSharedConnectionGroup group2 = (AbstractSharedConnectionGroup) obj;
            SharedGroupInfo shared = new SharedGroupInfo();
            shared.setName(group2.getName());
            shared.setConnectTimeout(group2.getDataSource().getConnectTimeout());
            shared.setMainAddress(group2.getDataSource().getMainAddress());
            shared.setBackupAddress(group2.getDataSource().getBackupAddress());
            shared.setEncryption(group2.getDataSource().getEncryption());
            shared.setUserName(group2.getDataSource().getUserName());
            shared.setUserPassword(group2.getDataSource().getUserPassword());
            shared.setDomainName(group2.getDataSource().getDomainName());
            shared.setDomainPassword(group2.getDataSource().getDomainPassword());
            shared.setMin(group2.getMin());
            shared.setMax(group2.getMax());
            // The group's rate is reported as step, and its idle time as period.
            shared.setStep(group2.getRate());
            shared.setPeriod(group2.getIdleTime());
            shared.setProvision(group2.getProvision());
            shared.setCheck(group2.getDataSource().getCheck());
            // Two classes share the simple name SharedConnectionGroup. The one in tmax.webt.io is
            // tested first, and any other group is read as the one in this package.
            if (group2 instanceof tmax.webt.io.SharedConnectionGroup) {
                shared
                        .setAutoClose(((tmax.webt.io.SharedConnectionGroup) group2)
                                .getAutoClose());
            } else {
                shared.setAutoClose(((SharedConnectionGroup) group2).getAutoClose());
            }
            shared.setSupportXA(group2.getDataSource().isSupportXA());
            shared.setTpTimeout(group2.getDataSource().getTpTimeout());
            shared.setTxTimeout(group2.getDataSource().getTxTimeout());
            shared.setTxBlockTimeout(group2.getDataSource().getTxBlockTimeout());
            shared.setEnableEvent(group2.getDataSource().getEnableEvent());
            shared.setEventFlag(group2.getDataSource().getEventFlag());
            shared.setEventHandler(group2.getDataSource().getHandlerName());
            shared.setHeaderType(group2.getDataSource().getHeaderType());
            shared.setGroupSize(group2.size());
            shared.setWaiting(group2.waiting());

            LogInfo log;
            Journal journal;
            // Log info comes from the group's own non-delegated journal when that is a
            // WebtJournal. Otherwise it comes from the default logger, and if that is not a
            // WebtJournal either, an empty LogInfo is used.
            journal = WebtLogger.getLoggerNotDelegated(group2.getName());
            if (journal != null && journal instanceof WebtJournal) {
                log = new LogInfo((WebtJournal) journal);
            } else {
                journal = WebtLogger.getLogger((String) null);
                if (!(journal instanceof WebtJournal)) {
                    log = new LogInfo();
                } else {
                    log = new LogInfo((WebtJournal) journal);
                }
            }
            shared.setLogInfo(log);

            // One ConnectionInfo is made per connection in the group's managed pool, named by the
            // string form of its connection ID.
            ArrayList connstats = new ArrayList();
            Iterator it2 = group2.getManagedConnectionPool().getConnections()
                    .values().iterator();
            while (it2.hasNext()) {
                WebtInnerConnection con = (WebtInnerConnection) it2.next();
                ConnectionInfo coninfo = new ConnectionInfo();
                coninfo.setName(con.getConnectionID().toString());
                coninfo.setAddress(con.getCurrentAddress());
                coninfo.setPort(con.getCurrentPort());
                coninfo.setRequest(con.getRequest());
                coninfo.setReply(con.getReply());
                coninfo.setPrepare(con.getPrepare());
                coninfo.setCommit(con.getCommit());
                coninfo.setRollback(con.getRollback());
                coninfo.setInPool(con.isInPool());
                coninfo.setMtime(con.getMtime());
                coninfo.setTid(con.getTid());
                coninfo.setSvcname(con.getSvcname());
                coninfo.setMsgtype(con.getMsgtype());
                connstats.add(coninfo);
            }
            shared.setConnectionStat(connstats);
            result.add(shared);
        }
        return result;
    }

    /**
     * Returns null both for an unknown group name and for a group that is not "shared"; otherwise
     * it hands back the group's own address and port list.
     */
    public List getConAddressPortInfo(String groupName) {
        WebtConnectionGroup group = (WebtConnectionGroup) WebtConnectionPool
                .getGroupList().get(groupName);
        if (group == null) {
            return null;
        }
        if (!group.getType().equals("shared")) {
            return null;
        }
        AbstractSharedConnectionGroup group2 = (AbstractSharedConnectionGroup) group;
        return group2.webtConAddressPortInfo();
    }

    /**
     * Runs an alive check with failback on the named group, or on every shared group when
     * groupName is null.
     */
    public void webtFailback(String groupName) {
        checkConnections(groupName, true, true);
    }

    /**
     * When groupName is null, every "shared" group is checked; a named group is checked whatever
     * its type. For each AbstractSharedConnectionGroup, forced check is set on its managed pool
     * before the group's checkConnections runs.
     */
    private void checkConnections(String groupName, boolean checkAlive,
            boolean failback) {
        if (groupName == null) {
            Iterator it = WebtConnectionPool.getGroupList().values().iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                WebtConnectionGroup group = (WebtConnectionGroup) obj;
                if (!group.getType().equals("shared")) {
                    continue;
                }
                if (group instanceof AbstractSharedConnectionGroup) {
                    ((AbstractSharedConnectionGroup) group)
                            .getManagedConnectionPool().setForcedCheck(true);
                }
                group.checkConnections(checkAlive, failback);
            }
        } else {
            WebtConnectionGroup group = (WebtConnectionGroup) WebtConnectionPool
                    .getGroupList().get(groupName);
            if (group instanceof AbstractSharedConnectionGroup) {
                ((AbstractSharedConnectionGroup) group).getManagedConnectionPool()
                        .setForcedCheck(true);
            }
            group.checkConnections(checkAlive, failback);
        }
    }

    /**
     * Same as webtFailback but with failback off: an alive check only.
     */
    public void webtShrink(String groupName) {
        checkConnections(groupName, true, false);
    }

    /**
     * A null name gives one entry per shared group, which may be an empty list. A named group
     * gives a one-entry list, or null if the group is missing or not "shared".
     */
    public List getConPoolInfo(String groupName) {
        List result = new ArrayList();
        if (groupName == null) {
            Iterator it = WebtConnectionPool.getGroupList().values().iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                WebtConnectionGroup group = (WebtConnectionGroup) obj;
                if (!group.getType().equals("shared")) {
                    continue;
                }
                result.add(group.getConnectionPoolInfo());
            }
        } else {
            WebtConnectionGroup group = (WebtConnectionGroup) WebtConnectionPool
                    .getGroupList().get(groupName);
            if (group == null || !group.getType().equals("shared")) {
                return null;
            }
            result.add(group.getConnectionPoolInfo());
        }
        return result;
    }

}
