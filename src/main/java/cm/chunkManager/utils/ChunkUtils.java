package cm.chunkManager.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Chunk utility methods with Paper-optimized fast paths.
 *
 * Reflectively probes Paper-only APIs once and falls back to synchronous
 * equivalents when they are missing, so the same call sites work on every
 * supported platform.
 */
public final class ChunkUtils {

    // Paper-only APIs, probed reflectively so the plugin still loads (and
    // async loads still function, synchronously) on non-Paper servers.
    private static Method getChunkAtAsyncMethod;   // World#getChunkAtAsync(int,int)
    private static Method liveTileEntitiesMethod;  // Chunk#getTileEntities(boolean) — called without snapshot
    private static Method entityCountMethod;       // World#getEntityCount()
    private static Method tileEntityCountMethod;   // World#getTileEntityCount()
    private static Method chunkCountMethod;        // World#getChunkCount()
    private static Method serverTpsMethod;         // Server#getTPS()
    private static Method serverTickTimeMethod;    // Server#getAverageTickTime()
    private static Object nmsServer;               // MinecraftServer instance (reflective NMS access)
    private static Field recentTps;                // MinecraftServer#recentTps
    /**
     * Each flag is set after its probes ran, so a thread that sees it set also sees their results.
     * A method that isn't found stays null and selects the fallback path.
     */
    private static volatile boolean methodsChecked;
    private static volatile boolean nmsChecked;

    /** Queued synchronous-fallback loads (see {@link #drainSyncLoads(int)}). */
    private static final Queue<Object[]> SYNC_LOADS = new ConcurrentLinkedQueue<>();

    private static void checkMethods() {
        if (!methodsChecked) {
            getChunkAtAsyncMethod = find(World.class,
                    "getChunkAtAsync", int.class, int.class);
            liveTileEntitiesMethod = find(Chunk.class, "getTileEntities", boolean.class);
            entityCountMethod = find(World.class, "getEntityCount");
            tileEntityCountMethod = find(World.class, "getTileEntityCount");
            chunkCountMethod = find(World.class, "getChunkCount");
            serverTpsMethod = find(org.bukkit.Server.class, "getTPS");
            serverTickTimeMethod = find(org.bukkit.Server.class, "getAverageTickTime");
            methodsChecked = true;
        }
    }

