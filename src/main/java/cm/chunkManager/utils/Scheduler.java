/*
 * Runs plugin tasks on whichever scheduler the server offers, and reports which platform it is on.
 * When the Folia region classes are present, it reaches the global, async, region and entity
 * schedulers only through reflection. Otherwise it falls back to the standard Bukkit scheduler.
 * Platform flags, scheduler objects and looked-up methods are cached in static fields on first use
 * and reused by every later call. Every scheduling method returns a Handle that wraps whatever
 * task object the platform gave back, so callers can cancel or query it without knowing which
 * platform is running.
 */
package cm.chunkManager.utils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Universal scheduler supporting Bukkit, Paper, and Folia platforms.
 */
public final class Scheduler {

    /**
     * Null means the class probe has not run yet. After the first isFolia call it holds the cached
     * answer for the rest of the run.
     */
    private static Boolean folia = null;
    private static Boolean paper = null;
    /**
     * Each scheduler object is fetched lazily by a static Bukkit getter found through reflection.
     * It is only requested on the Folia path, so these stay null on other platforms.
     */
    private static Object globalScheduler, asyncScheduler, regionScheduler;
    private static Method ownsChunkMethod, ownsEntityMethod;
    private static volatile boolean ownsChecked = false;
    /**
     * Keyed by a caller-chosen string rather than by method name alone. runDelayed, for example,
     * exists on the global, async and region schedulers with different parameter lists, so
     * "global.runDelayed", "async.runDelayed" and "region.runDelayed" must stay separate entries.
     */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    
    private Scheduler() {}
    
    // Reflection helpers
    
    private static Object globalScheduler() throws Exception {
        // The getter is invoked with a null receiver because it is static on Bukkit. A lookup
        // failure throws to the caller, which logs it and returns an empty Handle.
        if (globalScheduler == null) {
            globalScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
        }
        return globalScheduler;
    }
    
    private static Object asyncScheduler() throws Exception {
        if (asyncScheduler == null) {
            asyncScheduler = Bukkit.class.getMethod("getAsyncScheduler").invoke(null);
        }
        return asyncScheduler;
    }
    
    private static Object regionScheduler() throws Exception {
        if (regionScheduler == null) {
            regionScheduler = Bukkit.class.getMethod("getRegionScheduler").invoke(null);
        }
        return regionScheduler;
    }
    
    /**
     * The owner is used only on a cache miss. A later call with the same key returns the cached
     * Method even if a different owner object is passed.
     */
    private static Method method(Object owner, String cacheKey, String name, Class<?>... params) throws Exception {
        Method cached = METHODS.get(cacheKey);
        if (cached == null) {
            cached = owner.getClass().getMethod(name, params);
            METHODS.put(cacheKey, cached);
        }
        return cached;
    }
    
    // Platform detection
    
    public static boolean isFolia() {
        // Folia is detected purely by whether its region server class can be loaded. The result is
        // cached, so the probe runs at most once per value stored.
        if (folia == null) {
            try {
                Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
                folia = true;
            } catch (ClassNotFoundException e) {
                folia = false;
            }
        }
        return folia;
    }
    
    public static boolean isPaper() {
        // Older and newer Paper builds are recognised by two different config classes. Paper
        // counts as true if either of them loads.
        if (paper == null) {
            try {
                Class.forName("com.destroystokyo.paper.PaperConfig");
                paper = true;
            } catch (ClassNotFoundException e) {
                try {
                    Class.forName("io.papermc.paper.configuration.Configuration");
                    paper = true;
                } catch (ClassNotFoundException ex) {
                    paper = false;
                }
            }
        }
        return paper;
    }
    
    public static String platform() {
        if (isFolia()) return "Folia";
        // On Paper the server name is reported as is, except that "CraftBukkit" is turned into
        // "Paper". A fork that names itself "Purpur", for example, returns "Purpur".
        if (isPaper()) {
            String name = Bukkit.getName();
            return name.equalsIgnoreCase("CraftBukkit") ? "Paper" : name;
        }
        // Check for Spigot specifically
        try {
            Class.forName("org.spigotmc.SpigotConfig");
            return "Spigot";
        } catch (ClassNotFoundException e) {
            return Bukkit.getName();
        }
    }
    
    // Ownership checking
    
