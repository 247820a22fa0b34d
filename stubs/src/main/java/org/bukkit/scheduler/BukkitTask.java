// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.scheduler;


/** A scheduled task. */
public interface BukkitTask {
    boolean isCancelled();
    void cancel();
}
