package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.events.ChunkEventManager;
import cm.chunkManager.utils.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Scheduled optimization: every optimization.schedule-interval minutes (when
 * optimization.scheduled-enabled) it fires OPTIMIZATION_START and unloads up to
 * optimization.max-unload-per-world cold chunks in each world that is not blacklisted, as
 * forceChunkOptimization does on demand. Settings are read once, at enable.
 */
public class OptScheduler {

    private final ChunkManager plugin;
    private final int maxPerWorld;
    private Scheduler.Handle task;

    public OptScheduler(ChunkManager plugin) {
        this.plugin = plugin;
        this.maxPerWorld = plugin.getConfig().getInt("optimization.max-unload-per-world", 100);
        if (!plugin.getConfig().getBoolean("optimization.scheduled-enabled", true)) return;
        // Minutes to ticks at 20 per second, at least one minute: 30 gives 36000.
        long period = Math.max(1, plugin.getConfig().getInt("optimization.schedule-interval", 30)) * 1200L;
        task = Scheduler.runGlobalTimer(plugin, this::run, period, period);
    }

    private void run() {
        ChunkEventManager events = plugin.getEventManager();
        if (events != null) events.fireOptimizationStart(); // null without advanced features
        int total = 0;
        for (World world : Bukkit.getWorlds()) {
            if (!plugin.isWorldBlacklisted(world)) {
                total += plugin.getSmartUnloader().performSmartUnload(world, maxPerWorld);
            }
        }
        plugin.getLogger().info("Scheduled optimization unloaded " + total + " chunks");
    }

    public void shutdown() {
        if (task != null) task.cancel();
    }
}
