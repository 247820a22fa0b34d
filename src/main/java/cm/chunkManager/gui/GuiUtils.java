/*
 * Static builders for menu items, whose texts come from the LanguageManager given to init. init
 * must run before title, toggle, back or close, all of which read lang. header and toggle start
 * the lore with a blank line and colour each description line gray, then pass it to item.
 * applyBorder fills the empty ring slots last.
 */
package cm.chunkManager.gui;

import cm.chunkManager.components.LanguageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Item builders and small helpers shared by the menus. Texts come from the language files.
 */
public final class GuiUtils {

    /**
     * Null until init is called.
     */
    private static LanguageManager lang;

    private GuiUtils() {
    }

    public static void init(LanguageManager languageManager) {
        lang = languageManager;
    }

    public static String title(String text) {
        return lang.getMessage("gui-title-prefix") + text;
    }

    public static ItemStack header(String name, String... lore) {
        List<String> lines = new ArrayList<>();
        // The blank first line separates the name from the description.
        lines.add("");
        for (String line : lore) {
            lines.add(ChatColor.GRAY + line);
        }
        return item(Material.NETHER_STAR, ChatColor.AQUA + "" + ChatColor.BOLD + name, lines);
    }

    public static ItemStack item(Material material, String name, String... lore) {
        return item(material, name, Arrays.asList(lore));
    }

    public static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        // A fresh ArrayList is passed, so the caller's list is not the one handed over. For
        // varargs this is a fixed-size view over the array.
        meta.setLore(new ArrayList<>(lore));
        item.setItemMeta(meta);
        return item;
    }

    /** A switch: name coloured by state, the state and a "click to toggle" line. */
    public static ItemStack toggle(String name, boolean on, Material material, String... lore) {
        List<String> lines = new ArrayList<>();
        lines.add("");
        for (String line : lore) {
            lines.add(ChatColor.GRAY + line);
        }
        lines.add("");
        lines.add(lang.getMessage(on ? "gui-toggle-on" : "gui-toggle-off"));
        lines.add(lang.getMessage("gui-toggle-click"));
        // The name is green when on and red when off, matching the state line added above.
        return item(material, (on ? ChatColor.GREEN : ChatColor.RED) + name, lines);
    }

    public static ItemStack back() {
        return item(Material.ARROW, lang.getMessage("gui-back"));
    }

    public static ItemStack close() {
        return item(Material.BARRIER, lang.getMessage("gui-close"));
    }

    public static void click(Player player) {
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
    }

    /** Fills the empty slots of the outer ring with glass panes. */
    public static void applyBorder(Inventory inv, int size) {
        // Size is taken as whole rows of 9. For 45 slots, rows is 5, so the ring is slots 0-8,
        // slots 36-44, and columns 0 and 8 of rows 1-3 (9, 17, 18, 26, 27, 35).
        int rows = size / 9;
        for (int slot = 0; slot < size; slot++) {
            int row = slot / 9;
            int col = slot % 9;
            boolean edge = row == 0 || row == rows - 1 || col == 0 || col == 8;
            ItemStack current = inv.getItem(slot);
            // Only empty slots are filled, so the header at 4 or a button at 40 stays. Menus must
            // therefore call this after placing their items.
            if (edge && (current == null || current.getType().isAir())) {
                inv.setItem(slot, item(Material.GRAY_STAINED_GLASS_PANE, " "));
            }
        }
    }

    /** Colour for a memory usage percentage (0-100). */
    public static ChatColor memColor(double percent) {
        // 85 and above is red, 70 up to below 85 is yellow, and lower values are green. For
        // example, 70.0 is yellow and 84.9 is yellow.
        return percent >= 85 ? ChatColor.RED : (percent >= 70 ? ChatColor.YELLOW : ChatColor.GREEN);
    }
}
