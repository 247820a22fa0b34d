// Stand-in for spark's public API (Spark), written for this project.
package me.lucko.spark.api;

import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.misc.DoubleAverageInfo;
import me.lucko.spark.api.statistic.types.DoubleStatistic;
import me.lucko.spark.api.statistic.types.GenericStatistic;

public interface Spark {

    /** @return the TPS statistic, or null where the platform has none */
    DoubleStatistic<StatisticWindow.TicksPerSecond> tps();

    /** @return the milliseconds-per-tick statistic, or null where the platform has none */
    GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt();
}
