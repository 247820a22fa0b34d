// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.inventory;

/** Slots of item stacks. */
public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    void clear();
    InventoryHolder getHolder();
}
