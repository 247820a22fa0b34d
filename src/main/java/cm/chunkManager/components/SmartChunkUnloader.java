package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.hooks.WgBridge;
import cm.chunkManager.utils.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * A heat score per chunk seen loading: a load adds 5, an access (a preload or queued load
 * completing) 10, and each entity loaded with the chunk 2. Heat halves every
 * smart-unloader.half-life-seconds, computed when read. Chunks below the cold threshold are the
 * candidates for unloading, coldest first.
 */
public class SmartChunkUnloader {

    private static final double LOAD_HEAT = 5.0;
    private static final double ACCESS_HEAT = 10.0;
    private static final double ENTITY_HEAT = 2.0;

    private final ChunkManager plugin;
    /** "world;x;z" → heat at the time it was last changed. Written from chunk and event threads. */
    private final Map<String, Heat> heat = new ConcurrentHashMap<>();

    private volatile double halfLifeMs;
    private volatile double coldThreshold;
    private volatile double hotThreshold;

    private record Heat(double value, long at) {}

    public SmartChunkUnloader(ChunkManager plugin) {
        this.plugin = plugin;
        reloadConfig();
    }

    public void reloadConfig() {
        this.halfLifeMs = Math.max(1, plugin.getConfig().getDouble("smart-unloader.half-life-seconds", 120)) * 1000.0;
        this.coldThreshold = plugin.getConfig().getDouble("smart-unloader.cold-threshold", 1.0);
        this.hotThreshold = plugin.getConfig().getDouble("smart-unloader.hot-threshold", 50.0);
    }

    private static String key(String world, int x, int z) {
        return world + ";" + x + ";" + z;
    }

