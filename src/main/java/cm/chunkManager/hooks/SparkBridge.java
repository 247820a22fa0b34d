package cm.chunkManager.hooks;

import java.util.function.DoubleSupplier;

import org.bukkit.Bukkit;

/**
 * TPS and tick time from spark's public API, the fallback when the server reports neither.
 * Spark types are only named inside {@link Impl}, touched after the plugin check, so nothing of
 * spark is loaded when it is absent. Every failure gives -1, which callers treat as "no value".
 */
public final class SparkBridge {

    private SparkBridge() {
    }

    /** TPS over spark's last 10 seconds, or -1. */
    public static double getTps() {
        return read(() -> Impl.tps());
    }

    /** Mean milliseconds per tick over spark's last 10 seconds, or -1. */
    public static double getMspt() {
        return read(() -> Impl.mspt());
    }

    private static double read(DoubleSupplier stat) {
        if (Bukkit.getPluginManager().getPlugin("spark") == null) return -1;
        try {
            return stat.getAsDouble();
        } catch (Throwable e) {
            // Spark not enabled yet (SparkProvider throws) or an incompatible version.
            return -1;
        }
    }

    private static final class Impl {

        static double tps() {
            var stat = me.lucko.spark.api.SparkProvider.get().tps();
            // Null where the platform has no TPS statistic.
            return stat == null ? -1
                    : stat.poll(me.lucko.spark.api.statistic.StatisticWindow.TicksPerSecond.SECONDS_10);
        }

        static double mspt() {
            var stat = me.lucko.spark.api.SparkProvider.get().mspt();
            return stat == null ? -1
                    : stat.poll(me.lucko.spark.api.statistic.StatisticWindow.MillisPerTick.SECONDS_10).mean();
        }
    }
}
