// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.entity;

import org.bukkit.inventory.*;

/** A human: has an inventory and may have another inventory open. */
public interface HumanEntity extends LivingEntity {
    PlayerInventory getInventory();
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
}
