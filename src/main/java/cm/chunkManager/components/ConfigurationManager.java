package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed access to config.yml. Values are read from the live configuration on every call, so a
 * reload or a save is seen at once. Durations are stored in seconds in the file; task periods come
 * back in ticks (20 per second) and cache/cooldown times in milliseconds, as their callers use
 * them. The dynamic radius lives in memory only.
 */
public class ConfigurationManager {

    private final ChunkManager plugin;
    private volatile int dynamicRadius;

    public ConfigurationManager(ChunkManager plugin) {
        this.plugin = plugin;
        plugin.saveDefaultConfig();
        this.dynamicRadius = getDefaultRadius();
    }

    private FileConfiguration cfg() {
        return plugin.getConfig();
    }

    /** Seconds from the config as a task period in ticks, at least one tick. */
    private long ticks(String path, int defSeconds) {
        return Math.max(1L, cfg().getLong(path, defSeconds) * 20L);
    }

    /**
     * Rereads config.yml. The dynamic radius restarts from the radius of the saved mode: the
     * maintenance radius while maintenance is on, otherwise the default radius.
     */
    public void reload() {
        plugin.reloadConfig();
        dynamicRadius = isMaintenanceModeEnabled() ? getMaintenanceModeRadius() : getDefaultRadius();
    }

    private void save(String path, Object value) {
        cfg().set(path, value);
        plugin.saveConfig();
    }

    // ---- general ----

    public List<String> getWorldBlacklist() { return cfg().getStringList("world-blacklist"); }

    // ---- chunk loading ----

    public int getDefaultRadius() { return cfg().getInt("chunk-loading.default-radius", 4); }
    public int getMaxChunksToLoad() { return cfg().getInt("chunk-loading.max-chunks-per-tick", 5); }
    public int getProcessorMaxInFlight() { return cfg().getInt("chunk-loading.max-in-flight", 16); }
    public boolean isLoadPriorityEnabled() { return cfg().getBoolean("chunk-loading.load-priority", true); }
    public boolean isDynamicRadiusEnabled() { return cfg().getBoolean("chunk-loading.dynamic-radius", true); }
    public boolean isTpsThrottleEnabled() { return cfg().getBoolean("chunk-loading.tps-throttle.enabled", true); }
    public double getTpsThrottleMin() { return cfg().getDouble("chunk-loading.tps-throttle.min-tps", 15.0); }
    public double getTpsThrottleTarget() { return cfg().getDouble("chunk-loading.tps-throttle.target-tps", 19.0); }

    public int getDynamicRadius() { return dynamicRadius; }
    public void setDynamicRadius(int radius) { this.dynamicRadius = radius; }

    /** Tiers in config order; ChunkManager gives a player the first one whose permission they hold. */
    public boolean isPermissionRadiusEnabled() { return cfg().getBoolean("permission-radius.enabled", false); }
    public List<Map.Entry<String, Integer>> getPermissionRadiusTiers() {
        List<Map.Entry<String, Integer>> tiers = new ArrayList<>();
        ConfigurationSection section = cfg().getConfigurationSection("permission-radius.tiers");
        if (section == null) return tiers;
        for (String tier : section.getKeys(false)) {
            tiers.add(Map.entry(tier, section.getInt(tier)));
        }
        return tiers;
    }

    // ---- cache ----

    public int getMaxCacheSize() { return cfg().getInt("cache.max-size", 1000); }
    /** In milliseconds. */
    public long getCacheExpirationTime() { return cfg().getLong("cache.expiration-seconds", 300) * 1000L; }

    // ---- maintenance ----

    public boolean isMaintenanceModeEnabled() { return cfg().getBoolean("maintenance.enabled", false); }
    public int getMaintenanceModeRadius() { return cfg().getInt("maintenance.radius", 2); }
    /** Average tick time in ms above which maintenance starts automatically. */
    public double getMaintenanceModeTickTimeThreshold() { return cfg().getDouble("maintenance.tick-time-threshold", 60.0); }
    /** Heap use in percent (0-100) above which maintenance starts automatically. */
    public double getMaintenanceModeMemoryThreshold() { return cfg().getDouble("maintenance.memory-threshold", 85.0); }
    public boolean shouldBroadcastMaintenanceChanges() { return cfg().getBoolean("maintenance.broadcast-changes", true); }
    public void saveMaintenanceMode(boolean enabled) { save("maintenance.enabled", enabled); }
    public void saveAutoMaintenance(boolean enabled) { save("maintenance.auto-maintenance", enabled); }

    // ---- performance thresholds (tick time in ms, memory in percent) ----

    public double getHighTickThreshold() { return cfg().getDouble("performance.high-tick-threshold", 55.0); }
    public double getHighMemoryThreshold() { return cfg().getDouble("performance.high-memory-threshold", 75.0); }
    public double getLowTickThreshold() { return cfg().getDouble("performance.low-tick-threshold", 35.0); }
    public double getLowMemoryThreshold() { return cfg().getDouble("performance.low-memory-threshold", 50.0); }

    // ---- pre-generation ----

