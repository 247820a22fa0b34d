/*
 * Builds a 54-slot statistics dashboard that reports itself as live through isLive. Each build
 * pulls numbers from the performance monitor, memory manager, chunk cache and configuration. It
 * converts the average tick time into an estimated TPS and lays out cards for performance, memory,
 * cache and players, plus a maintenance notice when that mode is on. A lower row lists up to seven
 * non-blacklisted worlds, ordered by loaded chunk count, each with its chunk and entity totals.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.PerformanceMonitor;
import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.MemoryManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Real-time statistics dashboard. Runs as a live menu so the TPS / memory /
 * entity numbers update without the user re-opening the menu.
 */
public class StatsMenu extends Menu {

    /**
     * Formats TPS, tick time and memory figures with at most two decimal digits.
     */
    private final DecimalFormat df = new DecimalFormat("#.##");

    public StatsMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public String getTitle() {
        return GuiUtils.title(ChatColor.AQUA + "" + ChatColor.BOLD + msg("gui-stats-title"));
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        PerformanceMonitor perfMon = plugin.getPerformanceMonitor();
        MemoryManager memMgr = plugin.getMemoryManager();

        // TPS estimated from average tick time (50ms per tick target)
        double tickTime = perfMon.getAverageTickTime();
        // A tick of 50 ms or less counts as the full 20 TPS, which caps the estimate at 20. Slower
        // ticks give 1000 / tickTime, so a 62.5 ms tick yields 16.0 TPS.
        double tps = tickTime > 50.0 ? 1000.0 / tickTime : 20.0;
        MemoryManager.MemoryStats memStats = memMgr.getMemoryStats();
        Map<String, String> info = perfMon.getPerformanceInfo();

        // Green from 19 TPS up, yellow from 17 up to 19, red below 17; the 16.0 TPS from a 62.5 ms
        // tick shows red.
        ChatColor tpsColor = tps >= 19 ? ChatColor.GREEN : (tps >= 17 ? ChatColor.YELLOW : ChatColor.RED);

        // header
        setItem(4, GuiUtils.header(msg("gui-stats-header-name"), msg("gui-stats-header-desc")), null);

        // performance card (slot 20)
        setItem(20, GuiUtils.item(Material.CLOCK,
                ChatColor.AQUA + msg("gui-stats-perf-name"),
                "",
                tpsColor + msg("gui-stats-tps-label") + df.format(tps) + "/20.0",
                ChatColor.GRAY + msg("gui-stats-ticktime-label") + ChatColor.WHITE + df.format(tickTime) + "ms",
                ChatColor.GRAY + msg("gui-stats-target-label") + ChatColor.WHITE + "50ms"), null);

        // memory card (slot 22)
        ChatColor memColor = GuiUtils.memColor(memStats.usagePercentage);
        // The colour from GuiUtils.memColor for the usage percentage is used for both the card
        // name and the percentage line.
        setItem(22, GuiUtils.item(Material.REDSTONE,
                memColor + msg("gui-stats-memory-name"),
                "",
                ChatColor.WHITE + df.format(memStats.usedMB) + "/" + df.format(memStats.maxMB) + " MB",
                ChatColor.GRAY + msg("gui-stats-usage-label") + memColor + df.format(memStats.usagePercentage) + "%"), null);

        // chunk cache card (slot 24)
        setItem(24, GuiUtils.item(Material.CHEST,
                ChatColor.AQUA + msg("gui-stats-cache-name"),
                "",
                ChatColor.GRAY + msg("gui-stats-queue-label") + ChatColor.WHITE + plugin.getChunkCache().getQueueSize(),
                ChatColor.GRAY + msg("gui-stats-keptloaded-label") + ChatColor.WHITE + plugin.getChunkCache().getKeepLoadedSize(),
                ChatColor.GRAY + msg("gui-stats-maxsize-label") + ChatColor.WHITE + plugin.getConfigManager().getMaxCacheSize()), null);

        // players card (slot 13)
        setItem(13, GuiUtils.item(Material.PLAYER_HEAD,
                ChatColor.AQUA + msg("gui-stats-players-name"),
                "",
                ChatColor.GRAY + msg("gui-stats-players-label") + ChatColor.WHITE + info.get("online_players"),
                ChatColor.GRAY + msg("gui-stats-totalchunks-label") + ChatColor.WHITE + info.get("total_chunks"),
                ChatColor.GRAY + msg("gui-stats-radius-label") + ChatColor.WHITE + plugin.getConfigManager().getDynamicRadius()), null);

        // maintenance status (slot 31)
        if (plugin.isMaintenanceMode()) {
            // The maintenance card appears only in maintenance mode; otherwise this build places
            // nothing in slot 31.
            setItem(31, GuiUtils.item(Material.BARRIER,
                    ChatColor.RED + msg("gui-stats-maintenance-name"),
                    "",
                    ChatColor.YELLOW + msg("gui-stats-maintenance-d1"),
                    ChatColor.GRAY + msg("gui-stats-maintenance-d2")), null);
        }

        // ─── world breakdown (slot 37+) ───
        int worldSlot = 37;
        // Copies the world list so it can be sorted, then orders it by loaded chunk count, highest
        // first, so the busiest worlds take the limited slots.
        List<World> worlds = new ArrayList<>(Bukkit.getWorlds());
        worlds.sort(Comparator.comparingInt(ChunkUtils::loadedChunkCount).reversed());
        for (World world : worlds) {
            // Slots 37 to 43 hold at most seven worlds. Blacklisted worlds take no slot. Once slot
            // 44 is reached, the remaining worlds are skipped with continue rather than break.
            if (plugin.isWorldBlacklisted(world) || worldSlot >= 44) {
                continue;
            }
            int chunks = ChunkUtils.loadedChunkCount(world);
            // The entity count is clamped to zero or more before display.
            int entities = Math.max(0, ChunkUtils.worldEntityCount(world));
            // The icon depends on the environment: netherrack for the Nether, end stone for the
            // End, and grass for any other environment.
            Material mat = switch (world.getEnvironment()) {
                case NETHER -> Material.NETHERRACK;
                case THE_END -> Material.END_STONE;
                default -> Material.GRASS_BLOCK;
            };
            setItem(worldSlot++, GuiUtils.item(mat,
                    ChatColor.GREEN + world.getName(),
                    "",
                    ChatColor.GRAY + msg("gui-stats-chunks-label") + ChatColor.WHITE + chunks,
                    ChatColor.GRAY + msg("gui-stats-entities-label") + ChatColor.WHITE + entities), null);
        }

        // navigation
        setItem(45, GuiUtils.back(), () -> guiManager.openMenu(player, new MainMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());

        GuiUtils.applyBorder(inv, getSize());
    }
}
