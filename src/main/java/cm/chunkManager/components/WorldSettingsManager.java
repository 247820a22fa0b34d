package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Per-world settings kept in config.yml under world-settings.&lt;world&gt;. A world without its own
 * entries gets defaults from the global settings; every update is written and saved at once.
 */
public class WorldSettingsManager {

    private static final String ROOT = "world-settings.";

    private final ChunkManager plugin;
    /** Read from the config on first use, dropped by reload. */
    private final Map<String, WorldSettings> settings = new ConcurrentHashMap<>();

    public WorldSettingsManager(ChunkManager plugin) {
        this.plugin = plugin;
    }

    public WorldSettings getSettings(String world) {
        return settings.computeIfAbsent(world, this::load);
    }

    private WorldSettings load(String world) {
        FileConfiguration cfg = plugin.getConfig();
        ConfigurationManager global = plugin.getConfigManager();
        String p = ROOT + world + ".";
        WorldSettings s = new WorldSettings();
        s.enabled = cfg.getBoolean(p + "enabled", true);
        s.smartUnloading = cfg.getBoolean(p + "smart-unloading", true);
        // Defaults follow the global radius and per-tick budget, clamped to the editor's ranges.
        s.chunkRadius = cfg.getInt(p + "chunk-radius", clamp(global.getDefaultRadius(), 1, 10));
        s.maxChunksPerTick = cfg.getInt(p + "max-chunks-per-tick", clamp(global.getMaxChunksToLoad(), 1, 20));
        s.safetyRadius = cfg.getInt(p + "safety-radius", clamp(global.getDefaultRadius(), 1, 8));
        s.priority = cfg.getInt(p + "priority", 5);
        return s;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    public void updateEnabled(String world, boolean value) {
        getSettings(world).enabled = value;
        save(world, "enabled", value);
    }

    public void updateSmartUnloading(String world, boolean value) {
        getSettings(world).smartUnloading = value;
        save(world, "smart-unloading", value);
    }

    public void updateRadius(String world, int value) {
        getSettings(world).chunkRadius = value;
        save(world, "chunk-radius", value);
    }

    public void updateMaxChunks(String world, int value) {
        getSettings(world).maxChunksPerTick = value;
        save(world, "max-chunks-per-tick", value);
    }

    public void updateSafetyRadius(String world, int value) {
        getSettings(world).safetyRadius = value;
        save(world, "safety-radius", value);
    }

    public void updatePriority(String world, int value) {
        getSettings(world).priority = value;
        save(world, "priority", value);
    }

    private void save(String world, String key, Object value) {
        plugin.getConfig().set(ROOT + world + "." + key, value);
        plugin.saveConfig();
    }

    /** "Overworld (world)": the environment's name in the current language, then the world name. */
    public String getWorldDisplayName(World world) {
        String type = plugin.getLanguageManager().getMessage(
                "world-type-" + world.getEnvironment().name().toLowerCase(Locale.ROOT));
        return type + " (" + world.getName() + ")";
    }

    /** Forgets the cached settings so the next read takes the reloaded config. */
    public void reload() {
        settings.clear();
    }

    /** One world's settings; the update methods change these fields and save them. */
    public static class WorldSettings {
        public boolean enabled;
        public boolean smartUnloading;
        public int chunkRadius;
        public int maxChunksPerTick;
        public int safetyRadius;
        public int priority;
    }
}
