/*
 * Builds summaries of chunk contents: entity counts by type, tile-entity categories, and flags
 * from sampling blocks near the surface. From these it derives complexity, performance impact,
 * memory estimate and priority scores. Results are cached per world name and chunk coordinates
 * until a configurable TTL runs out. analyze must run on the thread that owns the chunk, as
 * reported by Scheduler.ownsChunk. The sync and async entry points either run it inline or send it
 * to the chunk's region. analyzeWorld gathers a whole world in awaited batches, and
 * getWorldStatistics totals and averages those results.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.Scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Performs chunk content analysis.
 */
public class ChunkAnalyzer {
    private final JavaPlugin plugin;
    private final Map<ChunkIdentifier, ChunkAnalysisData> analysisCache;
    /**
     * Static and shared by every analyzer and every ChunkAnalysisData.isExpired call, so the last
     * analyzer constructed sets the TTL for all of them.
     */
    private static volatile long cacheTtl = 300000;

    public ChunkAnalyzer(JavaPlugin plugin) {
        this.plugin = plugin;
        this.analysisCache = new ConcurrentHashMap<>();
        // Floors the configured TTL at 10000 ms; the default is 300000 ms.
        cacheTtl = Math.max(10000, plugin.getConfig().getLong("advanced-features.chunk-analyzer.cache-expiration", 300000));
    }

