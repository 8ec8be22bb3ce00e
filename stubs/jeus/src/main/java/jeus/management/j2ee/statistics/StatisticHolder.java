/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.management.j2ee.statistics;

import java.io.Serializable;

import javax.management.j2ee.statistics.Statistic;

/** Common part of the live statistics: name, unit, description and sample times. */
public abstract class StatisticHolder implements Statistic, Serializable {
  private final String name, unit, description;
  private final long startTime = System.currentTimeMillis();
  private long lastSampleTime = startTime;

  protected StatisticHolder(String name, String unit, String description) {
    this.name = name;
    this.unit = unit;
    this.description = description;
  }

  protected void sampled() {
    lastSampleTime = System.currentTimeMillis();
  }

  public String getName() { return name; }
  public String getUnit() { return unit; }
  public String getDescription() { return description; }
  public long getStartTime() { return startTime; }
  public long getLastSampleTime() { return lastSampleTime; }
}
