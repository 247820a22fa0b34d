/*
 * Builds a 54-slot editor for one world's settings, keyed by world name and looked up from
 * WorldSettingsManager on every build and every adjustment. Two toggles flip enabled and smart
 * unloading. Four steppers change chunk radius, max chunks per tick, safety radius and priority
 * within fixed ranges. Info items show the world's type, status and live counts. Each change goes
 * through the manager's update method for that field and is followed by refresh; the back button
 * opens the world settings list.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.WorldSettingsManager;
import cm.chunkManager.utils.ChunkUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Per-world settings editor.
 * Toggle enable, smart unloading, and tune chunk-radius / max-per-tick /
 * safety-radius / priority.
 */
public class WorldEditMenu extends Menu {

    private final World world;
    /**
     * Captured once at construction; it is the key for every getSettings and update call in this
     * menu.
     */
    private final String worldName;

    public WorldEditMenu(ChunkManager plugin, Player player, GuiManager guiManager, World world) {
        super(plugin, player, guiManager);
        this.world = world;
        this.worldName = world.getName();
    }

    @Override
    public String getTitle() {
        // The title uses the manager's display name for the world rather than the raw world name.
        String displayName = plugin.getWorldSettingsManager().getWorldDisplayName(world);
        return GuiUtils.title(ChatColor.WHITE + "" + ChatColor.BOLD + displayName);
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        // Settings are fetched again on each build, so the items reflect changes made by earlier
        // clicks.
        WorldSettingsManager.WorldSettings settings = wsm.getSettings(worldName);

        // header
        setItem(4, buildHeader(settings), null);

        // ─── core toggles (row 2) ───
        setItem(11, GuiUtils.toggle(msg("gui-worldedit-enabled"), settings.enabled, Material.LEVER), () -> {
            // Flips settings.enabled as it was when this item was built, and writes the result
            // through the manager rather than changing the settings object directly.
            wsm.updateEnabled(worldName, !settings.enabled);
            GuiUtils.click(player);
            refresh();
        });

        setItem(13, GuiUtils.toggle(msg("gui-worldedit-smart-unload"), settings.smartUnloading, Material.HOPPER), () -> {
            wsm.updateSmartUnloading(worldName, !settings.smartUnloading);
            GuiUtils.click(player);
            refresh();
        });

        setItem(15, buildInfo(), null);

        // ─── numeric stats (row 3) ───
        setStepper(20, buildValue(msg("gui-worldedit-chunk-radius"), settings.chunkRadius, 1, 10, Material.ENDER_EYE, ChatColor.GREEN), this::adjustRadius);
        // The min and max passed to buildValue only label the lore. Each adjust method enforces
        // its own copy of the same bounds, so a range change must be made in both places.
        setStepper(22, buildValue(msg("gui-worldedit-max-tick"), settings.maxChunksPerTick, 1, 20, Material.MINECART, ChatColor.GOLD), this::adjustMaxChunks);
        setStepper(24, buildValue(msg("gui-worldedit-safety-radius"), settings.safetyRadius, 1, 8, Material.SHIELD, ChatColor.AQUA), this::adjustSafety);

        // ─── priority ───
        setStepper(30, buildValue(msg("gui-worldedit-priority"), settings.priority, 1, 10, Material.GOLD_INGOT, ChatColor.YELLOW), this::adjustPriority);

        // ─── navigation ───
        setItem(45, GuiUtils.back(), () -> guiManager.openMenu(player, new WorldSettingsMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());

        GuiUtils.applyBorder(inv, getSize());
    }

    /**
     * Re-reads the settings instead of using the ones from build, then clamps the current radius
     * plus delta to 1..10. It saves, clicks and refreshes only when the value changed, so radius 1
     * with delta -1 gives max(1, 0) = 1 and nothing happens.
     */
    private void adjustRadius(int delta) {
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        WorldSettingsManager.WorldSettings settings = wsm.getSettings(worldName);
        int newVal = Math.max(1, Math.min(10, settings.chunkRadius + delta));
        if (newVal != settings.chunkRadius) {
            wsm.updateRadius(worldName, newVal);
            GuiUtils.click(player);
            refresh();
        }
    }

    /**
     * Same clamp-and-compare flow with bounds 1..20; 18 with delta +5 clamps to 20, which differs
     * from 18 and is saved.
     */
    private void adjustMaxChunks(int delta) {
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        WorldSettingsManager.WorldSettings settings = wsm.getSettings(worldName);
        int newVal = Math.max(1, Math.min(20, settings.maxChunksPerTick + delta));
        if (newVal != settings.maxChunksPerTick) {
            wsm.updateMaxChunks(worldName, newVal);
            GuiUtils.click(player);
            refresh();
        }
    }

    /**
     * Same flow with bounds 1..8; a safety radius of 8 with any positive delta stays 8 and
     * triggers no update.
     */
    private void adjustSafety(int delta) {
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        WorldSettingsManager.WorldSettings settings = wsm.getSettings(worldName);
        int newVal = Math.max(1, Math.min(8, settings.safetyRadius + delta));
        if (newVal != settings.safetyRadius) {
            wsm.updateSafetyRadius(worldName, newVal);
            GuiUtils.click(player);
            refresh();
        }
    }

    /**
     * Priority uses bounds 1..10, and the manager is called only when the clamped value differs
     * from the stored one.
     */
    private void adjustPriority(int delta) {
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        WorldSettingsManager.WorldSettings settings = wsm.getSettings(worldName);
        int newVal = Math.max(1, Math.min(10, settings.priority + delta));
        if (newVal != settings.priority) {
            wsm.updatePriority(worldName, newVal);
            GuiUtils.click(player);
            refresh();
        }
    }

    // ─── item builders ────────────────────────────────────────────────

    private ItemStack buildHeader(WorldSettingsManager.WorldSettings settings) {
        // The header icon follows the world's environment, using the same mapping as the world
        // list in the statistics menu.
        Material mat = switch (world.getEnvironment()) {
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            default -> Material.GRASS_BLOCK;
        };
        String displayName = plugin.getWorldSettingsManager().getWorldDisplayName(world);
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.GRAY + msg("gui-worldedit-type-label") + ChatColor.WHITE + world.getEnvironment().name());
        lore.add(ChatColor.GRAY + msg("gui-worldedit-status-label")
                + (settings.enabled
                        ? ChatColor.GREEN + msg("gui-worldedit-status-enabled")
                        : ChatColor.RED + msg("gui-worldedit-status-disabled")));
        return GuiUtils.item(mat, ChatColor.AQUA + "" + ChatColor.BOLD + displayName, lore);
    }