    private static String key(Chunk chunk) {
        return key(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
    }

    /** Heat decayed to now. */
    private double current(Heat h, long now) {
        return h == null ? 0.0 : h.value * Math.pow(0.5, (now - h.at) / halfLifeMs);
    }

    private void addHeat(Chunk chunk, double amount) {
        long now = System.currentTimeMillis();
        heat.compute(key(chunk), (k, h) -> new Heat(current(h, now) + amount, now));
    }

    public void onChunkLoad(Chunk chunk) {
        addHeat(chunk, LOAD_HEAT);
    }

    public void onChunkAccess(Chunk chunk) {
        addHeat(chunk, ACCESS_HEAT);
    }

    public void onEntitiesLoad(Chunk chunk, List<Entity> entities) {
        addHeat(chunk, entities.size() * ENTITY_HEAT);
    }

    public void onChunkUnload(Chunk chunk) {
        heat.remove(key(chunk));
    }

    /** The chunks within the world's safety radius of the player lose their heat. */
    public void onPlayerQuit(Player player) {
        Location loc = player.getLocation();
        World world = loc.getWorld();
        if (world == null) return;
        int r = plugin.getWorldSettingsManager().getSettings(world.getName()).safetyRadius;
        int cx = loc.getBlockX() >> 4;
        int cz = loc.getBlockZ() >> 4;
        long now = System.currentTimeMillis();
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                heat.computeIfPresent(key(world.getName(), x, z), (k, h) -> new Heat(0.0, now));
            }
        }
    }

    /** 0 for a chunk not tracked. */
    public double getChunkHeat(String world, int x, int z) {
        return current(heat.get(key(world, x, z)), System.currentTimeMillis());
    }

    public Map<String, Object> getHeatMapStats() {
        long now = System.currentTimeMillis();
        int hot = 0;
        int cold = 0;
        int total = 0;
        for (Heat h : heat.values()) {
            double v = current(h, now);
            if (v > hotThreshold) hot++;
            else if (v < coldThreshold) cold++;
            total++;
        }
        Map<String, Object> stats = new HashMap<>();
        stats.put("hotChunks", hot);
        stats.put("coldChunks", cold);
        stats.put("totalChunks", total);
        return stats;
    }

    /**
     * Unloads up to max of the world's coldest tracked chunks and returns how many unloaded. Skipped:
     * the whole world when its settings turn it or smart unloading off; chunks within the world's
     * safety radius (WorldSettings.safetyRadius, Chebyshev distance in chunks) of any player;
     * chunks marked keep-loaded while a player is within the dynamic radius capped at the view
     * distance (the rule the plugin uses to queue them back); frozen chunks; chunks the
     * PreloadGuard protects; every chunk of a world with a running pre-generation; chunks of the
     * WorldGuard regions kept loaded (the test /cminspect uses). Where the calling thread does not
     * own a chunk (Folia), its unload is handed to the chunk's region and counted as requested.
     */
    public int performSmartUnload(World world, int max) {
        String name = world.getName();
        WorldSettingsManager.WorldSettings settings = plugin.getWorldSettingsManager().getSettings(name);
        if (!settings.enabled || !settings.smartUnloading || max <= 0) return 0;

        long now = System.currentTimeMillis();
        String prefix = name + ";";
        List<Map.Entry<String, Double>> cold = new ArrayList<>();
        heat.forEach((k, h) -> {
            if (!k.startsWith(prefix)) return;
            double v = current(h, now);
            if (v < coldThreshold) cold.add(Map.entry(k, v));
        });
        if (cold.isEmpty()) return 0;
        cold.sort(Map.Entry.comparingByValue());

        List<int[]> players = new ArrayList<>();
        for (Player p : world.getPlayers()) {
            players.add(new int[]{p.getLocation().getBlockX() >> 4, p.getLocation().getBlockZ() >> 4});
        }
        int keepRadius = Math.min(plugin.getConfigManager().getDynamicRadius(), Math.max(1, world.getViewDistance()));
        ChunkCache cache = plugin.getChunkCache();
        boolean pregenActive = plugin.getPreloadGuard().isPregenActive(world);
        boolean keepWgRegions = WgBridge.isAvailable() && plugin.getConfigManager().isWgKeepRegionsLoaded();
        List<String> wgWhitelist = plugin.getConfigManager().getWgRegionWhitelist();

        int unloaded = 0;
        for (Map.Entry<String, Double> e : cold) {
            if (unloaded >= max) break;
            String[] p = e.getKey().substring(prefix.length()).split(";");
            int x = Integer.parseInt(p[0]);
            int z = Integer.parseInt(p[1]);
            // An entry whose unload was never reported (the world was blacklisted since) goes.
            if (!world.isChunkLoaded(x, z)) { heat.remove(e.getKey()); continue; }
            int dist = nearest(players, x, z);
            if (dist <= settings.safetyRadius) continue;
            if (dist <= keepRadius && cache.shouldKeepLoaded(name, x, z)) continue;
            if (plugin.getChunkFreezer().isFrozen(name, x, z)) continue;
            if (pregenActive || plugin.getPreloadGuard().isProtected(world, x, z)) continue;
            if (keepWgRegions && WgBridge.isChunkProtected(world.getChunkAt(x, z), wgWhitelist)) continue;
            if (Scheduler.ownsChunk(world, x, z)) {
                if (world.getChunkAt(x, z).unload(true)) unloaded++;
            } else {
                Scheduler.runAtChunk(plugin, world, x, z, () -> {
                    if (world.isChunkLoaded(x, z)) world.getChunkAt(x, z).unload(true);
                });
                unloaded++;
            }
        }
        return unloaded;
    }

    /** Chebyshev distance in chunks to the nearest player, MAX_VALUE with none. */
    private static int nearest(List<int[]> players, int x, int z) {
        int best = Integer.MAX_VALUE;
        for (int[] p : players) best = Math.min(best, Math.max(Math.abs(p[0] - x), Math.abs(p[1] - z)));
        return best;
    }

    public void cleanup() {
        heat.clear();
    }
}
