/*
 * Serves PlaceholderAPI requests from a cached, immutable-by-convention copy of server state, so
 * lookups never touch the plugin's components directly. register() confirms PlaceholderAPI is
 * present, creates the expansion through PapiHook, and then starts a repeating timer that rebuilds
 * the Snapshot. PapiHook reads the current Snapshot through snapshot() and uses tpsColor() for its
 * coloured output. shutdown() cancels the timer and then unregisters the expansion.
 */
package cm.chunkManager.hooks;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.ChunkPreGen;
import cm.chunkManager.components.PerformanceMonitor;
import cm.chunkManager.metrics.MetricsCollector;
import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.MemoryManager;
import cm.chunkManager.utils.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;

/**
 * Bridge between runtime plugin state and PlaceholderAPI.
 *
 * A global timer refreshes a {@link Snapshot} once per second and every
 * placeholder request reads that snapshot instead of live server state. The
 * expansion class ({@link PapiHook}) references PlaceholderAPI types directly
 * and is only touched after {@link #isAvailable()} confirms PAPI is present.
 */
public class PapiBridge {

    private final ChunkManager plugin;
    /**
     * Volatile, and replaced as a whole rather than mutated, so a reader sees either the old
     * snapshot or a complete new one; until the first refresh it holds the defaults.
     */
    private volatile Snapshot snapshot = new Snapshot();
    /**
     * Typed as Object, so only PapiHook.remove casts it back to the expansion type.
     */
    private java.lang.Object hook;
    private Scheduler.Handle timer;

    public PapiBridge(ChunkManager plugin) {
        this.plugin = plugin;
    }

