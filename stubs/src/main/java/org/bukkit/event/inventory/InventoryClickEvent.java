// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.event.inventory;

import org.bukkit.inventory.*;

/** A slot of an open view was clicked. */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
}
