package cm.chunkManager.components;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Scales a per-tick chunk budget with the server's TPS: the full budget at or above targetTps,
 * shrinking linearly to 1 as TPS falls to minTps (and staying at 1 below it).
 */
public class TpsThrottler {

    private final PerformanceMonitor monitor;
    private final double minTps;
    private final double targetTps;

    public TpsThrottler(JavaPlugin plugin, PerformanceMonitor monitor, double minTps, double targetTps) {
        this.monitor = monitor;
        this.minTps = minTps;
        this.targetTps = targetTps;
    }

    /**
     * Example: min 15, target 19, TPS 17 and n 10 give 5. n of 0 or less gives 0, any positive n
     * at least 1.
     */
    public int throttle(int n) {
        if (n <= 0) return 0;
        double tps = monitor.getTps();
        if (tps >= targetTps) return n;
        if (tps <= minTps) return 1;
        return Math.max(1, (int) (n * (tps - minTps) / (targetTps - minTps)));
    }
}
