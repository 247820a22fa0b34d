// Stand-in server for the Bukkit/Paper API, written for this project.
package standin;

import java.util.*;
import org.bukkit.inventory.meta.ItemMeta;

/** Display name and lore of an item stack. */
public class ItemMetaImpl implements ItemMeta {
    private String displayName;
    private List<String> lore;

    public ItemMetaImpl() {}

    @Override public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override
    public ItemMetaImpl clone() {
        ItemMetaImpl copy = new ItemMetaImpl();
        copy.displayName = displayName;
        copy.setLore(lore);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMetaImpl m && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.hasLore() ? m.lore : null, hasLore() ? lore : null);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, hasLore() ? lore : null); }

    @Override
    public String toString() { return "ItemMeta{name=" + displayName + ", lore=" + lore + "}"; }
}
