// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.inventory;

/** Parts of an item tooltip that can be hidden. */
public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE, HIDE_DESTROYS, HIDE_PLACED_ON, HIDE_ADDITIONAL_TOOLTIP,
    HIDE_DYE, HIDE_ARMOR_TRIM, HIDE_STORED_ENCHANTS
}