    /**
     * Tries the cache first, then runs inline if this thread owns the chunk. From the primary
     * thread it never blocks and returns an empty result instead. Any other thread waits up to 2
     * seconds on the async path.
     */
    public ChunkAnalysisData analyzeChunkSync(Chunk chunk) {
        ChunkIdentifier id = new ChunkIdentifier(chunk);
        ChunkAnalysisData cached = analysisCache.get(id);
        if (cached != null && !cached.isExpired()) return cached;

        if (Scheduler.ownsChunk(chunk)) return analyze(chunk);

        if (Bukkit.isPrimaryThread()) return createEmptyAnalysis();
        try {
            return analyzeChunkAsync(chunk).get(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            // A timeout or failure yields an empty analysis that is not cached. The scheduled task
            // may still finish later and cache its own result.
            return createEmptyAnalysis();
        }
    }

    /**
     * A cache miss schedules analyze on the chunk's region. Failures complete the future with an
     * empty analysis rather than completing it exceptionally, so callers never see an error.
     */
    public CompletableFuture<ChunkAnalysisData> analyzeChunkAsync(Chunk chunk) {
        ChunkIdentifier id = new ChunkIdentifier(chunk);
        ChunkAnalysisData cached = analysisCache.get(id);
        if (cached != null && !cached.isExpired()) return CompletableFuture.completedFuture(cached);

        CompletableFuture<ChunkAnalysisData> future = new CompletableFuture<>();
        Scheduler.runAtChunk(plugin, chunk.getWorld(), chunk.getX(), chunk.getZ(), () -> {
            try {
                future.complete(analyze(chunk));
            } catch (Exception e) {
                future.complete(createEmptyAnalysis());
            }
        });
        return future;
    }

    private ChunkAnalysisData analyze(Chunk chunk) {
        // An unloaded chunk returns an empty result without caching it.
        if (!chunk.isLoaded()) return createEmptyAnalysis();

        Map<EntityType, Integer> entityCounts = new HashMap<>();
        Map<String, Integer> blockCategories = new HashMap<>();
        int mobCount = 0, passiveCount = 0, itemCount = 0, entityTotal = 0;

        Entity[] entities;
        try { entities = chunk.getEntities(); } catch (Exception e) { entities = new Entity[0]; }
        for (Entity e : entities) {
            // Players are left out of every count and out of the density.
            if (e instanceof Player) continue;
            entityTotal++;
            entityCounts.merge(e.getType(), 1, Integer::sum);
            // Monster is tested before LivingEntity because monsters are also living entities.
            // Entities that are neither living nor items add only to entityTotal and entityCounts.
            if (e instanceof Monster) mobCount++;
            else if (e instanceof LivingEntity) passiveCount++;
            else if (e instanceof Item) itemCount++;
        }

        boolean hasStructures = false, hasRedstone = false, hasFarmland = false;
        Set<Material> redstoneTypes = new HashSet<>();
        int tileEntities;

        BlockState[] tiles = ChunkUtils.tileEntities(chunk);
        tileEntities = tiles.length;
        for (BlockState state : tiles) {
            Material t = state.getType();
            blockCategories.merge(categorizeBlock(t), 1, Integer::sum);
            if (isPlayerStructureBlock(t)) hasStructures = true;
            if (isRedstoneComponent(t)) { hasRedstone = true; redstoneTypes.add(t); }
        }

        // Samples an 8 by 8 grid of columns at local offsets 1, 3, ... 15. For each column it
        // reads the highest block and the blocks 4 and 8 below it, never going under the world's
        // minimum height. That is at most 192 reads. For chunk x=2 and local x=1, the world x
        // passed to getHighestBlockYAt is 33.
        int minY = chunk.getWorld().getMinHeight();
        int builtBlocks = 0;
        for (int x = 1; x < 16; x += 2) {
            for (int z = 1; z < 16; z += 2) {
                int top = chunk.getWorld().getHighestBlockYAt((chunk.getX() << 4) + x, (chunk.getZ() << 4) + z);
                for (int y = top; y > top - 12 && y >= minY; y -= 4) {
                    Material t = chunk.getBlock(x, y, z).getType();
                    // Because of the else-if chain, each sampled block adds to builtBlocks at most
                    // once, and farmland is checked first.
                    if (t == Material.FARMLAND) { hasFarmland = true; builtBlocks++; }
                    else if (isRedstoneComponent(t)) { hasRedstone = true; redstoneTypes.add(t); builtBlocks++; }
                    else if (isPlayerStructureBlock(t)) { hasStructures = true; builtBlocks++; }
                }
            }
        }

        // Non-player entities per column of the 16 by 16 chunk; 64 entities give 0.25.
        double entityDensity = entityTotal / 256.0;
        int complexity = calculateComplexity(entityCounts.size(), tileEntities, mobCount, itemCount,
                hasRedstone, redstoneTypes.size(), builtBlocks);
        double performanceImpact = calculatePerformanceImpact(tileEntities, mobCount, itemCount, entityDensity, hasRedstone);
        // Rough byte estimate: 10 entities and 5 tile entities give 8192 + 5120 + 5120 = 18432.
        int estimatedMemoryUsage = 8192 + entityTotal * 512 + tileEntities * 1024;
        int priority = calculatePriority(complexity, performanceImpact, hasStructures, entityDensity);

        ChunkAnalysisData data = new ChunkAnalysisData(entityCounts, blockCategories, complexity, priority,
                hasStructures, hasRedstone, hasFarmland, tileEntities, entityDensity, mobCount, passiveCount,
                itemCount, performanceImpact, estimatedMemoryUsage);
        analysisCache.put(new ChunkIdentifier(chunk), data);
        return data;
    }

    /**
     * The first matching substring wins. A name containing both PISTON and HEAD becomes REDSTONE,
     * because that test comes before DECORATIVE.
     */
    private String categorizeBlock(Material material) {
        String name = material.name();
        if (name.contains("CHEST") || name.contains("BARREL") || name.contains("SHULKER")) return "STORAGE";
        if (name.contains("FURNACE") || name.contains("SMOKER") || name.contains("BLAST")) return "PROCESSING";
        if (name.contains("HOPPER") || name.contains("DROPPER") || name.contains("DISPENSER")) return "AUTOMATION";
        if (name.contains("REDSTONE") || name.contains("PISTON") || name.contains("OBSERVER") || name.contains("COMPARATOR")) return "REDSTONE";
        if (name.contains("SPAWNER")) return "SPAWNER";
        if (name.contains("COMMAND") || name.contains("STRUCTURE") || name.contains("JIGSAW")) return "TECHNICAL";
        if (name.contains("SIGN") || name.contains("BANNER") || name.contains("SKULL") || name.contains("HEAD")) return "DECORATIVE";
        return "OTHER";
    }

    /**
     * Take 10 tile entities, 5 mobs, 20 items, 3 entity types, 4 built blocks and 2 redstone
     * types: 150 + 40 + 40 + 15 + 12 = 257. Adding 50 + 20 for redstone gives 327, with no
     * threshold bonuses, capped at 1000.
     */
    private int calculateComplexity(int entityTypes, int tileEntities, int mobCount, int itemCount,
                                    boolean hasRedstone, int redstoneTypes, int builtBlocks) {
        int complexity = tileEntities * 15 + mobCount * 8 + itemCount * 2 + entityTypes * 5 + builtBlocks * 3;
        if (hasRedstone) complexity += 50 + redstoneTypes * 10;
        if (tileEntities > 50) complexity += (tileEntities - 50) * 5;
        if (mobCount > 30) complexity += (mobCount - 30) * 10;
        if (itemCount > 100) complexity += (itemCount - 100);
        return Math.min(complexity, 1000);
    }

    /**
     * With 10 tile entities, 5 mobs, 20 items, density 0.1 and redstone: 5 + 1.5 + 1 + 1 = 8.5,
     * times 1.5 gives 12.75, capped at 100.
     */
    private double calculatePerformanceImpact(int tileEntities, int mobCount, int itemCount, double entityDensity, boolean hasRedstone) {
        double impact = tileEntities * 0.5 + mobCount * 0.3 + itemCount * 0.05 + entityDensity * 10.0;
        if (hasRedstone) impact *= 1.5;
        if (tileEntities > 100) impact *= 2.0;
        return Math.min(impact, 100.0);
    }

    /**
     * Complexity 100 and impact 20 give 40 + 12 = 52. Structures add 20 for 72, and density 1.5
     * adds 15 for 87. The density bonus applies only above 256 non-player entities, and the result
     * is capped at 100.
     */
    private int calculatePriority(int complexity, double performanceImpact, boolean hasStructures, double entityDensity) {
        int priority = (int)(complexity * 0.4 + performanceImpact * 0.6);
        if (hasStructures) priority += 20;
        if (entityDensity > 1.0) priority += (int)(entityDensity * 10.0);
        return Math.min(priority, 100);
    }

    /**
     * Substring tests, so any name containing CHEST or SHULKER matches. Only a _BED suffix counts
     * for beds.
     */
    private boolean isPlayerStructureBlock(Material material) {
        String name = material.name();
        return name.contains("CHEST") || name.contains("FURNACE") || name.contains("CRAFTING") ||
                name.contains("ANVIL") || name.contains("ENCHANTING") || name.contains("BREWING") ||
                name.endsWith("_BED") || name.contains("BEACON") || name.contains("SHULKER") ||
                name.contains("SMOKER") || name.contains("LOOM") || name.contains("GRINDSTONE");
    }

    private boolean isRedstoneComponent(Material material) {
        String name = material.name();
        // Ores and REDSTONE_BLOCK are excluded first, even though their names contain REDSTONE.
        if (name.endsWith("_ORE") || name.equals("REDSTONE_BLOCK")) return false;
        return name.contains("REDSTONE") || name.contains("PISTON") || name.contains("OBSERVER") ||
                name.contains("HOPPER") || name.contains("COMPARATOR") || name.contains("REPEATER") ||
                name.contains("DROPPER") || name.contains("DISPENSER") || name.endsWith("RAIL") ||
                name.contains("LEVER") || name.endsWith("_BUTTON") || name.contains("PRESSURE_PLATE") ||
                name.contains("DAYLIGHT_DETECTOR") || name.contains("SCULK_SENSOR") ||
                name.contains("TRIPWIRE") || name.equals("TARGET") || name.equals("NOTE_BLOCK");
    }

    /**
     * Carries a fresh timestamp, but no caller here ever puts it in the cache.
     */
    private ChunkAnalysisData createEmptyAnalysis() {
        return new ChunkAnalysisData(new HashMap<>(), new HashMap<>(), 0, 0, false, false, false, 0, 0.0, 0, 0, 0, 0.0, 0);
    }

    /**
     * On the primary thread only cached chunks and chunks this thread owns are included; the rest
     * are skipped. On other threads, region tasks are queued and awaited in batches of 24, up to 3
     * seconds per batch. The synchronized list lets those tasks add results from other threads.
     */
    public List<ChunkAnalysisData> analyzeWorld(World world) {
        List<ChunkAnalysisData> results = Collections.synchronizedList(new ArrayList<>());
        Chunk[] loaded = world.getLoadedChunks();
        boolean blocking = !Bukkit.isPrimaryThread();
        List<CompletableFuture<Void>> batch = new ArrayList<>();
        for (Chunk chunk : loaded) {
            ChunkAnalysisData cached = analysisCache.get(new ChunkIdentifier(chunk));
            if (cached != null && !cached.isExpired()) { results.add(cached); continue; }
            if (Scheduler.ownsChunk(chunk)) { results.add(analyze(chunk)); continue; }
            if (!blocking) continue;
            CompletableFuture<Void> f = new CompletableFuture<>();
            Scheduler.runAtChunk(plugin, world, chunk.getX(), chunk.getZ(), () -> {
                try {
                    // Checks again whether the chunk is still loaded, because it may have unloaded
                    // before the task ran; such chunks are left out instead of being added as
                    // empty.
                    if (chunk.isLoaded()) results.add(analyze(chunk));
                } catch (Exception ignored) {
                } finally {
                    // Completing in finally means a failed analysis never makes await wait for the
                    // full timeout.
                    f.complete(null);
                }
            });
            batch.add(f);
            if (batch.size() >= 24) await(batch);
        }
        if (blocking) await(batch);
        return new ArrayList<>(results);
    }

    /**
     * A timeout is ignored and the batch is cleared anyway, so the loop moves on with whatever
     * results arrived.
     */
    private void await(List<CompletableFuture<Void>> batch) {
        if (batch.isEmpty()) return;
        try {
            CompletableFuture.allOf(batch.toArray(new CompletableFuture[0])).get(3, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
        batch.clear();
    }

    /**
     * A null world or an empty result returns a map with only a status key, so callers must check
     * for it. Averages use integer division, so 7 mobs over 2 chunks average 3.
     */
    public Map<String, Object> getWorldStatistics(World world) {
        if (world == null) {
            Map<String, Object> empty = new HashMap<>();
            empty.put("status", "World is null");
            return empty;
        }
        List<ChunkAnalysisData> analyses = analyzeWorld(world);
        Map<String, Object> stats = new HashMap<>();
        if (analyses.isEmpty()) { stats.put("status", "No chunks loaded"); return stats; }

        int totalComplexity = 0, highPriorityChunks = 0, extremeComplexityChunks = 0;
        int structureChunks = 0, redstoneChunks = 0, farmChunks = 0, totalMobs = 0, totalItems = 0, totalTileEntities = 0;
        double totalPerformanceImpact = 0.0;
        long totalMemoryUsage = 0;
        for (ChunkAnalysisData d : analyses) {
            totalComplexity += d.complexity;
            totalPerformanceImpact += d.performanceImpact;
            totalMemoryUsage += d.estimatedMemoryUsage;
            totalMobs += d.mobCount; totalItems += d.itemCount; totalTileEntities += d.tileEntityCount;
            // A chunk counts as extreme from complexity 300, where getComplexityLevel gives EXTREME.
            if (d.priority > 70) highPriorityChunks++;
            if (d.complexity >= 300) extremeComplexityChunks++;
            if (d.hasPlayerStructures) structureChunks++;
            if (d.hasRedstone) redstoneChunks++;
            if (d.hasFarmland) farmChunks++;
        }
        int total = analyses.size();
        stats.put("totalChunks", total);
        stats.put("averageComplexity", totalComplexity / total);
        stats.put("averagePerformanceImpact", totalPerformanceImpact / total);
        // Whole megabytes, truncated: 100 chunks at 8192 bytes each total 819200 bytes, which
        // reports as 0.
        stats.put("totalMemoryUsageMB", totalMemoryUsage / (1024 * 1024));
        stats.put("highPriorityChunks", highPriorityChunks);
        stats.put("extremeComplexityChunks", extremeComplexityChunks);
        stats.put("structureChunks", structureChunks);
        stats.put("redstoneChunks", redstoneChunks);
        stats.put("farmChunks", farmChunks);
        stats.put("totalMobs", totalMobs);
        stats.put("totalItems", totalItems);
        stats.put("totalTileEntities", totalTileEntities);
        stats.put("averageMobsPerChunk", totalMobs / total);
        stats.put("averageTileEntitiesPerChunk", totalTileEntities / total);
        return stats;
    }

    public void clearCache() { analysisCache.clear(); }
    /**
     * Expired entries otherwise stay until a reanalysis overwrites them or clearCache is called.
     */
    public void cleanExpiredCache() { analysisCache.entrySet().removeIf(e -> e.getValue().isExpired()); }

    /**
     * Immutable snapshot of one analysis. The maps are stored as passed in, and timestamp marks
     * creation for the TTL check.
     */
    public static class ChunkAnalysisData {
        public final Map<EntityType, Integer> entityCounts;
        public final Map<String, Integer> blockCategories;
        public final int complexity;
        public final int priority;
        public final long timestamp;
        public final boolean hasPlayerStructures;
        public final boolean hasRedstone;
        public final boolean hasFarmland;
        public final int tileEntityCount;
        public final double entityDensity;
        public final int mobCount;
        public final int passiveEntityCount;
        public final int itemCount;
        public final double performanceImpact;
        public final int estimatedMemoryUsage;

        public ChunkAnalysisData(Map<EntityType,Integer> entityCounts, Map<String,Integer> blockCategories,
                                 int complexity, int priority, boolean hasPlayerStructures, boolean hasRedstone,
                                 boolean hasFarmland, int tileEntityCount, double entityDensity, int mobCount,
                                 int passiveEntityCount, int itemCount, double performanceImpact,
                                 int estimatedMemoryUsage) {
            this.entityCounts = entityCounts; this.blockCategories = blockCategories;
            this.complexity = complexity; this.priority = priority;
            this.hasPlayerStructures = hasPlayerStructures; this.hasRedstone = hasRedstone;
            this.hasFarmland = hasFarmland;
            this.tileEntityCount = tileEntityCount; this.entityDensity = entityDensity; this.mobCount = mobCount;
            this.passiveEntityCount = passiveEntityCount; this.itemCount = itemCount;
            this.performanceImpact = performanceImpact;
            this.estimatedMemoryUsage = estimatedMemoryUsage; this.timestamp = System.currentTimeMillis();
        }

        // ttl is read from config once, in the ChunkAnalyzer constructor
        public boolean isExpired() { return System.currentTimeMillis() - timestamp > cacheTtl; }

        /**
         * Bands are half-open: 149 is MEDIUM, 150 is HIGH, and 300 or more is EXTREME.
         */
        public String getComplexityLevel() {
            if (complexity < 50) return "LOW";
            if (complexity < 150) return "MEDIUM";
            if (complexity < 300) return "HIGH";
            return "EXTREME";
        }

        /**
         * Gives keys such as level-extreme.
         */
        public String getLevelKey() { return "level-" + getComplexityLevel().toLowerCase(); }
    }

    /**
     * Cache key compared by world name and chunk coordinates, so separate Chunk objects for the
     * same spot share one entry.
     */
    public static class ChunkIdentifier {
        public final String worldName;
        public final int x;
        public final int z;

        public ChunkIdentifier(Chunk chunk) {
            this.worldName = chunk.getWorld().getName();
            this.x = chunk.getX();
            this.z = chunk.getZ();
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ChunkIdentifier that)) return false;
            return x == that.x && z == that.z && worldName.equals(that.worldName);
        }

        @Override public int hashCode() { return Objects.hash(worldName, x, z); }
    }
}
