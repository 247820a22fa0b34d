package cm.chunkManager.api;

import cm.chunkManager.components.PerformanceMonitor;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Public API of ChunkManager. Other plugins reach it as the plugin instance:
 * {@code (ChunkManagerAPI) Bukkit.getPluginManager().getPlugin("ChunkManager")}.
 */
public interface ChunkManagerAPI {

    /** Whether the plugin ignores this world; a null world counts as blacklisted. */
    boolean isWorldBlacklisted(World world);

    /** The current dynamic loading radius, in chunks. */
    int getCurrentRadius();

    boolean isMaintenanceMode();

    /** Switches maintenance by hand; turning it off also stops automatic switching. */
    void setMaintenanceMode(boolean enabled);

    /** Radius override for one player, dropped when the player quits. */
    void setPlayerRadius(Player player, int radius);

    /** The radius this player gets now, after AFK, memory, override, tier and ping rules. */
    int getPlayerRadius(Player player);

    CompletableFuture<PerformanceMonitor.WorldStatistics> getWorldStatistics(World world);

    Map<String, String> getPerformanceInfo();

    /** Unloads cold chunks in every world that is not blacklisted. */
    void forceChunkOptimization();

    void forceGarbageCollection();

    /** Rereads config.yml and the language files. */
    void reloadConfiguration();

    int getLoadedChunksCount();

    int getQueuedChunksCount();

    /** Average tick time in milliseconds. */
    double getAverageTickTime();

    /** Heap use as a percentage from 0 to 100. */
    double getMemoryUsagePercentage();

    boolean isBedrockPlayer(Player player);

    double getCurrentTps();
}
