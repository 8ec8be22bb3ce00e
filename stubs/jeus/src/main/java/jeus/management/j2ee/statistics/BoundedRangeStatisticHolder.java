/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.management.j2ee.statistics;

import javax.management.j2ee.statistics.BoundedRangeStatistic;

public class BoundedRangeStatisticHolder extends RangeStatisticHolder implements BoundedRangeStatistic {
  private final long upper, lower;

  public BoundedRangeStatisticHolder(String name, String unit, String description, long upper, long lower) {
    super(name, unit, description);
    this.upper = upper;
    this.lower = lower;
  }

  public long getUpperBound() { return upper; }
  public long getLowerBound() { return lower; }
}
