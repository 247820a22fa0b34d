// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A dropped item stack. */
public interface Item extends Entity {
    ItemStack getItemStack();
}
