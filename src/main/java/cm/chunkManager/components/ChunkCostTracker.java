/*
 * Keeps a cost score for each chunk, keyed by world name and chunk coordinates, that weighs
 * entities and tile entities so the heaviest loaded chunks can be ranked. updateAll scores a
 * bounded slice of loaded chunks on each call and remembers where it stopped, so repeated calls
 * move through every world in turn; on Folia each chunk is scored on its own region thread.
 * Entries are dropped when their chunk unloads or after a minute without a rescore, and the
 * ranking methods read the shared concurrent map while updates may still be writing to it.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class ChunkCostTracker {

    private final JavaPlugin plugin;
    private final Map<String, ChunkCost> costs;
    /**
     * Upper bound on chunks visited by one updateAll call.
     */
    private int chunksPerPass = 250;
    /**
     * The world index and loaded-chunk index where the next updateAll resumes; both keep their
     * values between calls.
     */
    private int worldCursor;
    private int chunkCursor;
    private volatile boolean enabled;

    /**
     * Entries whose lastUpdate is older than this one minute are removed by cleanup.
     */
    private static final long STALE_MS = 60_000;

    public ChunkCostTracker(JavaPlugin plugin) {
        this.plugin = plugin;
        this.costs = new ConcurrentHashMap<>();
        this.enabled = true;
    }

    // how many chunks get scored per pass
    public void setChunksPerPass(int chunksPerPass) {
        // Values below 20 are raised to 20, so 5 becomes 20 while 300 stays 300.
        this.chunksPerPass = Math.max(20, chunksPerPass);
    }

    private String key(String world, int x, int z) {
        // Gives keys like world;3;-7, so the same coordinates in two worlds stay separate.
        return world + ";" + x + ";" + z;
    }

    public void updateChunk(Chunk chunk) {
        if (!enabled) return;
        String k = key(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
        // The entry is created once per key; later calls overwrite the counts on the same object,
        // so references handed out earlier see the new values.
        ChunkCost cost = costs.computeIfAbsent(k, i -> new ChunkCost(chunk.getWorld().getName(), chunk.getX(), chunk.getZ()));
        int entities = Math.max(0, ChunkUtils.countEntities(chunk));
        int tileEntities = ChunkUtils.countTileEntities(chunk);
        cost.entityCount = entities;
        cost.tileEntityCount = tileEntities;
        // Tile entities weigh more: 4 entities and 2 tile entities give 4 * 2.0 + 2 * 5.0 = 18.0.
        cost.costScore = entities * 2.0 + tileEntities * 5.0;
        cost.lastUpdate = System.currentTimeMillis();
    }

    public void updateAll() {
        if (!enabled) return;
        List<World> worlds = Bukkit.getWorlds();
        if (worlds.isEmpty()) return;

        int budget = chunksPerPass;
        int worldsVisited = 0;
        // Stops when the budget is spent or the cursor has moved past more worlds than exist, so a
        // small number of loaded chunks cannot keep the loop running forever.
        while (budget > 0 && worldsVisited <= worlds.size()) {
            // The world list may have shrunk, or the last world is finished, so the sweep restarts
            // at the first world.
            if (worldCursor >= worlds.size()) {
                worldCursor = 0;
                chunkCursor = 0;
            }
            World world = worlds.get(worldCursor);
            Chunk[] loaded = world.getLoadedChunks();
            // This world is done: move on and count it toward the visit limit.
            if (chunkCursor >= loaded.length) {
                chunkCursor = 0;
                worldCursor++;
                worldsVisited++;
                continue;
            }
            // With the cursor at 200 in a world of 300 chunks and a budget of 250, end is 300, so
            // 100 chunks are scored and 150 remain for the next world.
            int end = Math.min(loaded.length, chunkCursor + budget);
            for (int i = chunkCursor; i < end; i++) {
                Chunk chunk = loaded[i];
                if (Scheduler.isFolia()) {
                    // On Folia the task runs later on the chunk's region thread, so the chunk may
                    // have unloaded by then and is checked again inside it.
                    Scheduler.runAtChunk(plugin, world, chunk.getX(), chunk.getZ(), () -> {
                        if (chunk.isLoaded()) updateChunk(chunk);
                    });
                } else if (chunk.isLoaded()) {
                    updateChunk(chunk);
                }
            }
            budget -= (end - chunkCursor);
            chunkCursor = end;
        }
        // Runs straight after the pass, so any entry not rescored within the last minute is
        // dropped.
        cleanup();
    }

    public List<ChunkCost> getTopChunks(int count) {
        // no entity-presence filter, just the highest scoring chunks; each score is read once, as
        // rescoring may change it during the sort
        return costs.values().stream()
                .map(c -> Map.entry(c.costScore, c))
                .sorted(Map.Entry.<Double, ChunkCost>comparingByKey().reversed())
                .limit(count)
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    /**
     * Keeps only chunks with strictly more than minEntities entities, so with minEntities 10 a
     * chunk with exactly 10 is left out.
     */
    public List<ChunkCost> getTopByEntities(int count, int minEntities) {
        return costs.values().stream()
                .map(c -> Map.entry(c.entityCount, c))
                .filter(e -> e.getKey() > minEntities)
                .sorted(Map.Entry.<Integer, ChunkCost>comparingByKey().reversed())
                .limit(count)
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    public ChunkCost getCost(String world, int x, int z) {
        return costs.get(key(world, x, z));
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void cleanup() {
        long cutoff = System.currentTimeMillis() - STALE_MS;
        // removeIf on the values view removes the entries from the map itself.
        costs.values().removeIf(c -> c.lastUpdate < cutoff);
    }

    public void onChunkUnload(String world, int x, int z) {
        // Drops the entry at once instead of waiting for it to go stale.
        costs.remove(key(world, x, z));
    }

    public List<ChunkCost> snapshot() {
        // Returns a new list, so the caller can iterate it while the map keeps changing; the
        // ChunkCost objects in it are the live ones.
        return new ArrayList<>(costs.values());
    }

    /**
     * Holds the figures for one chunk; the coordinates are fixed and the counts are overwritten by
     * each updateChunk.
     */
    public static class ChunkCost {
        public final String worldName;
        public final int x;
        public final int z;

        public int entityCount;
        public int tileEntityCount;
        public double costScore;
        public long lastUpdate;

        public ChunkCost(String worldName, int x, int z) {
            this.worldName = worldName;
            this.x = x;
            this.z = z;
            this.entityCount = 0;
            this.tileEntityCount = 0;
            this.costScore = 0.0;
            this.lastUpdate = System.currentTimeMillis();
        }
    }
}
