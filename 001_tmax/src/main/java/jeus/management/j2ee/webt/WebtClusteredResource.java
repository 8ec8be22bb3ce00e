/*
 * Exposes a clustered WebT connection group as a managed bean, reusing the inherited group
 * operations and adding the group's cluster list.
 */
package jeus.management.j2ee.webt;

import java.util.List;

import javax.management.MBeanServer;

import jeus.management.j2ee.servlet.WebtConnectionGroupMo;

import tmax.webt.io.ClusteredWebtConnectionGroup;

public class WebtClusteredResource extends WebtConnectionGroupMo implements WebtClusteredResourceMBean {
    private final ClusteredWebtConnectionGroup target;

    public WebtClusteredResource(ClusteredWebtConnectionGroup target, MBeanServer mbeanServer) {
        super(target, mbeanServer);
        // Kept as the clustered subtype so getClusterList can call it without a cast.
        this.target = target;
    }

    public List getClusterList() {
        return target.getClusterList();
    }
}
