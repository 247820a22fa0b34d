/*
 * Learns each player's recent heading and asynchronously requests the chunks that heading points
 * to, and can also load a whole square area on demand. trackPlayerMovement feeds a per-player
 * PlayerMovementPattern. That pattern averages the latest steps into a velocity, scores how
 * straight the path is, and projects a list of ChunkKey targets. Once the score beats the
 * configured threshold, prefetchChunks turns each target into a PrefetchData entry and issues at
 * most one load per entry. Both maps are concurrent and shared with a repeating async cleanup
 * task, which drops cache entries after a minute and patterns idle for two minutes.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.Scheduler;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Предсказывает следующие чанки по паттернам перемещения игроков и заранее их загружает.
 */
public class ChunkPrefetcher {

    private final JavaPlugin plugin;
    private final Map<UUID, PlayerMovementPattern> movementPatterns;
    /**
     * One entry per chunk; the entry's requested flag stops repeat loads until cleanup removes it.
     */
    private final Map<ChunkKey, PrefetchData> prefetchCache;
    private final double confidenceThreshold;
    private final int maxDistance;
    private final boolean enabled;
    private Scheduler.Handle cleanupTask;

    public ChunkPrefetcher(JavaPlugin plugin) {
        this.plugin = plugin;
        this.movementPatterns = new ConcurrentHashMap<>();
        this.prefetchCache = new ConcurrentHashMap<>();
        this.enabled = plugin.getConfig().getBoolean("advanced-features.prefetcher.enabled", true);
        // Clamped to 0.1..1.0, so a config value of 2 becomes 1.0 and 0 becomes 0.1.
        this.confidenceThreshold = Math.max(0.1, Math.min(1.0,
            plugin.getConfig().getDouble("advanced-features.prefetcher.confidence-threshold", 0.7)));
        // Clamped to 1..10 and used as the number of chunks each pattern projects ahead.
        this.maxDistance = Math.max(1, Math.min(10,
            plugin.getConfig().getInt("advanced-features.prefetcher.max-distance", 5)));

        // The timer starts even when the prefetcher is disabled; shutdown cancels it.
        startCleanupTask();
    }

    private void startCleanupTask() {
        // Cutoffs compare against creation time for cache entries and against the last location
        // update for patterns.
        cleanupTask = Scheduler.runAsyncTimer(plugin, () -> {
            long now = System.currentTimeMillis();

            // Очистка старых предзагрузок
            prefetchCache.entrySet().removeIf(e ->
                e.getValue().timestamp < now - 60000); // 1 минута

            // Очистка старых паттернов игроков
            movementPatterns.entrySet().removeIf(e ->
                e.getValue().lastUpdate < now - 120000); // 2 минуты

        }, 600L, 600L); // Каждые 30 секунд
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void trackPlayerMovement(Player player) {
        if (!enabled) return;

        // Created lazily on the first tracked move; the step count is fixed at creation from
        // maxDistance.
        PlayerMovementPattern pattern = movementPatterns.computeIfAbsent(
            player.getUniqueId(), id -> new PlayerMovementPattern(player.getUniqueId(), maxDistance));

        pattern.addLocation(player.getLocation());

        // Предсказание следующих чанков
        if (pattern.getConfidence() > confidenceThreshold) {
            // The confidence check is strict. A pattern below 0.5 confidence predicts an empty
            // list, so with a threshold under 0.5 this branch can run while nothing is loaded.
            List<ChunkKey> predictedChunks = pattern.getPredictedChunks();
            prefetchChunks(player.getWorld(), predictedChunks, pattern.getConfidence());
        }
    }

    private void prefetchChunks(World world, List<ChunkKey> chunks, double confidence) {
        for (int i = 0; i < chunks.size(); i++) {
            ChunkKey key = chunks.get(i);
            // Index 0 keeps the full confidence and each later index loses 15% of it. With
            // confidence 0.8, index 2 gets 0.8 × 0.7 = 0.56, and from index 7 on the value is
            // below zero.
            double priority = confidence * (1.0 - (i * 0.15)); // Чем дальше, тем ниже приоритет

            // The priority is fixed by whichever call first creates the entry; later calls for the
            // same key reuse it unchanged.
            PrefetchData data = prefetchCache.computeIfAbsent(key, k ->
                new PrefetchData(k, priority));

            // compareAndSet lets only one caller issue the load for an entry, even if several
            // threads reach the same key.
            if (data.requested.compareAndSet(false, true)) {
                ChunkUtils.getChunkAtAsync(world, key.x, key.z, plugin)
                    .thenAccept(chunk -> {
                        // isPrefetched is set only on success. A failed load leaves requested
                        // true, so that chunk is not requested again until cleanup discards the
                        // entry.
                        data.isPrefetched.set(true);
                        data.prefetchTask.complete(true);
                    })
                    .exceptionally(ex -> {
                        data.prefetchTask.completeExceptionally(ex);
                        return null;
                    });
            }
        }
    }

    /**
     * Builds a (2·radius+1)² square of chunk keys around the center and loads them nearest first;
     * for example, radius 2 gives 25 keys. A negative radius yields no chunks.
     */
    public void prefetchArea(World world, Location center, int radius) {
        // Shifting by 4 floors the block coordinate to its chunk, so block -1 maps to chunk -1.
        int centerX = center.getBlockX() >> 4;
        int centerZ = center.getBlockZ() >> 4;

        List<ChunkKey> chunks = new ArrayList<>();

        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                chunks.add(new ChunkKey(world.getName(), centerX + x, centerZ + z));
            }
        }

