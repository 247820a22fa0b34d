// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.event;

/** Marker for classes holding {@link EventHandler} methods. */
public interface Listener {
}
