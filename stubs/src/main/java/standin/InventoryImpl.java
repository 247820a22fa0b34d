// Stand-in server for the Bukkit/Paper API, written for this project.
package standin;

import org.bukkit.ChatColor;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;

/** Slots of item stacks; empty slots are null. */
public class InventoryImpl implements Inventory {
    private final ItemStack[] items;
    private final InventoryHolder holder;
    final String title;

    InventoryImpl(InventoryHolder holder, int size, String title) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item;
    }

    @Override public void clear() { java.util.Arrays.fill(items, null); }
    @Override public InventoryHolder getHolder() { return holder; }

    /** One line per non-empty slot: {@code slot N: MATERIAL xA "name" | lore | lore}, colours stripped. */
    static String describe(int slot, ItemStack item) {
        StringBuilder sb = new StringBuilder("slot ").append(slot).append(": ").append(item.getType()).append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) sb.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
        if (meta != null && meta.hasLore()) for (String line : meta.getLore()) sb.append(" | ").append(ChatColor.stripColor(line));
        return sb.toString();
    }

    @Override
    public String toString() { return "StandInInventory{" + title + ", size=" + items.length + "}"; }

    /** A player's own inventory. */
    public static class PlayerInv extends InventoryImpl implements PlayerInventory {
        /**
         * The size here is 36, the storage slots only. On a Bukkit server a player inventory
         * reports 41 slots, because it adds the four armour slots and the off hand, so code that
         * indexes those slots fails here.
         */
        PlayerInv(HumanEntity owner) { super(owner instanceof InventoryHolder h ? h : null, 36, "Inventory"); }
    }

    /** A player's view of an open inventory above their own. */
    public static class View extends InventoryView {
        private final Inventory top, bottom;
        private final HumanEntity player;
        private final String title;

        View(Inventory top, Inventory bottom, HumanEntity player, String title) {
            this.top = top;
            this.bottom = bottom;
            this.player = player;
            this.title = title;
        }

        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return bottom; }
        @Override public HumanEntity getPlayer() { return player; }
        @Override public String getTitle() { return title; }
    }
}
