/*
 * Builds a 54-slot control panel for three predictive loading features: teleport preloading,
 * portal preloading and adaptive loading. On each build it reads every feature's state from its
 * component when the plugin returns one, and from the configuration otherwise. It then places
 * toggle items, radius steppers and read-only info cards. Every click handler writes the new value
 * to the configuration first and then to the live component if one exists, so a change is kept
 * even while that component is absent, and then calls refresh.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.ChunkPrefetcher;
import cm.chunkManager.components.ConfigurationManager;
import cm.chunkManager.components.PlayerAdaptiveLoader;
import cm.chunkManager.components.PortalPreloader;
import cm.chunkManager.components.TeleportPreloader;

import java.text.DecimalFormat;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Predictive chunk loader control panel.
 * Toggle teleport preloading, portal preloading, and adaptive loading, and
 * tune the teleport and portal preload radius values. Status is read from the
 * matching components when present, otherwise from the configuration.
 */
public class PredictiveMenu extends Menu {

    /**
     * Inclusive bounds for both preload radius steppers; a step that would leave 1..10 is clamped
     * to the nearest bound.
     */
    private static final int MIN_RADIUS = 1;
    private static final int MAX_RADIUS = 10;

    /**
     * Shows the prefetch confidence percentage with at most one decimal digit.
     */
    private final DecimalFormat df = new DecimalFormat("#.#");

    public PredictiveMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title(ChatColor.AQUA + "" + ChatColor.BOLD + msg("gui-pred-title"));
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        ConfigurationManager cfg = plugin.getConfigManager();
        TeleportPreloader tp = plugin.getTeleportPreloader();
        PortalPreloader pp = plugin.getPortalPreloader();
        PlayerAdaptiveLoader al = plugin.getAdaptiveLoader();

        // header
        setItem(4, GuiUtils.header(msg("gui-pred-header"), msg("gui-pred-header-d1")), null);

        // ─── teleport preloader (slot 20) ───
        boolean tpOn = (tp != null) ? tp.isEnabled() : cfg.isTeleportPreloadEnabled();
        // The shown state comes from the component when present, else from the config. The handler
        // inverts tpOn as captured when this item was built rather than reading it again at click
        // time, so each click flips the value the item is currently showing.
        setItem(20, GuiUtils.toggle(msg("gui-pred-teleport-name"), tpOn, Material.ENDER_PEARL,
                msg("gui-pred-teleport-d1"), msg("gui-pred-teleport-d2")), () -> {
                    boolean nv = !tpOn;
                    cfg.saveTeleportPreloadEnabled(nv);
                    if (tp != null) {
                        tp.setEnabled(nv);
                    }
                    GuiUtils.click(player);
                    refresh();
                });

        // ─── portal preloader (slot 22) ───
        boolean ppOn = (pp != null) ? pp.isEnabled() : cfg.isPortalPreloadEnabled();
        // Same pattern as the teleport toggle: the config is saved before the component, so the
        // setting is stored even when no portal preloader exists.
        setItem(22, GuiUtils.toggle(msg("gui-pred-portal-name"), ppOn, Material.OBSIDIAN,
                msg("gui-pred-portal-d1"), msg("gui-pred-portal-d2")), () -> {
                    boolean nv = !ppOn;
                    cfg.savePortalPreloadEnabled(nv);
                    if (pp != null) {
                        pp.setEnabled(nv);
                    }
                    GuiUtils.click(player);
                    refresh();
                });

        // ─── adaptive loader (slot 24) ───
        boolean alOn = (al != null) ? al.isEnabled() : cfg.isAdaptiveLoadingEnabled();
        // Same save order as the other toggles, applied to adaptive loading.
        setItem(24, GuiUtils.toggle(msg("gui-pred-adaptive-name"), alOn, Material.SPYGLASS,
                msg("gui-pred-adaptive-d1"), msg("gui-pred-adaptive-d2")), () -> {
                    boolean nv = !alOn;
                    cfg.saveAdaptiveLoadingEnabled(nv);
                    if (al != null) {
                        al.setEnabled(nv);
                    }
                    GuiUtils.click(player);
                    refresh();
                });

