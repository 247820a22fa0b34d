// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** Items were dragged across slots of an open view. */
public class InventoryDragEvent extends InventoryInteractEvent {
    public InventoryDragEvent(InventoryView view) {
        super(view);
    }
}