    private static void checkOwnership() {
        if (!ownsChecked) {
            // The flag is set after the lookup, so a thread that sees it also sees the methods. A
            // failed lookup is not retried; both methods then stay null for the rest of the run.
            try {
                ownsChunkMethod = Bukkit.class.getMethod("isOwnedByCurrentRegion", World.class, int.class, int.class);
                ownsEntityMethod = Bukkit.class.getMethod("isOwnedByCurrentRegion", Entity.class);
            } catch (NoSuchMethodException e) {
                ownsChunkMethod = null;
                ownsEntityMethod = null;
            }
            ownsChecked = true;
        }
    }
    
    public static boolean ownsChunk(World world, int chunkX, int chunkZ) {
        // Outside Folia there is one main thread, so owning a chunk means being on that thread.
        if (!isFolia()) return Bukkit.isPrimaryThread();
        checkOwnership();
        // If the ownership methods could not be found, every chunk is reported as not owned.
        // Callers such as runAtChunk then route the work through the region scheduler instead of
        // running it inline.
        if (ownsChunkMethod == null) return false;
        try {
            // The static method is called with a null receiver. Any invocation error counts as not
            // owned rather than being propagated.
            return (Boolean) ownsChunkMethod.invoke(null, world, chunkX, chunkZ);
        } catch (Exception e) {
            return false;
        }
    }
    
    public static boolean ownsChunk(Chunk chunk) {
        return ownsChunk(chunk.getWorld(), chunk.getX(), chunk.getZ());
    }
    
    public static boolean ownsEntity(Entity entity) {
        if (!isFolia()) return Bukkit.isPrimaryThread();
        checkOwnership();
        if (ownsEntityMethod == null) return false;
        try {
            return (Boolean) ownsEntityMethod.invoke(null, entity);
        } catch (Exception e) {
            return false;
        }
    }
    
    // Global tasks (main thread on other platforms)
    
    public static Handle runGlobal(JavaPlugin plugin, Runnable task) {
        if (isFolia()) {
            try {
                Object scheduler = globalScheduler();
                // The Folia schedulers accept a Consumer instead of a Runnable. The lambda ignores
                // the argument it receives and just runs the task.
                var consumer = (Consumer<Object>) t -> task.run();
                Method method = method(scheduler, "global.run", "run", Plugin.class, Consumer.class);
                return new Handle(method.invoke(scheduler, plugin, consumer));
            } catch (Exception e) {
                plugin.getLogger().warning("Folia global task failed: " + e.getMessage());
                return new Handle(null);
            }
        }
        // A non-Folia global task runs on the main thread at the next tick.
        return new Handle(Bukkit.getScheduler().runTask(plugin, task));
    }
    
