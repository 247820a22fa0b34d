package cm.chunkManager.components;

import cm.chunkManager.utils.Scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Named plugin tasks. Starting a task under a name already in use cancels the old one first, so a
 * name never runs twice.
 */
public class TaskManager {

    private final JavaPlugin plugin;
    private final Map<String, Scheduler.Handle> tasks = new ConcurrentHashMap<>();

    public TaskManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Repeating task on the global (main) thread; delay and period in ticks. */
    public void startTask(String name, Runnable task, long delay, long period) {
        replace(name, Scheduler.runGlobalTimer(plugin, task, delay, period));
    }

    /** Repeating task off the main thread; delay and period in ticks. */
    public void startAsyncTask(String name, Runnable task, long delay, long period) {
        replace(name, Scheduler.runAsyncTimer(plugin, task, delay, period));
    }

    /** One-off task off the main thread. */
    public void runAsyncTask(String name, Runnable task) {
        replace(name, Scheduler.runAsync(plugin, task));
    }

    private void replace(String name, Scheduler.Handle handle) {
        Scheduler.Handle old = tasks.put(name, handle);
        if (old != null) old.cancel();
    }

    /** Cancels every named task, then whatever else the plugin still has scheduled. */
    public void cancelAllTasks() {
        tasks.values().forEach(Scheduler.Handle::cancel);
        tasks.clear();
        Scheduler.cancelTasks(plugin);
    }
}
