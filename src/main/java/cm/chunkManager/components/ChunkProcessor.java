/*
 * Wraps asynchronous chunk loads with an in-flight counter and success and failure tallies, so
 * callers can throttle how many loads run at once. submitLoadTask does not check the limit itself;
 * it is enforced only by callers that consult hasCapacity or available first. Each submitted load
 * raises the counter once and lowers it once, whether it finishes, fails, times out or throws
 * while starting. After shutdown, new submissions get an already completed null future, while
 * running loads still finish and are counted.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.ChunkUtils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Загрузка чанков с ограничением числа одновременно выполняемых запросов.
 */
public class ChunkProcessor {

    private final JavaPlugin plugin;
    private final AtomicInteger inFlight = new AtomicInteger();
    private final AtomicLong completed = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();

    private volatile int maxInFlight;
    private volatile boolean running = true;

    public ChunkProcessor(JavaPlugin plugin, int maxInFlight) {
        this.plugin = plugin;
        // The limit never goes below 4, so passing 0 or a negative value still allows four loads.
        this.maxInFlight = Math.max(4, maxInFlight);
    }

    public void setMaxInFlight(int maxInFlight) {
        this.maxInFlight = Math.max(4, maxInFlight);
    }

    public boolean hasCapacity() {
        return running && inFlight.get() < maxInFlight;
    }

    public int available() {
        // Clamped at 0 when the limit is lowered below the current count; for example, 10 in
        // flight with a limit of 4 gives 0.
        return Math.max(0, maxInFlight - inFlight.get());
    }

    /**
     * Отправка задачи на асинхронную загрузку чанка
     * @return Future, завершающийся после загрузки (null при ошибке или таймауте)
     */
    public CompletableFuture<Chunk> submitLoadTask(World world, int x, int z) {
        if (!running) {
            return CompletableFuture.completedFuture(null);
        }

        // Incremented before the load starts, so concurrent hasCapacity checks see it at once.
        inFlight.incrementAndGet();
        CompletableFuture<Chunk> future;

        try {
            future = ChunkUtils.getChunkAtAsync(world, x, z, plugin);
        } catch (Throwable t) {
            // A synchronous throw from the load call is counted as a failure and returned as a
            // null result.
            inFlight.decrementAndGet();
            failed.incrementAndGet();
            return CompletableFuture.completedFuture(null);
        }

        // A load taking over 30 seconds completes with a timeout and is counted as failed. A
        // normal completion with a null chunk also counts as failed. In both cases the caller
        // receives null rather than an exception.
        return future
            .orTimeout(30, TimeUnit.SECONDS)
            .whenComplete((c, ex) -> {
                inFlight.decrementAndGet();
                if (ex == null && c != null) {
                    completed.incrementAndGet();
                } else {
                    failed.incrementAndGet();
                }
            })
            .exceptionally(ex -> null); // Подавляем исключения в вызывающем коде
    }

    // ---- Статистика ----

    public int getInFlight() { return inFlight.get(); }
    public int getMaxInFlight() { return maxInFlight; }
    public long getCompleted() { return completed.get(); }
    public long getFailed() { return failed.get(); }

    public void shutdown() {
        // Blocks new submissions only; loads already in flight are not cancelled.
        running = false;
    }
}
