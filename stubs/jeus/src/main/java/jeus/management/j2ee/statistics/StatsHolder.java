/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.management.j2ee.statistics;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named set of live statistics of one managed object. */
public abstract class StatsHolder {
  private final Map<String, StatisticHolder> statistics = new LinkedHashMap<String, StatisticHolder>();

  public synchronized void setStatistic(StatisticHolder statistic) {
    statistics.put(statistic.getName(), statistic);
  }

  public synchronized StatisticHolder getStatistic(String name) {
    return statistics.get(name);
  }

  public abstract StatsImpl toValueObject();
}