    public static Handle runGlobalLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        if (isFolia()) {
            try {
                Object scheduler = globalScheduler();
                var consumer = (Consumer<Object>) t -> task.run();
                Method method = method(scheduler, "global.runDelayed", "runDelayed", 
                    Plugin.class, Consumer.class, long.class);
                // Folia gets a delay of at least one tick, so 0 or a negative delay becomes 1. The
                // Bukkit branch below passes delayTicks through unchanged.
                return new Handle(method.invoke(scheduler, plugin, consumer, Math.max(1, delayTicks)));
            } catch (Exception e) {
                plugin.getLogger().warning("Folia delayed task failed: " + e.getMessage());
                return new Handle(null);
            }
        }
        return new Handle(Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks));
    }
    
    public static Handle runGlobalTimer(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (isFolia()) {
            try {
                Object scheduler = globalScheduler();
                var consumer = (Consumer<Object>) t -> task.run();
                Method method = method(scheduler, "global.runAtFixedRate", "runAtFixedRate",
                    Plugin.class, Consumer.class, long.class, long.class);
                // Both values are clamped to at least one tick. A timer of 0 delay and 0 period
                // therefore starts after 1 tick and repeats every tick.
                return new Handle(method.invoke(scheduler, plugin, consumer, 
                    Math.max(1, delayTicks), Math.max(1, periodTicks)));
            } catch (Exception e) {
                plugin.getLogger().warning("Folia global timer failed: " + e.getMessage());
                return new Handle(null);
            }
        }
        return new Handle(Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks));
    }
    
    // Async tasks
    
    public static Handle runAsync(JavaPlugin plugin, Runnable task) {
        if (isFolia()) {
            try {
                Object scheduler = asyncScheduler();
                var consumer = (Consumer<Object>) t -> task.run();
                Method method = method(scheduler, "async.runNow", "runNow", Plugin.class, Consumer.class);
                return new Handle(method.invoke(scheduler, plugin, consumer));
            } catch (Exception e) {
                plugin.getLogger().warning("Folia async task failed: " + e.getMessage());
                return new Handle(null);
            }
        }
        return new Handle(Bukkit.getScheduler().runTaskAsynchronously(plugin, task));
    }
    
    public static Handle runAsyncLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        if (isFolia()) {
            try {
                Object scheduler = asyncScheduler();
                var consumer = (Consumer<Object>) t -> task.run();
                // The async scheduler takes wall-clock time, so ticks are converted at 50 ms each.
                // 20 ticks become 1000 ms, and 0 or a negative value becomes 1 ms.
                long delayMs = Math.max(1, delayTicks * 50);
                Method method = method(scheduler, "async.runDelayed", "runDelayed",
                    Plugin.class, Consumer.class, long.class, TimeUnit.class);
                return new Handle(method.invoke(scheduler, plugin, consumer, delayMs, TimeUnit.MILLISECONDS));
            } catch (Exception e) {
                plugin.getLogger().warning("Folia async delayed failed: " + e.getMessage());
                return new Handle(null);
            }
        }
        return new Handle(Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, delayTicks));
    }
    
    public static Handle runAsyncTimer(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (isFolia()) {
            try {
                Object scheduler = asyncScheduler();
                var consumer = (Consumer<Object>) t -> task.run();
                long delayMs = Math.max(1, delayTicks * 50);
                // The period is converted the same way: periodTicks of 40 gives 2000 ms. On Folia
                // these async timers therefore keep real time rather than following the server
                // tick rate.
                long periodMs = Math.max(1, periodTicks * 50);
                Method method = method(scheduler, "async.runAtFixedRate", "runAtFixedRate",
                    Plugin.class, Consumer.class, long.class, long.class, TimeUnit.class);
                return new Handle(method.invoke(scheduler, plugin, consumer, delayMs, periodMs, TimeUnit.MILLISECONDS));
            } catch (Exception e) {
                plugin.getLogger().warning("Folia async timer failed: " + e.getMessage());
                return new Handle(null);
            }
        }
        return new Handle(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks));
    }
    
    // Region-specific tasks for Folia safety
    
    public static Handle runAt(JavaPlugin plugin, Location location, Runnable task) {
        if (isFolia()) {
            try {
                Object scheduler = regionScheduler();
                // The region scheduler's execute method returns no task object, so the Handle
                // below wraps null. Its cancel does nothing, and isCancelled reports true right
                // away.
                method(scheduler, "region.executeLoc", "execute", Plugin.class, Location.class, Runnable.class)
                    .invoke(scheduler, plugin, location, task);
                return new Handle(null);
            } catch (Exception e) {
                plugin.getLogger().warning("Folia region task failed: " + e.getMessage());
                return new Handle(null);
            }
        }
        // Outside Folia the location is not used, and the task is queued for the main thread.
        return new Handle(Bukkit.getScheduler().runTask(plugin, task));
    }
    
    public static void runAtChunk(JavaPlugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
        // Runs the task inline when the calling thread already owns the chunk, which on non-Folia
        // means being on the main thread. No Handle is returned in any branch, so the work cannot
        // be cancelled through this method.
        if (ownsChunk(world, chunkX, chunkZ)) {
            // Already owned - execute immediately
            task.run();
        } else if (isFolia()) {
            try {
                Object scheduler = regionScheduler();
                // The int chunk coordinates are passed boxed through invoke, and reflection
                // unboxes them to match the int.class parameters.
                method(scheduler, "region.executeChunk", "execute",
                    Plugin.class, World.class, int.class, int.class, Runnable.class)
                    .invoke(scheduler, plugin, world, chunkX, chunkZ, task);
            } catch (Exception e) {
                plugin.getLogger().warning("Folia chunk task failed: " + e.getMessage());
            }
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }
    
    public static Handle runAtChunkLater(JavaPlugin plugin, World world, int chunkX, int chunkZ, 
                                         Runnable task, long delayTicks) {
        if (isFolia()) {
            try {
                Object scheduler = regionScheduler();
                var consumer = (Consumer<Object>) t -> task.run();
                Method method = method(scheduler, "region.runDelayed", "runDelayed",
                    Plugin.class, World.class, int.class, int.class, Consumer.class, long.class);
                return new Handle(method.invoke(scheduler, plugin, world, chunkX, chunkZ, consumer, Math.max(1, delayTicks)));
            } catch (Exception e) {
                plugin.getLogger().warning("Folia region delayed failed: " + e.getMessage());
                return new Handle(null);
            }
        }
        // Outside Folia the world and chunk coordinates are ignored, and the delay is not clamped.
        return new Handle(Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks));
    }
    
    public static Handle runAtChunkTimer(JavaPlugin plugin, World world, int chunkX, int chunkZ,
                                         Runnable task, long delayTicks, long periodTicks) {
        if (isFolia()) {
            try {
                Object scheduler = regionScheduler();
                var consumer = (Consumer<Object>) t -> task.run();
                // Uses a separate cache key from the global and async runAtFixedRate entries
                // because the parameter list includes the world and chunk coordinates.
                Method method = method(scheduler, "region.runAtFixedRate", "runAtFixedRate",
                    Plugin.class, World.class, int.class, int.class, Consumer.class, long.class, long.class);
                return new Handle(method.invoke(scheduler, plugin, world, chunkX, chunkZ, consumer, 
                    Math.max(1, delayTicks), Math.max(1, periodTicks)));
            } catch (Exception e) {
                plugin.getLogger().warning("Folia region timer failed: " + e.getMessage());
                return new Handle(null);
            }
        }
        return new Handle(Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks));
    }
    
    // Entity-specific tasks
    
    public static Handle runEntity(JavaPlugin plugin, Entity entity, Runnable task) {
        if (isFolia()) {
            try {
                // The entity's scheduler and its run method are looked up on every call rather
                // than through the METHODS cache.
                Object scheduler = entity.getClass().getMethod("getScheduler").invoke(entity);
                var consumer = (Consumer<Object>) t -> task.run();
                Method method = scheduler.getClass().getMethod("run", Plugin.class, Consumer.class, Runnable.class);
                // The third argument is the callback for when the entity is no longer valid. It is
                // passed as null, so nothing runs in that case.
                return new Handle(method.invoke(scheduler, plugin, consumer, null));
            } catch (Exception e) {
                plugin.getLogger().warning("Folia entity task failed: " + e.getMessage());
                return new Handle(null);
            }
        }
        // On the main thread the task runs at once, and the returned Handle wraps null. Off the
        // main thread it is queued for the next tick.
        if (Bukkit.isPrimaryThread()) {
            task.run();
            return new Handle(null);
        }
        return new Handle(Bukkit.getScheduler().runTask(plugin, task));
    }
    
    // Cancellation
    
    public static void cancelTasks(JavaPlugin plugin) {
        if (isFolia()) {
            try {
                // Only the global and async schedulers are asked to cancel this plugin's tasks
                // here. Region and entity tasks are not touched by this call.
                Object globalSched = globalScheduler();
                method(globalSched, "global.cancelTasks", "cancelTasks", Plugin.class).invoke(globalSched, plugin);
                Object asyncSched = asyncScheduler();
                method(asyncSched, "async.cancelTasks", "cancelTasks", Plugin.class).invoke(asyncSched, plugin);
            } catch (Exception e) {
                // If the global cancel throws, the async cancel is skipped, because both calls
                // share one try block.
                plugin.getLogger().warning("Folia cancel tasks failed: " + e.getMessage());
            }
        } else {
            Bukkit.getScheduler().cancelTasks(plugin);
        }
    }
    
    public static class Handle {
        /**
         * Holds a BukkitTask, a Folia task object, or null when the platform returned nothing or
         * scheduling failed.
         */
        private final Object task;
        
        Handle(Object task) {
            this.task = task;
        }
        
        public void cancel() {
            if (task != null) {
                try {
                    if (task instanceof org.bukkit.scheduler.BukkitTask bt) {
                        bt.cancel();
                    } else {
                        // Folia task objects are reached by looking up a no-argument cancel method
                        // by name. Any failure is silently ignored.
                        task.getClass().getMethod("cancel").invoke(task);
                    }
                } catch (Exception ignored) {}
            }
        }
        
        public boolean isCancelled() {
            // A null task is treated as already cancelled. This covers failed scheduling and
            // methods that return no task object.
            if (task == null) return true;
            try {
                return task instanceof org.bukkit.scheduler.BukkitTask bt 
                    ? bt.isCancelled()
                    : (Boolean) task.getClass().getMethod("isCancelled").invoke(task);
            } catch (Exception e) {
                // An error while querying also reports cancelled, so callers that poll this will
                // stop instead of looping.
                return true;
            }
        }
    }
}
