// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.inventory.meta;

import java.util.List;

/** Display name and lore of an item. */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    ItemMeta clone();
}
