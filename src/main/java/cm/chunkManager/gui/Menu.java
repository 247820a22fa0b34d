package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Base of the chest menus. The menu is the holder of its inventory, so GuiManager finds the menu
 * behind a click; each slot may carry an action run on click.
 */
public abstract class Menu implements InventoryHolder {

    protected final ChunkManager plugin;
    protected final Player player;
    protected final GuiManager guiManager;
    protected Inventory inv;

    private final Map<Integer, Consumer<ClickType>> actions = new HashMap<>();

    protected Menu(ChunkManager plugin, Player player, GuiManager guiManager) {
        this.plugin = plugin;
        this.player = player;
        this.guiManager = guiManager;
    }

    public abstract String getTitle();

    public abstract int getSize();

    public abstract void build();

    /** Live menus are rebuilt every second while open. */
    public boolean isLive() {
        return false;
    }

    @Override
    public Inventory getInventory() {
        return inv;
    }

    /** Places an item; action (may be null) runs on any click of the slot. */
    protected void setItem(int slot, ItemStack item, Runnable action) {
        inv.setItem(slot, item);
        if (action != null) {
            actions.put(slot, click -> action.run());
        } else {
            actions.remove(slot);
        }
    }

    /** Places a value item: left click +1, right click -1, with shift +5 / -5. */
    protected void setStepper(int slot, ItemStack item, IntConsumer step) {
        inv.setItem(slot, item);
        actions.put(slot, click -> {
            int amount = click.isShiftClick() ? 5 : 1;
            if (click.isLeftClick()) {
                step.accept(amount);
            } else if (click.isRightClick()) {
                step.accept(-amount);
            }
        });
    }

    /** Clears and rebuilds the same inventory, so the player keeps it open. */
    public void refresh() {
        inv.clear();
        actions.clear();
        build();
    }

    protected String msg(String key) {
        return plugin.getLanguageManager().getMessage(key);
    }

    /** Creates the inventory and fills it. */
    void create() {
        inv = Bukkit.createInventory(this, getSize(), getTitle());
        refresh();
    }

    void handleClick(int rawSlot, ClickType click) {
        Consumer<ClickType> action = actions.get(rawSlot);
        if (action != null) {
            action.accept(click);
        }
    }
}