    public static boolean isAvailable() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
    }

    /** Register the expansion; no-op (returns false) when PAPI is absent. */
    public boolean register() {
        // Checked before any reference to PapiHook, so the PlaceholderAPI-dependent class is
        // reached only when the plugin exists.
        if (!isAvailable()) return false;
        try {
            hook = PapiHook.create(plugin, this);
            // Null means PlaceholderAPI refused the registration; no timer is started in that
            // case.
            if (hook == null) return false;
            // The timer starts only after a successful registration, and the immediate refresh
            // fills the snapshot without waiting for the first timer run.
            timer = Scheduler.runGlobalTimer(plugin, this::refresh, 20L, 20L);
            refresh();
            return true;
        } catch (Throwable e) {
            plugin.getLogger().warning("PlaceholderAPI hook disabled: " + e.getMessage());
            return false;
        }
    }

    public boolean isRegistered() {
        return hook != null;
    }

    public Snapshot snapshot() {
        return snapshot;
    }

    /** Chat color matching the given TPS value. */
    public String tpsColor(double tps) {
        // The thresholds are inclusive lower bounds: 19.0 gives green, 18.5 gives yellow, 15.0
        // gives gold and 14.9 gives red.
        return (tps >= 19.0 ? ChatColor.GREEN : tps >= 17.0 ? ChatColor.YELLOW
                : tps >= 15.0 ? ChatColor.GOLD : ChatColor.RED).toString();
    }

    private void refresh() {
        try {
            // Fields go into a fresh object that is published only at the end, so a mid-way
            // exception never exposes a half-filled snapshot.
            Snapshot s = new Snapshot();
            PerformanceMonitor monitor = plugin.getPerformanceMonitor();
            PerformanceMonitor.PerformanceData data = monitor.getCurrentPerformance();
            MemoryManager.MemoryStats mem = plugin.getMemoryManager().getMemoryStats();

            s.tps = monitor.getTps();
            s.tick = data.tickTime;
            s.status = data.status.name();
            // The cast truncates fractional megabytes, so 511.9 becomes 511.
            s.memUsed = (long) mem.usedMB;
            s.memMax = (long) mem.maxMB;
            s.memPercent = mem.usagePercentage;
            s.chunks = data.totalLoadedChunks;
            s.queue = plugin.getChunkCache().getQueueSize();
            s.loading = plugin.getChunkProcessor().getInFlight();
            s.radius = plugin.getCurrentRadius();
            s.maintenance = plugin.isMaintenanceMode();
            // Optional components may be null; their values then stay at 0.
            s.afkCount = plugin.getAfkManager() != null ? plugin.getAfkManager().getAfkCount() : 0;
            s.frozen = plugin.getChunkFreezer() != null ? plugin.getChunkFreezer().getFrozenChunks().size() : 0;
            s.worstRegion = plugin.getRegionTickMonitor() != null ? plugin.getRegionTickMonitor().getWorstMspt() : 0;
            s.platform = Scheduler.platform();

            if (plugin.getEntityLimiter() != null) {
                Object culled = plugin.getEntityLimiter().getStats().get("totalCulled");
                // A missing or non-numeric stats entry yields 0.
                s.culled = culled instanceof Number n ? n.longValue() : 0L;
            }

            MetricsCollector metrics = plugin.getMetricsCollector();
            if (metrics != null) {
                MetricsCollector.MetricData loads = metrics.getMetric("chunks_loaded");
                MetricsCollector.MetricData unloads = metrics.getMetric("chunks_unloaded");
                MetricsCollector.TimeSeries ticks = metrics.getSeries("tick_time");
                s.loadsPerMin = loads != null ? loads.getRatePerMinute() : 0;
                s.unloadsPerMin = unloads != null ? unloads.getRatePerMinute() : 0;
                // Falls back to the current tick time when there is no tick_time series or no
                // metrics collector.
                s.tickP95 = ticks != null ? ticks.getPercentile(95, 300) : data.tickTime;
            } else {
                s.tickP95 = data.tickTime;
            }

            ChunkPreGen pregen = plugin.getChunkPreGen();
            if (pregen != null && pregen.isActive()) {
                s.pregenActive = true;
                java.util.Map<String, String> progress = pregen.getProgress();
                try {
                    // A non-numeric percent leaves pregenPercent at 0, and the rest of the refresh
                    // still completes.
                    s.pregenPercent = Integer.parseInt(progress.getOrDefault("percent", "0"));
                } catch (NumberFormatException ignored) {
                }
            }

            java.util.Map<String, Integer> worlds = new java.util.HashMap<>();
            for (World w : Bukkit.getWorlds()) {
                // Lower-cased keys match the lower-cased suffix PapiHook looks up; worlds whose
                // names differ only by case collide, and the last one wins.
                worlds.put(w.getName().toLowerCase(), ChunkUtils.loadedChunkCount(w));
            }
            // Map.copyOf makes the published map unmodifiable.
            s.worldChunks = java.util.Map.copyOf(worlds);

            snapshot = s;
        } catch (Exception ignored) {
            // Cosmetic data; a failed refresh keeps the previous snapshot.
        }
    }

    public void shutdown() {
        // Cancelling the timer first stops refreshes before the expansion goes away; nulling both
        // fields makes a second shutdown a no-op.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (hook != null) {
            try {
                PapiHook.remove(hook);
            } catch (Throwable ignored) {
            }
            hook = null;
        }
    }

    /** Server-state snapshot served to placeholder requests. */
    public static class Snapshot {
        /**
         * The TPS of 20.0 and the GOOD status are what placeholders report before the first
         * successful refresh.
         */
        public double tps = 20.0;
        public double tick;
        public double tickP95;
        public String status = "GOOD";
        public long memUsed;
        public long memMax;
        public double memPercent;
        public int chunks;
        public int queue;
        public int loading;
        public int radius;
        public boolean maintenance;
        public int afkCount;
        public int frozen;
        public double worstRegion;
        public long culled;
        public long loadsPerMin;
        public long unloadsPerMin;
        public boolean pregenActive;
        public int pregenPercent;
        public String platform = "";
        public java.util.Map<String, Integer> worldChunks = java.util.Map.of();
    }
}
