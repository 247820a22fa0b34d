// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

/** A player who may or may not be online. */
public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    Player getPlayer();
    boolean isOp();
}
