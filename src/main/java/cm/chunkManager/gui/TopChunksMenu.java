/*
 * Builds a 54-slot list of up to 28 of the tracker's costliest chunks in the 4x7 inner grid. The
 * first three use redstone blocks and the rest use paper. If the tracker is disabled or returns
 * nothing, a barrier at slot 22 says which of the two applies. Back opens a new MainMenu. Because
 * the menu is not live, the list is a snapshot taken when it was built.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.ChunkCostTracker;

import java.text.DecimalFormat;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The costliest loaded chunks by the ChunkCostTracker's score, highest first.
 */
public class TopChunksMenu extends Menu {

    /**
     * 28 is 4 inner rows times 7 inner columns.
     */
    private static final int MAX_SHOWN = 28;

    /**
     * At most two decimals: 3.14159 shows as 3.14 and 2.0 as 2.
     */
    private final DecimalFormat df = new DecimalFormat("#.##");

    public TopChunksMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title(ChatColor.RED + "" + ChatColor.BOLD + msg("gui-top-title"));
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        setItem(4, GuiUtils.header(msg("gui-top-header"), msg("gui-top-header-d1")), null);

        ChunkCostTracker tracker = plugin.getCostTracker();
        boolean disabled = !tracker.isEnabled();
        // When disabled, the tracker is not queried and the empty list leads to the disabled
        // message.
        List<ChunkCostTracker.ChunkCost> top = disabled ? List.of() : tracker.getTopChunks(MAX_SHOWN);
        // Slot 22 is inside the grid but is only used when the list is empty, so it never clashes
        // with a chunk item.
        if (top.isEmpty()) {
            setItem(22, GuiUtils.item(Material.BARRIER,
                    ChatColor.RED + msg(disabled ? "gui-top-disabled" : "gui-top-empty"),
                    "",
                    ChatColor.GRAY + msg(disabled ? "gui-top-disabled-d1" : "gui-top-empty-d1")), null);
        }
        // The slot is 10 + (i/7)*9 + i%7: i=0 gives 10, i=6 gives 16, i=7 gives 19 and i=27 gives
        // 43.
        for (int i = 0; i < top.size(); i++) {
            ChunkCostTracker.ChunkCost c = top.get(i);
            // rows 1-4, columns 1-7
            setItem(10 + (i / 7) * 9 + i % 7, GuiUtils.item(i < 3 ? Material.REDSTONE_BLOCK : Material.PAPER,
                    ChatColor.GOLD + "#" + (i + 1) + " " + ChatColor.WHITE + c.worldName + " [" + c.x + ", " + c.z + "]",
                    "",
                    ChatColor.GRAY + msg("gui-top-cost") + ChatColor.RED + df.format(c.costScore),
                    ChatColor.GRAY + msg("gui-top-entities") + ChatColor.WHITE + c.entityCount,
                    ChatColor.GRAY + msg("gui-top-tiles") + ChatColor.WHITE + c.tileEntityCount), null);
        }

        // Back builds a new MainMenu, so its status is current.
        setItem(45, GuiUtils.back(), () -> guiManager.openMenu(player, new MainMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());

        GuiUtils.applyBorder(inv, getSize());
    }
}
