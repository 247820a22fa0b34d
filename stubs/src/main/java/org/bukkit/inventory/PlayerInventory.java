// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.inventory;

/** A player's own 36 slots. */
public interface PlayerInventory extends Inventory {
}
