// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit;

import org.bukkit.entity.Player;

/** A player who may or may not be online. */
public interface OfflinePlayer {
    boolean isOnline();
    Player getPlayer();
}
