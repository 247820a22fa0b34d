// Stand-in for spark's public API (GenericStatistic), written for this project.
package me.lucko.spark.api.statistic.types;

import me.lucko.spark.api.statistic.StatisticWindow;

public interface GenericStatistic<T, W extends Enum<W> & StatisticWindow> {

    T poll(W window);
}
