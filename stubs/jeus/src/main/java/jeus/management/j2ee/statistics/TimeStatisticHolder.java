/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.management.j2ee.statistics;

import javax.management.j2ee.statistics.TimeStatistic;

public class TimeStatisticHolder extends StatisticHolder implements TimeStatistic {
  private long count, min, max, total;

  public TimeStatisticHolder(String name, String unit, String description) {
    super(name, unit, description);
  }

  public synchronized void addData(long time) {
    min = count == 0 ? time : Math.min(min, time);
    max = Math.max(max, time);
    total += time;
    count++;
    sampled();
  }

  public synchronized long getCount() { return count; }
  public synchronized long getMinTime() { return min; }
  public synchronized long getMaxTime() { return max; }
  public synchronized long getTotalTime() { return total; }
}
