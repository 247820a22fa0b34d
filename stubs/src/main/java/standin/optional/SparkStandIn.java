// Stand-in for the spark plugin, written for this project.
package standin.optional;

import me.lucko.spark.api.Spark;
import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.misc.DoubleAverageInfo;
import me.lucko.spark.api.statistic.types.DoubleStatistic;
import me.lucko.spark.api.statistic.types.GenericStatistic;

import standin.SimplePlugin;
import standin.StandInServer;

/** spark's statistics, answered from the stand-in server's measured ticks (every window alike). */
public class SparkStandIn extends SimplePlugin {

    public final Spark api;

    public SparkStandIn(StandInServer server) {
        super("spark", "1.10.73");
        this.api = new Spark() {
            @Override
            public DoubleStatistic<StatisticWindow.TicksPerSecond> tps() {
                return window -> server.tps();
            }

            @Override
            public GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt() {
                return window -> server::averageTickMillis;
            }
        };
    }
}