    /**
     * getMethod finds public methods only, including inherited ones.
     */
    private static Method find(Class<?> owner, String name, Class<?>... params) {
        try {
            return owner.getMethod(name, params);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private ChunkUtils() {
    }

    public static boolean isPaperServer() {
        return Scheduler.isPaper();
    }

    /**
     * Load a chunk asynchronously (Paper's native async chunk loading).
     */
    public static CompletableFuture<Chunk> getChunkAtAsync(World world, int x, int z, JavaPlugin plugin) {
        checkMethods();

        // If the reflective call throws, the request falls back to the queued path below.
        if (getChunkAtAsyncMethod != null) {
            try {
                @SuppressWarnings("unchecked")
                CompletableFuture<Chunk> future =
                        (CompletableFuture<Chunk>) getChunkAtAsyncMethod.invoke(world, x, z);
                return future;
            } catch (Exception ignored) {
            }
        }
        return getChunkSync(world, x, z, plugin);
    }

    /** Whether the running platform provides native async chunk loading (Paper API). */
    public static boolean hasAsyncLoads() {
        checkMethods();
        return getChunkAtAsyncMethod != null;
    }

    /**
     * Fallback when native async loading is unavailable. On the main thread an
     * already-loaded chunk completes the future immediately; every other request
     * is queued and completed later by {@link #drainSyncLoads(int)}.
     */
    private static CompletableFuture<Chunk> getChunkSync(World world, int x, int z,
                                                          JavaPlugin plugin) {
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        // Off the main thread, even an already-loaded chunk is queued.
        if (Bukkit.isPrimaryThread() && world.isChunkLoaded(x, z)) {
            // Already loaded: cheap to return immediately on the main thread.
            future.complete(world.getChunkAt(x, z));
        } else {
            // Not loaded (or not on the main thread): queue it for the throttled drain.
            SYNC_LOADS.add(new Object[] {world, x, z, future});
        }
        // A queued future completes only when drainSyncLoads later reaches its entry.
        return future;
    }

    public static int pendingSyncLoads() {
        return SYNC_LOADS.size();
    }

    /**
     * Resolve up to {@code budget} queued chunk loads. Meant to be called on the
     * main thread; bounded per call so a burst of requests is spread over many
     * ticks.
     */
    public static void drainSyncLoads(int budget) {
        // A budget of 0 or less resolves nothing. The loop also stops early once the queue is
        // empty.
        for (int done = 0; done < budget; done++) {
            Object[] job = SYNC_LOADS.poll();
            if (job == null) return;
            World world = (World) job[0];
            @SuppressWarnings("unchecked")
            CompletableFuture<Chunk> future = (CompletableFuture<Chunk>) job[3];
            try {
                // A failed load completes the future exceptionally, so waiting callers are not
                // left hanging.
                future.complete(world.getChunkAt((Integer) job[1], (Integer) job[2]));
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        }
    }

    /**
     * Load a chunk asynchronously and run the callback on the global scheduler once it is ready.
     */
    public static void loadChunkAsync(World world, int x, int z, JavaPlugin plugin, Runnable callback) {
        // thenRun skips the callback when the load fails. The callback is moved to the global
        // scheduler because the future may complete on any thread.
        getChunkAtAsync(world, x, z, plugin).thenRun(() -> {
            if (callback != null) {
                Scheduler.runGlobal(plugin, callback);
            }
        });
    }

    /**
     * Tile entity count, preferring the non-snapshot {@code getTileEntities(boolean)} variant.
     */
    public static int countTileEntities(Chunk chunk) {
        checkMethods();
        try {
            if (liveTileEntitiesMethod != null) {
                // The argument false asks for the live tile entities, not copies.
                return ((Object[]) liveTileEntitiesMethod.invoke(chunk, false)).length;
            }
            return chunk.getTileEntities().length;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Tile entities, preferring the non-snapshot variant. */
    public static BlockState[] tileEntities(Chunk chunk) {
        checkMethods();
        try {
            if (liveTileEntitiesMethod != null) {
                return (BlockState[]) liveTileEntitiesMethod.invoke(chunk, false);
            }
            return chunk.getTileEntities();
        } catch (Exception e) {
            return new BlockState[0];
        }
    }

    /**
     * Count entities in a chunk, or -1 ("unknown") when the current thread does
     * not own the chunk or the read fails.
     */
    public static int countEntities(Chunk chunk) {
        // The chunk is not read from a thread that doesn't own it. -1 tells callers the count is
        // unknown, not zero.
        if (!Scheduler.ownsChunk(chunk)) {
            return -1;
        }
        try {
            return chunk.getEntities().length;
        } catch (Exception e) {
            return -1;
        }
    }

    /** World entity count where the platform exposes one, or -1 (unknown). */
    public static int worldEntityCount(World world) {
        checkMethods();
        if (entityCountMethod != null) {
            try {
                return ((Integer) entityCountMethod.invoke(world)).intValue();
            } catch (Exception ignored) {
                // Fall through to the world-level enumeration.
            }
        }
        // With the API missing or failing on Folia, the answer stays unknown.
        if (Scheduler.isFolia()) {
            // No world-wide entity enumeration on Folia.
            return -1;
        }
        try {
            return world.getEntities().size();
        } catch (Exception e) {
            return -1;
        }
    }

    /** World tile-entity count where the platform exposes one, or -1 if unavailable. */
    public static int worldTileEntityCount(World world) {
        checkMethods();
        if (tileEntityCountMethod != null) {
            try {
                return ((Integer) tileEntityCountMethod.invoke(world)).intValue();
            } catch (Exception e) {
                return -1;
            }
        }
        // Unlike worldEntityCount, there is no enumeration fallback here.
        return -1;
    }

    /**
     * Loaded chunk count of a world, using World#getChunkCount where available
     * and falling back to enumerating the loaded chunks.
     */
    public static int loadedChunkCount(World world) {
        checkMethods();
        if (chunkCountMethod != null) {
            try {
                return ((Integer) chunkCountMethod.invoke(world)).intValue();
            } catch (Exception ignored) {
            }
        }
        try {
            return world.getLoadedChunks().length;
        } catch (Exception e) {
            // A failure reports 0 here, not -1.
            return 0;
        }
    }

    /**
     * The server's own TPS (first entry of Server#getTPS), capped at 20, or -1
     * when the API is absent or reports no positive value.
     */
    public static double nativeTps() {
        checkMethods();
        if (serverTpsMethod != null) {
            try {
                double[] tps = (double[]) serverTpsMethod.invoke(Bukkit.getServer());
                // The first entry is used, and a value just above 20, such as 20.02, is capped to
                // 20.0.
                return tps != null && tps.length > 0 && tps[0] > 0 ? Math.min(20.0, tps[0]) : -1D;
            } catch (Exception ignored) {
            }
        }
        return -1D;
    }

    /**
     * The server's average tick time in ms, or -1 when the API is absent or
     * reports no positive value.
     */
    public static double nativeTickTime() {
        checkMethods();
        if (serverTickTimeMethod != null) {
            try {
                // A null result fails to unbox and falls through to -1.
                double ms = (Double) serverTickTimeMethod.invoke(Bukkit.getServer());
                return ms > 0 ? ms : -1D;
            } catch (Exception ignored) {
            }
        }
        return -1D;
    }

    private static void checkNms() {
        if (!nmsChecked) {
            // Only one attempt is made. If lookup fails, NMS TPS stays unavailable until restart.
            try {
                Class<?> cls = Class.forName("net.minecraft.server.MinecraftServer");
                // A static method, so invoke takes a null receiver.
                nmsServer = cls.getMethod("getServer").invoke(null);
                recentTps = cls.getField("recentTps");
            } catch (Throwable ignored) {
                nmsServer = null;
                recentTps = null;
            }
            nmsChecked = true;
        }
    }

    /**
     * MinecraftServer#recentTps[0] read reflectively, capped at 20, or -1 when
     * unavailable or not positive.
     */
    public static double nmsTps() {
        checkNms();
        if (nmsServer == null || recentTps == null) {
            return -1D;
        }
        try {
            double[] tps = (double[]) recentTps.get(nmsServer);
            return tps != null && tps.length > 0 && tps[0] > 0 ? Math.min(20.0, tps[0]) : -1D;
        } catch (Throwable e) {
            return -1D;
        }
    }

    /** Rough tick-time estimate (ms) derived from a TPS value. */
    public static double tickTimeFromTps(double tps) {
        // TPS is clamped to 0..20, then each missing TPS adds 25 ms on top of a 25 ms base. 20 TPS
        // gives 25, 19 gives 50, and 0 or below gives 525.
        return Math.max(0.0, 25.0 + (20.0 - Math.min(20.0, Math.max(0.0, tps))) * 25.0);
    }

    /** Whether the chunk has been generated; false if the check is unsupported or fails. */
    public static boolean isGenerated(World world, int x, int z) {
        try {
            // Throwable also covers servers whose API lacks this method.
            return world.isChunkGenerated(x, z);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The first of the given names that is a {@link Particle} constant on the
     * running server, or null if none is.
     */
    public static Particle particle(String... names) {
        // Names are tried in the given order, and the first match wins. With no names, or none
        // valid, the result is null.
        for (String name : names) {
            try {
                return Particle.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                // Unknown on this version; try the next name.
            }
        }
        return null;
    }
}
