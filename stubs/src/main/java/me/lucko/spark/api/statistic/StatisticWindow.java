// Stand-in for spark's public API (StatisticWindow), written for this project.
package me.lucko.spark.api.statistic;

/** The time window a statistic is polled over; only the windows the plugin polls. */
public interface StatisticWindow {

    enum TicksPerSecond implements StatisticWindow {
        SECONDS_10
    }

    enum MillisPerTick implements StatisticWindow {
        SECONDS_10
    }
}
