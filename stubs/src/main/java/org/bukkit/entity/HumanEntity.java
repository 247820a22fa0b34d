// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.entity;

import org.bukkit.inventory.*;

/** A human: may have an inventory open. */
public interface HumanEntity extends LivingEntity {
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
}
