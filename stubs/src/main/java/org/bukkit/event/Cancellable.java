// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.event;

/** An event whose action a handler can stop. */
public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
