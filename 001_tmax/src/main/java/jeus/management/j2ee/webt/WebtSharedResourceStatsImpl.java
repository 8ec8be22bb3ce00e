/*
 * Serves shared-resource pool statistics by looking each one up in the inherited StatsHolder under
 * a WebtPoolReference key and casting it to the J2EE statistic type the interface promises.
 */
package jeus.management.j2ee.webt;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.TimeStatistic;

import jeus.management.j2ee.statistics.StatsHolder;
import jeus.management.j2ee.statistics.StatsImpl;

import tmax.webt.external.WebtPoolReference;

public class WebtSharedResourceStatsImpl extends StatsHolder implements WebtSharedResourceStats {
   public WebtSharedResourceStatsImpl() {
   }

   /**
    * Each getter casts what getStatistic returns; a statistic stored under the key with a
    * different type throws ClassCastException, while a null result passes through the cast
    * unchanged.
    */
   public CountStatistic getCreateCount() {
      return (CountStatistic)this.getStatistic(WebtPoolReference.CREATE_COUNT);
   }

   public CountStatistic getCloseCount() {
      return (CountStatistic)this.getStatistic(WebtPoolReference.CLOSE_COUNT);
   }

   /**
    * Pool size maps to the total-connections key and free pool size to the idle-connections key.
    */
   public BoundedRangeStatistic getPoolSize() {
      return (BoundedRangeStatistic)this.getStatistic(WebtPoolReference.TOTAL_CONNECTIONS);
   }

   public BoundedRangeStatistic getFreePoolSize() {
      return (BoundedRangeStatistic)this.getStatistic(WebtPoolReference.IDLE_CONNECTIONS);
   }

   public RangeStatistic getWaitingThreadCount() {
      return (RangeStatistic)this.getStatistic(WebtPoolReference.WAITING_THREADS);
   }

   public TimeStatistic getWaitingTime() {
      return (TimeStatistic)this.getStatistic(WebtPoolReference.WAITING_TIME);
   }

   public TimeStatistic getUsingTime() {
      return (TimeStatistic)this.getStatistic(WebtPoolReference.USING_TIME);
   }

   public StatsImpl toValueObject() {
      return null;
   }
}
