// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.inventory;

/** What a living entity holds and wears. */
public interface EntityEquipment {
    ItemStack getItemInMainHand();
    ItemStack getItemInOffHand();
    void setChestplate(ItemStack item);
    /** Boots, leggings, chestplate, helmet. */
    ItemStack[] getArmorContents();
}
