/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.management.j2ee.statistics;

import javax.management.j2ee.statistics.RangeStatistic;

public class RangeStatisticHolder extends StatisticHolder implements RangeStatistic {
  private long current, high, low;

  public RangeStatisticHolder(String name, String unit, String description) {
    super(name, unit, description);
  }

  public synchronized void set(long value) {
    current = value;
    high = Math.max(high, value);
    // Starting at 0, low ignores positive values, unlike JSR 77's lowest value held.
    low = Math.min(low, value);
    sampled();
  }

  public synchronized void increase() {
    set(current + 1);
  }

  public synchronized void decrease() {
    set(current - 1);
  }

  public synchronized long getCurrent() { return current; }
  public synchronized long getHighWaterMark() { return high; }
  public synchronized long getLowWaterMark() { return low; }
}
