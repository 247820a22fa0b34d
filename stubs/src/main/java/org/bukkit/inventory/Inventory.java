// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.inventory;

import java.util.List;
import org.bukkit.entity.HumanEntity;

/** Slots of item stacks. */
public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    void clear();
    InventoryHolder getHolder();
    List<HumanEntity> getViewers();
}
