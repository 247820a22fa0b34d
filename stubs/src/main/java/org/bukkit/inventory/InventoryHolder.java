// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.inventory;

/** Something that owns an inventory (menus use it to recognise their own inventories). */
public interface InventoryHolder {
    Inventory getInventory();
}