        // ─── radius steppers ───
        int tpR = (tp != null) ? tp.getRadius() : cfg.getTeleportPreloadRadius();
        // The new radius is the current one plus the step, clamped to MIN_RADIUS..MAX_RADIUS. At
        // the top bound, radius 10 with a step of +1 gives min(10, 11) = 10, which equals tpR, so
        // nothing is saved and GuiUtils.click and refresh are skipped.
        setStepper(29, radiusItem(msg("gui-pred-teleport-name"), tpR), step -> {
            int nv = Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, tpR + step));
            if (nv == tpR) {
                return;
            }
            cfg.saveTeleportPreloadRadius(nv);
            if (tp != null) {
                tp.setRadius(nv);
            }
            GuiUtils.click(player);
            refresh();
        });

        // The portal radius uses the same read-then-clamp rule; a step of -3 from 2 gives max(1,
        // -1) = 1, which is saved because it differs from 2.
        int ppR = (pp != null) ? pp.getRadius() : cfg.getPortalPreloadRadius();
        setStepper(31, radiusItem(msg("gui-pred-portal-name"), ppR), step -> {
            int nv = Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, ppR + step));
            if (nv == ppR) {
                return;
            }
            cfg.savePortalPreloadRadius(nv);
            if (pp != null) {
                pp.setRadius(nv);
            }
            GuiUtils.click(player);
            refresh();
        });

        // ─── adaptive loader info ───
        int adjusted = 0;
        // Counts online players whose radius modifier from the adaptive loader is negative. The
        // count stays 0 when the loader is missing or disabled, while tracked below still reports
        // the profile count whenever the loader exists, enabled or not.
        if (al != null && al.isEnabled()) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (al.getRadiusModifier(p) < 0) {
                    adjusted++;
                }
            }
        }
        int tracked = (al != null) ? al.getProfiles().size() : 0;
        setItem(33, GuiUtils.item(Material.MAP,
                ChatColor.AQUA + msg("gui-pred-adaptive-info-name"),
                "",
                ChatColor.GRAY + msg("gui-pred-adaptive-info-adjusted") + ChatColor.WHITE + adjusted,
                ChatColor.GRAY + msg("gui-pred-adaptive-info-tracked") + ChatColor.WHITE + tracked), null);

        // ─── prefetcher info if available ───
        ChunkPrefetcher pf = plugin.getChunkPrefetcher();
        // Slot 13 shows prefetch statistics when a prefetcher exists, otherwise a barrier card.
        // averageConfidence is read as any Number and scaled to a percentage, so 0.8734 becomes
        // 87.34 and displays as 87.3%.
        if (pf != null) {
            Map<String, Object> st = pf.getPrefetchStatistics();
            double conf = ((Number) st.get("averageConfidence")).doubleValue() * 100.0;
            setItem(13, GuiUtils.item(Material.COMPASS,
                    ChatColor.AQUA + msg("gui-diag-prefetch-name"),
                    "",
                    ChatColor.GRAY + msg("gui-diag-prefetch-total") + ChatColor.WHITE + st.get("totalPrefetched"),
                    ChatColor.GRAY + msg("gui-diag-prefetch-cache") + ChatColor.WHITE + st.get("cacheSize"),
                    ChatColor.GRAY + msg("gui-diag-prefetch-tracked") + ChatColor.WHITE + st.get("trackedPlayers"),
                    ChatColor.GRAY + msg("gui-diag-prefetch-confidence") + ChatColor.WHITE + df.format(conf) + "%"), null);
        } else {
            setItem(13, GuiUtils.item(Material.BARRIER,
                    ChatColor.RED + msg("gui-pred-disabled"),
                    "",
                    ChatColor.GRAY + msg("gui-pred-disabled-d1")), null);
        }

        // ─── navigation ───
        setItem(45, GuiUtils.back(), () -> guiManager.openMenu(player, new MainMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());

        GuiUtils.applyBorder(inv, getSize());
    }

    /**
     * Builds the display item for a radius stepper: the feature name plus a suffix, the current
     * radius and three control hint lines. It holds no click logic; setStepper pairs it with the
     * handler.
     */
    private ItemStack radiusItem(String feature, int radius) {
        return GuiUtils.item(Material.ENDER_EYE,
                ChatColor.AQUA + feature + " " + msg("gui-pred-radius-suffix"),
                "",
                ChatColor.GRAY + msg("gui-pred-radius-current") + ChatColor.WHITE + radius,
                "",
                ChatColor.DARK_GRAY + "▶ " + msg("gui-pred-radius-left"),
                ChatColor.DARK_GRAY + "▶ " + msg("gui-pred-radius-right"),
                ChatColor.DARK_GRAY + "▶ " + msg("gui-shift-hint"));
    }
}