    /**
     * Builds a stepper display item with the current value, the allowed range shown as min-max,
     * and control hints; it does not check the value against the range.
     */
    private ItemStack buildValue(String name, int value, int min, int max, Material icon, ChatColor color) {
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.WHITE + msg("gui-worldedit-value-label") + ChatColor.AQUA + value);
        lore.add(ChatColor.DARK_GRAY + msg("gui-worldedit-range-label") + min + "-" + max);
        lore.add("");
        lore.add(ChatColor.DARK_GRAY + msg("gui-worldedit-controls"));
        lore.add(ChatColor.DARK_GRAY + msg("gui-shift-hint"));
        return GuiUtils.item(icon, color + name, lore);
    }

    private ItemStack buildInfo() {
        int chunks = 0;
        int players = 0;
        int entities = 0;
        // An exception while counting leaves every counter not yet read at 0 and keeps the ones
        // already read, so the info item still builds. The entity count is clamped to zero or
        // more.
        try {
            chunks = ChunkUtils.loadedChunkCount(world);
            players = world.getPlayers().size();
            entities = Math.max(0, ChunkUtils.worldEntityCount(world));
        } catch (Exception ignored) {
        }

        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.GRAY + msg("gui-worldedit-loaded-chunks-label") + ChatColor.WHITE + chunks);
        lore.add(ChatColor.GRAY + msg("gui-worldedit-players-label") + ChatColor.WHITE + players);
        lore.add(ChatColor.GRAY + msg("gui-worldedit-entities-label") + ChatColor.WHITE + entities);
        return GuiUtils.item(Material.BOOK, ChatColor.WHITE + msg("gui-worldedit-world-info"), lore);
    }
}
