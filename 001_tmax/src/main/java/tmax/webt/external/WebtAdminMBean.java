/*
 * Declares the management interface that the JMX server exposes for WebtAdmin: five settable
 * settings, reports on clustered and shared groups, and failback, shrink and pool-info operations
 * keyed by group name.
 */
package tmax.webt.external;

import java.util.ArrayList;
import java.util.List;

public interface WebtAdminMBean {

    /**
     * Passed as the type by WebtDataSourceFactory and placed after "jeusType=" in the registered
     * object name.
     */
    static final String TYPE = "WebtConnAdmin";

    public abstract boolean getFailBack();

    public abstract boolean getCheckAlive();

    public abstract int getInterval();

    public abstract void setFailBack(boolean faildback);

    public abstract void setCheckAlive(boolean checkalive);

    public abstract void setInterval(int i);

    public abstract String getFdlFile();

    public abstract boolean getAutoClose();

    public abstract void setFdlFile(String file);

    public abstract void setAutoClose(boolean autoclose);

    public abstract LogInfo getLogInfo();

    public abstract ArrayList getClusteredGroupInfo();

    public abstract ArrayList getSharedGroupInfo();

    public abstract List getConAddressPortInfo(String groupName);

    public abstract void webtFailback(String groupName);

    public abstract void webtShrink(String groupName);

    public abstract List getConPoolInfo(String groupName);
}
