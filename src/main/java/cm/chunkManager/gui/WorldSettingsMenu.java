/*
 * Builds a 54-slot list of Bukkit's worlds that are not blacklisted, up to 28 of them in the inner
 * grid. Each world gets an icon by environment and lore with its enabled state, loaded chunk count
 * and player count. A click opens a WorldEditMenu for that world. The counts are read when the
 * menu is built, because the menu is not live.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.WorldSettingsManager;
import cm.chunkManager.utils.ChunkUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Lists the worlds that are not blacklisted; a click opens that world's settings editor.
 */
public class WorldSettingsMenu extends Menu {

    public WorldSettingsMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title(ChatColor.GREEN + "" + ChatColor.BOLD + msg("gui-worlds-title"));
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();

        setItem(4, GuiUtils.header(msg("gui-worlds-header"), msg("gui-worlds-header-d1")), null);

        // worlds fill the inner slots (rows 1-4, columns 1-7)
        int index = 0;
        for (World world : Bukkit.getWorlds()) {
            // index counts only shown worlds, so blacklisted worlds leave no gaps. Once 28 are
            // placed, the remaining worlds are skipped.
            if (plugin.isWorldBlacklisted(world) || index >= 28) {
                continue;
            }
            WorldSettingsManager.WorldSettings settings = wsm.getSettings(world.getName());
            // NORMAL and every other environment fall to grass.
            Material mat = switch (world.getEnvironment()) {
                case NETHER -> Material.NETHERRACK;
                case THE_END -> Material.END_STONE;
                default -> Material.GRASS_BLOCK;
            };
            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(ChatColor.GRAY + msg("gui-worldedit-status-label")
                    + (settings.enabled
                            ? ChatColor.GREEN + msg("gui-worldedit-status-enabled")
                            : ChatColor.RED + msg("gui-worldedit-status-disabled")));
            lore.add(ChatColor.GRAY + msg("gui-worldedit-loaded-chunks-label") + ChatColor.WHITE + ChunkUtils.loadedChunkCount(world));
            lore.add(ChatColor.GRAY + msg("gui-worldedit-players-label") + ChatColor.WHITE + world.getPlayers().size());
            lore.add("");
            lore.add(msg("gui-worlds-click"));
            // Same grid as the top chunks menu: index 8 gives 10 + 9 + 1 = 20.
            int slot = 10 + (index / 7) * 9 + index % 7;
            // The lambda captures this World, so a click opens the editor for exactly the world
            // shown in that slot.
            setItem(slot, GuiUtils.item(mat, ChatColor.AQUA + wsm.getWorldDisplayName(world), lore),
                    () -> guiManager.openMenu(player, new WorldEditMenu(plugin, player, guiManager, world)));
            index++;
        }

        // Back builds a new MainMenu rather than returning to an earlier instance.
        setItem(45, GuiUtils.back(), () -> guiManager.openMenu(player, new MainMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());

        GuiUtils.applyBorder(inv, getSize());
    }
}
