/*
 * Three connection counters of a Webt connection group, total, free and in use, each exposed as a
 * count statistic.
 */
package jeus.management.j2ee.servlet;

import jeus.management.j2ee.statistics.CountStatisticHolder;

public interface WebtConnectionGroupStats {
	
	public CountStatisticHolder getTotalConnectionCount();
	public CountStatisticHolder getFreeConnectionCount();
	public CountStatisticHolder getUsedConnectionCount();

}
