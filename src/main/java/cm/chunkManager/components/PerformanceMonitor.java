/*
 * Judges server health from tick time and heap use, and reports it as a five-level status,
 * formatted figures and per-world counts. Tick time comes from a chain of sources: native server
 * values, then Spark, then an NMS reading, then an in-plugin moving average fed by updateTickTime.
 * The result is worsened by the slowest region's tick delta when a region source is set.
 * getCurrentPerformance combines tick time, heap figures and a one-second cached chunk count, and
 * classifies them against thresholds that applyThresholds derives from two configured pairs.
 * analyzePerformance passes the status to an optional handler and logs critical states.
 */
package cm.chunkManager.components;

import cm.chunkManager.hooks.SparkBridge;
import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.Scheduler;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class PerformanceMonitor {

    private final JavaPlugin plugin;
    private final Logger logger;
    private final DecimalFormat df = new DecimalFormat("#.##");

    /**
     * Holds the time of the previous updateTickTime call and feeds the fallback moving average,
     * which starts at 50 ms.
     */
    private volatile long lastTickTime = System.nanoTime();
    private volatile double averageTickTime = 50.0;

    /**
     * Default band limits. Tick values are in milliseconds and memory values are percent of
     * maximum heap.
     */
    private volatile double critTick = 70.0;
    private volatile double critMemory = 85.0;
    private volatile double poorTick = 55.0;
    private volatile double poorMemory = 75.0;
    private volatile double goodTick = 45.0;
    private volatile double goodMemory = 65.0;
    private volatile double excellentTick = 35.0;
    private volatile double excellentMemory = 50.0;

    /**
     * Remains null until set, in which case analyzePerformance only logs.
     */
    private Consumer<PerformanceStatus> performanceHandler;

    /**
     * Supplies the worst region tick delta in milliseconds. A value of 0 or below means no
     * adjustment is made.
     */
    private DoubleSupplier regionTickSource;
    private volatile int cachedChunkCount;
    private volatile long chunkCountStamp;

    public PerformanceMonitor(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }

    public void setPerformanceHandler(Consumer<PerformanceStatus> handler) {
        this.performanceHandler = handler;
    }

    public void setRegionTickSource(DoubleSupplier source) {
        this.regionTickSource = source;
    }


    /**
     * Measures the gap between successive calls and folds it into an exponential average weighted
     * 1/20. For example, an average of 50 and a 70 ms gap give (50*19+70)/20 = 51. Gaps of zero or
     * below, or over 10 seconds, are discarded, but the timestamp still advances.
     */
    public void updateTickTime() {
        long currentTime = System.nanoTime();
        double timeSpent = (currentTime - lastTickTime) / 1_000_000.0;
        this.lastTickTime = currentTime;

        if (timeSpent <= 0 || timeSpent > 10_000) {
            return;
        }
        averageTickTime = (averageTickTime * 19.0 + timeSpent) / 20.0;
    }


    /**
     * Example: highTick 55, highMem 75, lowTick 35, lowMem 50 give critical at 70 ms / 85%, poor
     * at 55 / 75, good at 45 / 62.5 and excellent at 35 / 50. Critical memory is capped at 99%.
     */
    public void applyThresholds(double highTick, double highMem, double lowTick, double lowMem) {
        this.poorTick = highTick;
        this.poorMemory = highMem;
        this.excellentTick = lowTick;
        this.excellentMemory = lowMem;
        this.critTick = highTick + 15.0;
        this.critMemory = Math.min(99.0, highMem + 10.0);
        this.goodTick = (highTick + lowTick) / 2.0;
        this.goodMemory = (highMem + lowMem) / 2.0;
    }

    public PerformanceData getCurrentPerformance() {
        double tickTime = getAverageTickTime();
        MemoryUsage heapUsage = getHeapMemoryUsage();

        double memoryUsageMB = heapUsage.getUsed() / (1024.0 * 1024.0);
        // Percent of the heap's maximum size, not of its currently committed size.
        double memoryPercentage = ((double) heapUsage.getUsed() / heapUsage.getMax()) * 100.0;
        int totalChunks = getTotalLoadedChunks();

        PerformanceStatus status = determinePerformanceStatus(tickTime, memoryPercentage);

        return new PerformanceData(tickTime, memoryUsageMB, memoryPercentage, totalChunks, status);
    }

    /**
     * Checks bands from worst to best and returns the first match, so either metric alone can
     * lower the status. For example, 40 ms with 80% memory is POOR under the defaults.
     */
    private PerformanceStatus determinePerformanceStatus(double tickTime, double memoryPercentage) {
        if (tickTime > critTick || memoryPercentage > critMemory) return PerformanceStatus.CRITICAL;
        if (tickTime > poorTick || memoryPercentage > poorMemory) return PerformanceStatus.POOR;
        if (tickTime > goodTick || memoryPercentage > goodMemory) return PerformanceStatus.MODERATE;
        if (tickTime > excellentTick || memoryPercentage > excellentMemory) return PerformanceStatus.GOOD;
        return PerformanceStatus.EXCELLENT;
    }

    public void analyzePerformance() {
        PerformanceData data = getCurrentPerformance();

        if (performanceHandler != null) {
            performanceHandler.accept(data.status);
        }

        if (data.status == PerformanceStatus.CRITICAL) {
            logger.warning("Critical performance detected! Tick time: " +
                df.format(data.tickTime) + "ms, Memory: " +
                df.format(data.memoryPercentage) + "%");
        }
    }

    /**
     * A null world returns all zeros. On Folia the world-level counts are used and activeChunks is
     * the plain loaded count. Elsewhere each loaded chunk is summed, and only chunks holding any
     * entity or tile entity count as active. A chunk that throws is skipped, leaving partial
     * totals.
     */
    public WorldStatistics gatherWorldStatistics(World world) {
        WorldStatistics stats = new WorldStatistics();
        if (world == null) return stats;

        stats.totalPlayers = world.getPlayers().size();

        int entities = ChunkUtils.worldEntityCount(world);
        int tiles = ChunkUtils.worldTileEntityCount(world);
        // Negative counts from the helper are clamped to 0 here.
        stats.totalLoadedEntities = Math.max(0, entities);

        if (Scheduler.isFolia()) {
            stats.totalEntities = Math.max(0, entities);
            stats.totalTileEntities = Math.max(0, tiles);
            stats.activeChunks = ChunkUtils.loadedChunkCount(world);
        } else {
            try {
                for (Chunk chunk : world.getLoadedChunks()) {
                    try {
                        int entitiesInChunk = chunk.getEntities().length;
                        int tileEntitiesInChunk = ChunkUtils.countTileEntities(chunk);
                        stats.totalEntities += entitiesInChunk;
                        stats.totalTileEntities += tileEntitiesInChunk;

                        if (entitiesInChunk > 0 || tileEntitiesInChunk > 0) {
                            stats.activeChunks++;
                        }
                    } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
        }

        // A negative world-level tile count falls back to the per-chunk sum.
        stats.totalTileEntitiesWorld = tiles >= 0 ? tiles : stats.totalTileEntities;
        return stats;
    }


    public Map<String, String> getPerformanceInfo() {
        PerformanceData data = getCurrentPerformance();
        Map<String, String> info = new HashMap<>();
        info.put("tick_time", df.format(data.tickTime));
        info.put("memory_mb", df.format(data.memoryUsage));
        info.put("memory_percent", df.format(data.memoryPercentage));
        info.put("total_chunks", String.valueOf(data.totalLoadedChunks));
        info.put("status", data.status.name());
        info.put("online_players", String.valueOf(Bukkit.getOnlinePlayers().size()));
        return info;
    }

    /**
     * The first source giving a positive value wins. A region delta then can only raise the
     * result. For example, a worst delta of 100 ms means 10 TPS, whose tick time replaces base if
     * it is larger.
     */
    public double getAverageTickTime() {
        double base = ChunkUtils.nativeTickTime();
        if (base <= 0) base = SparkBridge.getMspt();
        if (base <= 0) base = ChunkUtils.tickTimeFromTps(measuredTps());

        double worst = worstRegionDelta();
        if (worst > 0) base = Math.max(base, ChunkUtils.tickTimeFromTps(Math.min(20.0, 1000.0 / worst)));
        return base;
    }

    /**
     * Mirrors getAverageTickTime in TPS terms. The region delta can only lower the value, capped
     * at 20.
     */
    public double getTps() {
        double tps = ChunkUtils.nativeTps();
        if (tps <= 0) tps = SparkBridge.getTps();
        if (tps <= 0) tps = measuredTps();

        double worst = worstRegionDelta();
        if (worst > 0) tps = Math.min(tps, Math.min(20.0, 1000.0 / worst));
        return tps;
    }

    /**
     * Falls back to 1000 divided by the moving average, capped at 20. For example, 40 ms gives 20
     * and 100 ms gives 10.
     */
    private double measuredTps() {
        double tps = ChunkUtils.nmsTps();
        if (tps > 0) return tps;
        double delta = averageTickTime;
        return delta <= 0 ? 20.0 : Math.min(20.0, 1000.0 / delta);
    }

    private double worstRegionDelta() {
        // Read once into a local, so a concurrent setter cannot change the source between the null
        // check and the call.
        DoubleSupplier source = regionTickSource;
        if (source == null) return 0;
        try {
            return source.getAsDouble();
        } catch (Exception ignored) {
            return 0;
        }
    }

    public MemoryUsage getHeapMemoryUsage() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    }

    public MemoryUsage getNonHeapMemoryUsage() {
        return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
    }

    /**
     * Recounts across all worlds at most once per second. Callers within that second get the
     * cached value, and the fields are not locked, so two callers may both recount.
     */
    public int getTotalLoadedChunks() {
        long now = System.currentTimeMillis();
        if (now - chunkCountStamp < 1000L) return cachedChunkCount;
        int total = 0;
        for (World world : Bukkit.getWorlds()) {
            total += ChunkUtils.loadedChunkCount(world);
        }
        cachedChunkCount = total;
        chunkCountStamp = now;
        return total;
    }

    /**
     * The "before" value is read on the calling thread. The collection runs asynchronously, and
     * "after" is read 20 ticks later on the global scheduler, where the callback also runs.
     * "freed" is clamped to 0 when usage grew in between.
     */
    public void runGarbageCollection(Consumer<Map<String, Double>> callback) {
        double beforeGC = getHeapMemoryUsage().getUsed() / (1024.0 * 1024.0);

        Scheduler.runAsync(plugin, () -> {
            System.gc();
            Scheduler.runGlobalLater(plugin, () -> {
                double afterGC = getHeapMemoryUsage().getUsed() / (1024.0 * 1024.0);
                double freedMemory = Math.max(0, beforeGC - afterGC);

                Map<String, Double> results = new HashMap<>();
                results.put("before", beforeGC);
                results.put("after", afterGC);
                results.put("freed", freedMemory);

                callback.accept(results);
            }, 20L);
        });
    }

    /**
     * Ordered from best to worst health.
     */
    public enum PerformanceStatus {
        EXCELLENT, GOOD, MODERATE, POOR, CRITICAL
    }

    /**
     * Holds one reading taken by getCurrentPerformance. memoryUsage is heap use in MB.
     */
    public static class PerformanceData {
        public final double tickTime;
        public final double memoryUsage;
        public final double memoryPercentage;
        public final int totalLoadedChunks;
        public final PerformanceStatus status;

        public PerformanceData(double tickTime, double memoryUsage, double memoryPercentage,
                               int totalLoadedChunks, PerformanceStatus status) {
            this.tickTime = tickTime;
            this.memoryUsage = memoryUsage;
            this.memoryPercentage = memoryPercentage;
            this.totalLoadedChunks = totalLoadedChunks;
            this.status = status;
        }
    }

    /**
     * Mutable counters filled by gatherWorldStatistics, all starting at 0.
     */
    public static class WorldStatistics {
        public int activeChunks;
        public int totalEntities;
        public int totalTileEntities;
        public int totalPlayers;
        public int totalLoadedEntities;
        public int totalTileEntitiesWorld;

        /**
         * Converts every counter to a string under a snake_case key for message placeholders.
         */
        public Map<String, String> toPlaceholderMap() {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("active_chunks", String.valueOf(activeChunks));
            placeholders.put("total_entities", String.valueOf(totalEntities));
            placeholders.put("total_tile_entities", String.valueOf(totalTileEntities));
            placeholders.put("total_players", String.valueOf(totalPlayers));
            placeholders.put("total_loaded_entities", String.valueOf(totalLoadedEntities));
            placeholders.put("total_tile_entities_world", String.valueOf(totalTileEntitiesWorld));
            return placeholders;
        }
    }
}
