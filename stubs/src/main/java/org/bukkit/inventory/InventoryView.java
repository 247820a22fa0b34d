// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player sees: the opened (top) inventory above their own (bottom) one. */
public abstract class InventoryView {
    public abstract Inventory getTopInventory();
    public abstract Inventory getBottomInventory();
    public abstract HumanEntity getPlayer();
    public abstract String getTitle();

    /** The inventory a raw slot number belongs to, or null when outside both. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        int top = getTopInventory().getSize();
        if (rawSlot < top) return getTopInventory();
        return rawSlot < top + getBottomInventory().getSize() ? getBottomInventory() : null;
    }

    /** The index inside its own inventory of a raw slot number. */
    public int convertSlot(int rawSlot) {
        int top = getTopInventory().getSize();
        return rawSlot < top ? rawSlot : rawSlot - top;
    }

    public int countSlots() { return getTopInventory().getSize() + getBottomInventory().getSize(); }
}
