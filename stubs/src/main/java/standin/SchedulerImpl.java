// Stand-in server for the Bukkit/Paper API, written for this project.
package standin;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import io.papermc.paper.threadedregions.scheduler.*;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.*;

/**
 * All tasks, counted in ticks of the main thread. Sync, global, region and entity tasks run on the
 * main thread (the one region of Folia mode); async tasks are handed to a small pool when due.
 * Folia's async scheduler takes wall-clock time, turned into ticks at 50 ms each.
 */
public class SchedulerImpl implements BukkitScheduler {
    enum Kind { SYNC, ASYNC, GLOBAL, REGION, ENTITY, FOLIA_ASYNC }

    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> active = new ConcurrentHashMap<>();
    private final Queue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.<Task>comparingLong(t -> t.due).thenComparingInt(t -> t.id));
    final ExecutorService pool;

    final GlobalRegionScheduler global = new Global();
    final AsyncScheduler async = new Async();
    final RegionScheduler region = new Region();

    SchedulerImpl(StandInServer server) {
        this.server = server;
        AtomicInteger n = new AtomicInteger();
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "Stand-in async " + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    /** One task of any scheduler; it is Folia's ScheduledTask itself. */
    public final class Task implements ScheduledTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Kind kind;
        final long period;
        final EntityImpl entity;
        final Runnable retired;
        Runnable body;
        volatile long due;
        volatile ExecutionState state = ExecutionState.IDLE;

        Task(Plugin owner, Kind kind, long period, EntityImpl entity, Runnable retired) {
            if (owner == null) throw new IllegalArgumentException("Plugin cannot be null");
            // This throws IllegalStateException, while the Bukkit scheduler throws
            // IllegalPluginAccessException for a disabled plugin, so a catch for that type does
            // not match here.
            if (!owner.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
            this.owner = owner;
            this.kind = kind;
            this.period = period;
            this.entity = entity;
            this.retired = retired;
        }

        void run() {
            if (isCancelled()) return;
            if (entity != null && (entity.isDead() || entity instanceof PlayerImpl p && !p.isOnline())) {
                state = ExecutionState.CANCELLED;
                active.remove(id);
                if (retired != null) retired.run();
                return;
            }
            state = ExecutionState.RUNNING;
            try {
                body.run();
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Plugin " + owner.getDescription().getFullName()
                        + " generated an exception while executing task " + id, t);
            } finally {
                if (state == ExecutionState.CANCELLED_RUNNING || state == ExecutionState.CANCELLED) state = ExecutionState.CANCELLED;
                else if (period > 0) state = ExecutionState.IDLE;
                else { state = ExecutionState.FINISHED; active.remove(id); }
            }
        }

        @Override public ExecutionState getExecutionState() { return state; }

        @Override
        public CancelledState cancel() {
            ExecutionState s = state;
            active.remove(id);
            switch (s) {
                case IDLE: state = ExecutionState.CANCELLED; return CancelledState.CANCELLED_BY_CALLER;
                case RUNNING:
                    state = ExecutionState.CANCELLED_RUNNING;
                    return period > 0 ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.RUNNING;
                case FINISHED: return CancelledState.ALREADY_EXECUTED;
                case CANCELLED_RUNNING: return CancelledState.NEXT_RUNS_CANCELLED_ALREADY;
                default: return CancelledState.CANCELLED_ALREADY;
            }
        }
    }

    /** Bukkit's view of a task. */
    public static final class Handle implements BukkitTask {
        private final Task task;

        Handle(Task task) { this.task = task; }

        @Override public boolean isCancelled() { return task.isCancelled(); }
        @Override public void cancel() { task.cancel(); }
    }

    private Task schedule(Plugin plugin, Kind kind, Runnable body, long delay, long period, EntityImpl entity, Runnable retired) {
        Task t = new Task(plugin, kind, period, entity, retired);
        t.body = body;
        t.due = server.currentTick() + Math.max(1, delay);
        active.put(t.id, t);
        incoming.add(t);
        return t;
    }

    private Task schedule(Plugin plugin, Kind kind, Consumer<ScheduledTask> body, long delay, long period, EntityImpl entity, Runnable retired) {
        Task[] holder = new Task[1];
        Task t = schedule(plugin, kind, () -> body.accept(holder[0]), delay, period, entity, retired);
        holder[0] = t;
        return t;
    }

    /** Main thread, each tick: runs (or hands to the pool) every task due by now. */
    void tick(long now) {
        for (Task t; (t = incoming.poll()) != null; ) queue.add(t);
        while (!queue.isEmpty() && queue.peek().due <= now) {
            Task t = queue.poll();
            if (t.isCancelled()) continue;
            if (t.kind == Kind.ASYNC || t.kind == Kind.FOLIA_ASYNC) pool.execute(t::run);
            else t.run();
            if (t.period > 0 && !t.isCancelled()) {
                t.due = now + t.period;
                incoming.add(t);
            }
        }
    }

    /** Cancels the tasks of a plugin, of the given kinds (all kinds when none are given). */
    void cancel(Plugin plugin, Kind... kinds) {
        for (Task t : active.values()) {
            if (t.owner != plugin) continue;
            boolean match = kinds.length == 0;
            for (Kind k : kinds) match |= t.kind == k;
            if (match) t.cancel();
        }
    }

    private void bukkitOnly() {
        if (server.folia) throw new UnsupportedOperationException("Bukkit scheduler is not supported on Folia; use the region schedulers");
    }

    // ---- BukkitScheduler ----

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return runTaskTimer(p, r, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return runTaskTimer(p, r, delay, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) {
        bukkitOnly();
        return new Handle(schedule(p, Kind.SYNC, r, delay, Math.max(0, period), null, null));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) {
        bukkitOnly();
        Task t = new Task(p, Kind.ASYNC, 0, null, null);
        t.body = r;
        active.put(t.id, t);
        pool.execute(t::run);
        return new Handle(t);
    }

    @Override public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return runTaskTimerAsynchronously(p, r, delay, 0); }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) {
        bukkitOnly();
        return new Handle(schedule(p, Kind.ASYNC, r, delay, Math.max(0, period), null, null));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        bukkitOnly();
        cancel(plugin, Kind.SYNC, Kind.ASYNC);
    }

    // ---- Folia schedulers ----

    private static long ticks(long delay) {
        if (delay < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        return delay;
    }

    private static long ticks(long time, TimeUnit unit) {
        return Math.max(1, (unit.toMillis(time) + 49) / 50);
    }

    public final class Global implements GlobalRegionScheduler {
        @Override public ScheduledTask run(Plugin p, Consumer<ScheduledTask> c) { return schedule(p, Kind.GLOBAL, c, 1, 0, null, null); }
        @Override public ScheduledTask runDelayed(Plugin p, Consumer<ScheduledTask> c, long d) { return schedule(p, Kind.GLOBAL, c, ticks(d), 0, null, null); }
        @Override public ScheduledTask runAtFixedRate(Plugin p, Consumer<ScheduledTask> c, long d, long period) { return schedule(p, Kind.GLOBAL, c, ticks(d), ticks(period), null, null); }
        @Override public void cancelTasks(Plugin p) { cancel(p, Kind.GLOBAL); }
    }

    public final class Async implements AsyncScheduler {
        @Override
        public ScheduledTask runNow(Plugin p, Consumer<ScheduledTask> c) {
            Task t = new Task(p, Kind.FOLIA_ASYNC, 0, null, null);
            t.body = () -> c.accept(t);
            active.put(t.id, t);
            pool.execute(t::run);
            return t;
        }

        @Override
        public ScheduledTask runDelayed(Plugin p, Consumer<ScheduledTask> c, long delay, TimeUnit unit) {
            return schedule(p, Kind.FOLIA_ASYNC, c, ticks(delay, unit), 0, null, null);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin p, Consumer<ScheduledTask> c, long delay, long period, TimeUnit unit) {
            if (period < 1) throw new IllegalArgumentException("Period may not be <= 0");
            return schedule(p, Kind.FOLIA_ASYNC, c, ticks(delay, unit), ticks(period, unit), null, null);
        }

        @Override public void cancelTasks(Plugin p) { cancel(p, Kind.FOLIA_ASYNC); }
    }

    public final class Region implements RegionScheduler {
        /**
         * The world and block coordinates are ignored, and the task joins the single main-thread
         * queue. On Folia it would run on the thread that owns that region.
         */
        @Override public void execute(Plugin p, World w, int x, int z, Runnable r) { schedule(p, Kind.REGION, r, 1, 0, null, null); }
        @Override public ScheduledTask runDelayed(Plugin p, World w, int x, int z, Consumer<ScheduledTask> c, long d) { return schedule(p, Kind.REGION, c, ticks(d), 0, null, null); }

        @Override
        public ScheduledTask runAtFixedRate(Plugin p, World w, int x, int z, Consumer<ScheduledTask> c, long d, long period) {
            return schedule(p, Kind.REGION, c, ticks(d), ticks(period), null, null);
        }
    }

    EntityScheduler entityScheduler(EntityImpl entity) { return new ForEntity(entity); }

    /** Tasks following one entity; null / false when the entity is already gone. */
    public final class ForEntity implements EntityScheduler {
        private final EntityImpl entity;

        ForEntity(EntityImpl entity) { this.entity = entity; }

        private boolean gone() { return entity.isDead() || entity instanceof PlayerImpl p && !p.isOnline(); }

        @Override
        public ScheduledTask run(Plugin p, Consumer<ScheduledTask> c, Runnable retired) {
            return gone() ? null : schedule(p, Kind.ENTITY, c, 1, 0, entity, retired);
        }
    }
}
