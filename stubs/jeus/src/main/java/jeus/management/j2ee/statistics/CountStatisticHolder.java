/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.management.j2ee.statistics;

import javax.management.j2ee.statistics.CountStatistic;

public class CountStatisticHolder extends StatisticHolder implements CountStatistic {
  private long count;

  public CountStatisticHolder(String name, String unit, String description) {
    super(name, unit, description);
  }

  public synchronized void increase() {
    count++;
    sampled();
  }

  public synchronized long getCount() {
    return count;
  }
}