        // Сортировка по расстоянию
        chunks.sort((a, b) -> {
            // Euclidean distance in chunk units. Ties, such as the four direct neighbours at
            // distance 1, keep their insertion order because List.sort is stable.
            double distA = Math.sqrt(Math.pow(a.x - centerX, 2) + Math.pow(a.z - centerZ, 2));
            double distB = Math.sqrt(Math.pow(b.x - centerX, 2) + Math.pow(b.z - centerZ, 2));
            return Double.compare(distA, distB);
        });

        // Confidence 1.0 gives the nearest chunk priority 1.0, and each later one loses the same
        // 15% step per index.
        prefetchChunks(world, chunks, 1.0);
    }

    public Map<String, Object> getPrefetchStatistics() {
        Map<String, Object> stats = new HashMap<>();
        // Counts only entries still in the cache, so loads older than the one-minute cleanup
        // window drop out.
        int totalPrefetched = (int) prefetchCache.values().stream()
            .filter(d -> d.isPrefetched.get())
            .count();
        // Players with fewer than five recorded locations contribute 0.0; with no tracked players
        // the average is 0.
        double avgConfidence = movementPatterns.values().stream()
            .mapToDouble(PlayerMovementPattern::getConfidence)
            .average()
            .orElse(0);

        stats.put("totalPrefetched", totalPrefetched);
        stats.put("cacheSize", prefetchCache.size());
        stats.put("trackedPlayers", movementPatterns.size());
        stats.put("averageConfidence", avgConfidence);

        return stats;
    }

    /**
     * Only the pattern is dropped; that player's cache entries stay until the timed cleanup.
     */
    public void onPlayerQuit(Player player) {
        movementPatterns.remove(player.getUniqueId());
    }

    public void shutdown() {
        if (cleanupTask != null) cleanupTask.cancel();
        // Loads already issued still complete on their PrefetchData objects, which the cache no
        // longer holds.
        prefetchCache.clear();
        movementPatterns.clear();
    }

    // ---- Data классы ----
    public static class ChunkKey {
        /**
         * Identifies a chunk by world name and chunk coordinates. equals and hashCode cover all
         * three, which lets the cache deduplicate requests across worlds.
         */
        public final String world;
        public final int x, z;
        public ChunkKey(String world, int x, int z) {
            this.world = world; this.x = x; this.z = z;
        }
        public ChunkKey(Chunk chunk) {
            this.world = chunk.getWorld().getName();
            this.x = chunk.getX();
            this.z = chunk.getZ();
        }
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ChunkKey)) return false;
            ChunkKey key = (ChunkKey) o;
            return x == key.x && z == key.z && world.equals(key.world);
        }
        @Override public int hashCode() { return Objects.hash(world, x, z); }
    }

    /**
     * Per-chunk prefetch state; timestamp is taken at construction and drives the one-minute
     * expiry.
     */
    public static class PrefetchData {
        public final ChunkKey chunk;
        public final long timestamp;
        public final double priority;
        public final AtomicBoolean isPrefetched;
        public final AtomicBoolean requested = new AtomicBoolean(false);
        /**
         * Completed with true when the load succeeds, or exceptionally with the load's error.
         */
        public final CompletableFuture<Boolean> prefetchTask;

        public PrefetchData(ChunkKey chunk, double priority) {
            this.chunk = chunk;
            this.timestamp = System.currentTimeMillis();
            this.priority = priority;
            this.isPrefetched = new AtomicBoolean(false);
            this.prefetchTask = new CompletableFuture<>();
        }
    }

    // ===== Внутренний класс: Паттерн движения игрока =====
    public static class PlayerMovementPattern {
        /**
         * Keeps a sliding window of recent locations and recomputes velocity, confidence and
         * predicted path on every addition.
         */
        private final UUID playerId;
        private final Deque<Location> history;
        private Vector averageVelocity;
        private List<ChunkKey> predictedPath;
        private double pathConfidence;
        private long lastUpdate;
        private final int steps;

        public PlayerMovementPattern(UUID playerId, int steps) {
            this.playerId = playerId;
            this.steps = steps;
            this.history = new LinkedList<>();
            this.averageVelocity = new Vector(0, 0, 0);
            this.predictedPath = new ArrayList<>();
            this.pathConfidence = 0.0;
            this.lastUpdate = System.currentTimeMillis();
        }

        public void addLocation(Location loc) {
            history.offer(loc);
            // Caps the window at 20 entries by discarding the oldest.
            if (history.size() > 20) history.poll();
            calculatePattern();
            lastUpdate = System.currentTimeMillis();
        }

        private void calculatePattern() {
            // With fewer than three locations, the previous velocity, confidence and path stay as
            // they were.
            if (history.size() < 3) return;
            List<Location> locs = new ArrayList<>(history);
            double totalSpeed = 0;
            Vector totalVelocity = new Vector(0, 0, 0);

            for (int i = 1; i < locs.size(); i++) {
                Location prev = locs.get(i - 1);
                Location curr = locs.get(i);
                Vector vel = curr.toVector().subtract(prev.toVector());
                totalVelocity.add(vel);
                totalSpeed += vel.length();
            }
            // Mean displacement per update: the sum of consecutive differences divided by the
            // number of gaps.
            averageVelocity = totalVelocity.multiply(1.0 / (locs.size() - 1));
            pathConfidence = calculateConfidence();
            predictPath();
        }

        private double calculateConfidence() {
            // Needs at least five locations; until then confidence stays 0 and no path is
            // predicted.
            if (history.size() < 5) return 0.0;
            List<Location> locs = new ArrayList<>(history);
            double variance = 0;
            for (int i = 2; i < locs.size(); i++) {
                Vector v1 = locs.get(i - 1).toVector().subtract(locs.get(i - 2).toVector());
                Vector v2 = locs.get(i).toVector().subtract(locs.get(i - 1).toVector());
                // Near-zero moves have no usable direction, so angles involving them are skipped.
                if (v1.lengthSquared() < 0.001 || v2.lengthSquared() < 0.001) continue;
                double angle = v1.angle(v2);
                variance += angle * angle;
            }
            // Mean squared turn angle. Straight travel gives 0 and confidence 1. A π/2 turn at
            // every step gives π²/4 ≈ 2.47, so confidence is 1 − 2.47/π ≈ 0.21.
            variance /= (locs.size() - 2);
            return Math.max(0, 1 - (variance / Math.PI));
        }

        private void predictPath() {
            predictedPath.clear();
            // Below 0.5 confidence the path is left empty.
            if (history.isEmpty() || pathConfidence < 0.5) return;
            Location last = history.peekLast();
            World world = last.getWorld();
            for (int i = 1; i <= steps; i++) {
                // Each step projects five updates of average velocity ahead, using only X and Z.
                // From x=100 with velocity 2, step 1 lands at 110 (chunk 6) and step 2 at 120
                // (chunk 7).
                double predictX = last.getX() + (averageVelocity.getX() * i * 5);
                double predictZ = last.getZ() + (averageVelocity.getZ() * i * 5);
                // Rounded down before the shift, so -0.5 lies in chunk -1.
                int chunkX = (int) Math.floor(predictX) >> 4;
                int chunkZ = (int) Math.floor(predictZ) >> 4;
                predictedPath.add(new ChunkKey(world.getName(), chunkX, chunkZ));
            }
        }

        /**
         * Returns a copy, so callers cannot alter the stored path.
         */
        public List<ChunkKey> getPredictedChunks() { return new ArrayList<>(predictedPath); }
        public double getConfidence() { return pathConfidence; }
    }
}
