/*
 * Management view of a WebT connection group that also lists its cluster.
 */
package jeus.management.j2ee.webt;

import java.util.List;

import jeus.management.j2ee.servlet.WebtConnectionGroupMoMBean;

public interface WebtClusteredResourceMBean extends WebtConnectionGroupMoMBean {
	public List getClusterList();
}