    public int getPreGenChunksPerTick() { return cfg().getInt("pre-generation.chunks-per-tick", 5); }
    public double getPreGenTpsThreshold() { return cfg().getDouble("pre-generation.tps-threshold", 18.0); }
    public boolean isPreGenActionbar() { return cfg().getBoolean("pre-generation.actionbar", true); }

    // ---- entity limiter ----

    public boolean isEntityLimiterEnabled() { return cfg().getBoolean("entity-limiter.enabled", true); }
    public int getEntityLimitTotal() { return cfg().getInt("entity-limiter.max-total", 60); }
    public int getEntityLimitHostile() { return cfg().getInt("entity-limiter.max-hostile", 30); }
    public int getEntityLimitPassive() { return cfg().getInt("entity-limiter.max-passive", 30); }
    public int getEntityLimitItems() { return cfg().getInt("entity-limiter.max-items", 40); }
    /** In milliseconds. */
    public long getEntityCullCooldown() { return cfg().getLong("entity-limiter.cooldown-seconds", 5) * 1000L; }
    public List<String> getEntityProtectedTypes() { return cfg().getStringList("entity-limiter.protected-types"); }
    public List<String> getEntityProtectedItems() { return cfg().getStringList("entity-limiter.protected-items"); }
    /** In ticks. */
    public long getEntitySweepInterval() { return ticks("entity-limiter.sweep-interval-seconds", 30); }

    // ---- AFK ----

    public boolean isAfkEnabled() { return cfg().getBoolean("afk.enabled", true); }
    public int getAfkIdleSeconds() { return cfg().getInt("afk.idle-seconds", 300); }
    public int getAfkRadius() { return cfg().getInt("afk.radius", 2); }
    public int getAfkViewDistance() { return cfg().getInt("afk.view-distance", 4); }

    // ---- chunk tickets, teleport and portal preloading ----

    public boolean isTicketSystemEnabled() { return cfg().getBoolean("chunk-tickets.enabled", true); }
    /** In ticks. */
    public long getTicketDefaultDuration() { return ticks("chunk-tickets.duration-seconds", 30); }

    public boolean isTeleportPreloadEnabled() { return cfg().getBoolean("teleport-preload.enabled", true); }
    public int getTeleportPreloadRadius() { return cfg().getInt("teleport-preload.radius", 3); }
    public void saveTeleportPreloadEnabled(boolean enabled) { save("teleport-preload.enabled", enabled); }
    public void saveTeleportPreloadRadius(int radius) { save("teleport-preload.radius", radius); }

    public boolean isPortalPreloadEnabled() { return cfg().getBoolean("portal-preload.enabled", true); }
    public int getPortalPreloadRadius() { return cfg().getInt("portal-preload.radius", 3); }
    public void savePortalPreloadEnabled(boolean enabled) { save("portal-preload.enabled", enabled); }
    public void savePortalPreloadRadius(int radius) { save("portal-preload.radius", radius); }

    // ---- adaptive loading (ping in ms) ----

    public boolean isAdaptiveLoadingEnabled() { return cfg().getBoolean("adaptive-loading.enabled", true); }
    public int getPingThresholdLow() { return cfg().getInt("adaptive-loading.ping-low", 80); }
    public int getPingThresholdMed() { return cfg().getInt("adaptive-loading.ping-medium", 150); }
    public int getPingThresholdHigh() { return cfg().getInt("adaptive-loading.ping-high", 250); }
    public int getGeyserRadiusReduction() { return cfg().getInt("adaptive-loading.bedrock-radius-reduction", 1); }
    public void saveAdaptiveLoadingEnabled(boolean enabled) { save("adaptive-loading.enabled", enabled); }

    // ---- chunk cost tracker, region tick monitor, map overlay ----

    public boolean isChunkCostEnabled() { return cfg().getBoolean("chunk-cost.enabled", true); }
    public int getChunkCostChunksPerPass() { return cfg().getInt("chunk-cost.chunks-per-pass", 250); }
    /** In ticks. */
    public long getChunkCostUpdateInterval() { return ticks("chunk-cost.update-interval-seconds", 10); }

    public boolean isRegionTickMonitorEnabled() { return cfg().getBoolean("region-tick-monitor.enabled", true); }
    /** In ticks. */
    public long getRegionTickUpdateInterval() { return ticks("region-tick-monitor.update-interval-seconds", 2); }

    public boolean isMapOverlayEnabled() { return cfg().getBoolean("map-overlay.enabled", true); }
    public int getMapOverlayTopCount() { return cfg().getInt("map-overlay.top-count", 10); }
    /** In ticks. */
    public long getMapOverlayRefreshInterval() { return ticks("map-overlay.refresh-interval-seconds", 60); }

    // ---- WorldGuard, spawn chunks ----

    public boolean isWgKeepRegionsLoaded() { return cfg().getBoolean("worldguard.keep-regions-loaded", false); }
    /** In seconds; the caller converts to ticks. */
    public int getWgScanInterval() { return Math.max(1, cfg().getInt("worldguard.scan-interval-seconds", 30)); }
    public List<String> getWgRegionWhitelist() { return cfg().getStringList("worldguard.region-whitelist"); }

    /** -1 leaves the spawnChunkRadius game rule alone. */
    public int getSpawnChunkRadius() { return cfg().getInt("spawn-chunks.radius", -1); }
}
