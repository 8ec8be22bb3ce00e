/*
 * Lists the pool statistics a shared WebT resource reports, using the standard J2EE management
 * statistic types for counts, bounded sizes, ranges and timings.
 */
package jeus.management.j2ee.webt;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.TimeStatistic;

public interface WebtSharedResourceStats {
    public CountStatistic getCreateCount();
    public CountStatistic getCloseCount();
    public BoundedRangeStatistic getPoolSize();
    public BoundedRangeStatistic getFreePoolSize();
    public RangeStatistic getWaitingThreadCount();
    public TimeStatistic getWaitingTime();
    public TimeStatistic getUsingTime();
}
