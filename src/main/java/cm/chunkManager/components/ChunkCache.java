package cm.chunkManager.components;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Three stores keyed by world name and chunk coordinates: the load queue (FIFO, no duplicates),
 * the keep-loaded set (chunks preloaded for players) and the cache of recently unloaded chunks
 * (bounded by maxSize, oldest evicted first; entries older than the expiration no longer count).
 */
public class ChunkCache {

    private final int maxSize;
    private final long expirationMs;

    /** Insertion order is the queue order; the set itself refuses duplicates. Guarded by itself. */
    private final LinkedHashSet<ChunkKey> queue = new LinkedHashSet<>();
    private final Set<ChunkKey> keepLoaded = ConcurrentHashMap.newKeySet();
    /** Key → time it was cached (ms). Access order stays insertion order; guarded by itself. */
    private final LinkedHashMap<ChunkKey, Long> cache = new LinkedHashMap<>();

    /** The plugin is not kept: the cache needs nothing from it. */
    public ChunkCache(JavaPlugin plugin, int maxSize, long expirationMs) {
        this.maxSize = Math.max(1, maxSize);
        this.expirationMs = expirationMs;
    }

    // ---- load queue ----

    public void addToQueue(Chunk chunk) {
        addToQueue(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
    }

    /** A key already waiting keeps its place. */
    public void addToQueue(String world, int x, int z) {
        synchronized (queue) {
            queue.add(new ChunkKey(world, x, z));
        }
    }

    /** The oldest key, or null when the queue is empty. */
    public ChunkKey pollFromQueue() {
        synchronized (queue) {
            Iterator<ChunkKey> it = queue.iterator();
            if (!it.hasNext()) return null;
            ChunkKey key = it.next();
            it.remove();
            return key;
        }
    }

    public boolean isQueueEmpty() {
        synchronized (queue) {
            return queue.isEmpty();
        }
    }

    public int getQueueSize() {
        synchronized (queue) {
            return queue.size();
        }
    }

    // ---- keep-loaded set ----

    public void addToKeepLoaded(String world, int x, int z) {
        keepLoaded.add(new ChunkKey(world, x, z));
    }

    public boolean shouldKeepLoaded(Chunk chunk) {
        return keepLoaded.contains(new ChunkKey(chunk));
    }

    public boolean shouldKeepLoaded(String world, int x, int z) {
        return keepLoaded.contains(new ChunkKey(world, x, z));
    }

    public void removeFromKeepLoaded(Chunk chunk) {
        keepLoaded.remove(new ChunkKey(chunk));
    }

    public int getKeepLoadedSize() {
        return keepLoaded.size();
    }

    // ---- recently unloaded ----

    /** Caching a chunk again renews its time and moves it to the young end. */
    public void addToCache(Chunk chunk) {
        ChunkKey key = new ChunkKey(chunk);
        synchronized (cache) {
            cache.remove(key);
            cache.put(key, System.currentTimeMillis());
            Iterator<ChunkKey> it = cache.keySet().iterator();
            while (cache.size() > maxSize && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    /** True only for an entry younger than the expiration. */
    public boolean isCached(Chunk chunk) {
        Long at;
        synchronized (cache) {
            at = cache.get(new ChunkKey(chunk));
        }
        return at != null && System.currentTimeMillis() - at < expirationMs;
    }

    /** Drops cache entries older than the expiration. */
    public void cleanExpiredCache() {
        long cutoff = System.currentTimeMillis() - expirationMs;
        synchronized (cache) {
            cache.values().removeIf(at -> at <= cutoff);
        }
    }

    public void clearAll() {
        synchronized (queue) {
            queue.clear();
        }
        keepLoaded.clear();
        synchronized (cache) {
            cache.clear();
        }
    }

    /** A chunk position: world name and chunk coordinates. */
    public static final class ChunkKey {
        public final String world;
        public final int x;
        public final int z;

        public ChunkKey(String world, int x, int z) {
            this.world = world;
            this.x = x;
            this.z = z;
        }

        ChunkKey(Chunk chunk) {
            this(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ChunkKey k && x == k.x && z == k.z && world.equals(k.world);
        }

        @Override
        public int hashCode() {
            return Objects.hash(world, x, z);
        }
    }
}
