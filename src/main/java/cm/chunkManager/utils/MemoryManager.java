package cm.chunkManager.utils;

import cm.chunkManager.ChunkManager;

/**
 * Heap usage and low-memory mode. The mode starts above memory.low-memory-threshold and ends only
 * below memory.recovery-threshold (both percent, read on every check so a reload applies).
 */
public class MemoryManager {

    private final ChunkManager plugin;
    /** Written by the async memory check, read by the chunk loader. */
    private volatile boolean lowMemoryMode;

    public MemoryManager(ChunkManager plugin) {
        this.plugin = plugin;
    }

    public MemoryStats getMemoryStats() {
        Runtime rt = Runtime.getRuntime();
        double used = (rt.totalMemory() - rt.freeMemory()) / (1024.0 * 1024.0);
        double max = rt.maxMemory() / (1024.0 * 1024.0);
        return new MemoryStats(used, max, used / max * 100.0);
    }

    /** Used heap as a fraction of the maximum, 0 to 1. */
    public double getMemoryUsageFraction() {
        Runtime rt = Runtime.getRuntime();
        return (double) (rt.totalMemory() - rt.freeMemory()) / rt.maxMemory();
    }

    /** Runs off the main thread; logs each switch of the mode. */
    public void checkMemoryStatus() {
        double percent = getMemoryUsageFraction() * 100.0;
        double low = plugin.getConfig().getDouble("memory.low-memory-threshold", 90.0);
        double recovery = plugin.getConfig().getDouble("memory.recovery-threshold", 80.0);
        if (!lowMemoryMode && percent > low) {
            lowMemoryMode = true;
            plugin.getLogger().warning(String.format("Low-memory mode on: %.1f%% of heap used", percent));
        } else if (lowMemoryMode && percent < recovery) {
            lowMemoryMode = false;
            plugin.getLogger().info(String.format("Low-memory mode off: %.1f%% of heap used", percent));
        }
    }

    public boolean isLowMemoryMode() {
        return lowMemoryMode;
    }

    /** Asks the JVM for a collection, then re-checks the mode against the new usage. */
    public void forceGarbageCollection() {
        System.gc();
        checkMemoryStatus();
    }

    public void cleanup() {
        lowMemoryMode = false;
    }

    /** Heap figures in MiB; usagePercentage is 0 to 100. */
    public static class MemoryStats {
        public final double usedMB;
        public final double maxMB;
        public final double usagePercentage;

        public MemoryStats(double usedMB, double maxMB, double usagePercentage) {
            this.usedMB = usedMB;
            this.maxMB = maxMB;
            this.usagePercentage = usagePercentage;
        }
    }
}
