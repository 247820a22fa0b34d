/*
 * Builds a 45-slot panel: a header, four buttons that each open a newly built submenu through
 * GuiManager.openMenu, a status item, a close button and then the border. isLive is not
 * overridden, so it stays false and the status shows the values read when the menu was built.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Control panel opened by /cm: leads to the statistics, predictive loading, world settings and
 * top chunks menus, with a short status line.
 */
public class MainMenu extends Menu {

    public MainMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title(ChatColor.AQUA + "" + ChatColor.BOLD + msg("gui-main-title"));
    }

    @Override
    public int getSize() {
        // Five rows, so slots 19-25 and 31 lie inside the border, and slots 4 and 40 sit in the
        // top and bottom rows.
        return 45;
    }

    @Override
    public void build() {
        setItem(4, GuiUtils.header(msg("gui-main-header"), msg("gui-main-header-d1")), null);

        // Each click builds a new submenu, so it shows current data. GuiManager runs clicks a tick
        // later, which allows opening an inventory here.
        setItem(19, button(Material.CLOCK, msg("gui-main-stats-name"), msg("gui-main-stats-d1")),
                () -> guiManager.openMenu(player, new StatsMenu(plugin, player, guiManager)));
        setItem(21, button(Material.ENDER_PEARL, msg("gui-main-pred-name"), msg("gui-main-pred-d1")),
                () -> guiManager.openMenu(player, new PredictiveMenu(plugin, player, guiManager)));
        setItem(23, button(Material.GRASS_BLOCK, msg("gui-main-worlds-name"), msg("gui-main-worlds-d1")),
                () -> guiManager.openMenu(player, new WorldSettingsMenu(plugin, player, guiManager)));
        setItem(25, button(Material.REDSTONE_BLOCK, msg("gui-main-top-name"), msg("gui-main-top-d1")),
                () -> guiManager.openMenu(player, new TopChunksMenu(plugin, player, guiManager)));

        // status: current radius and maintenance
        boolean maintenance = plugin.isMaintenanceMode();
        // A null action makes the status item inert. The radius and maintenance values are read
        // once per build.
        setItem(31, GuiUtils.item(Material.COMPARATOR,
                ChatColor.AQUA + msg("gui-main-status-name"),
                "",
                ChatColor.GRAY + msg("gui-main-status-radius") + ChatColor.WHITE + plugin.getConfigManager().getDynamicRadius(),
                ChatColor.GRAY + msg("gui-main-status-maintenance")
                        + msg(maintenance ? "gui-main-maintenance-on" : "gui-main-maintenance-off")), null);

        // Closing fires the close event, which removes this menu from GuiManager's map.
        setItem(40, GuiUtils.close(), () -> player.closeInventory());

        // Last, so the border skips the header at 4 and the close button at 40.
        GuiUtils.applyBorder(inv, getSize());
    }

    private ItemStack button(Material icon, String name, String description) {
        // The lore is a blank line, the gray description, a blank line and the localized "open"
        // hint.
        return GuiUtils.item(icon, ChatColor.AQUA + name, "", ChatColor.GRAY + description, "", msg("gui-main-open"));
    }
}
