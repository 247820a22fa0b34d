// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player clicks (air or a block). */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private boolean cancel;

    public PlayerInteractEvent(Player who) {
        super(who);
    }

    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
