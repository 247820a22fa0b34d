package cm.chunkManager.hooks;

import cm.chunkManager.components.ChunkCostTracker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Draws the cost tracker's costliest chunks on Dynmap: one 16x16 area marker per chunk, labelled
 * with its cost, entities and tile entities, in the marker set {@value #SET_ID}.
 *
 * Each refresh clears the set and draws the current top chunks, so stale chunks disappear.
 * Dynmap types are only named inside {@link Dynmap}, touched after the plugin check.
 */
public class MapOverlayManager {

    private static final String SET_ID = "chunkmanager.top";
    private static final int COLOR = 0xFF3300;

    private final JavaPlugin plugin;
    private final ChunkCostTracker costTracker;
    private final int topCount;
    private volatile boolean enabled;

    public MapOverlayManager(JavaPlugin plugin, ChunkCostTracker costTracker, boolean enabled, int topCount) {
        this.plugin = plugin;
        this.costTracker = costTracker;
        this.enabled = enabled;
        this.topCount = Math.max(1, topCount);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Off removes the markers at once, on draws them again. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) refresh();
        else clear(false);
    }

    /** Whether a supported map plugin (Dynmap) is installed. */
    public boolean isAnyAvailable() {
        return dynmap() != null;
    }

    public synchronized void refresh() {
        if (!enabled) return;
        Plugin map = dynmap();
        if (map == null) return;
        // Chunks with no cost are not worth a marker; chunks of no entity or tile entity score 0.
        List<ChunkCostTracker.ChunkCost> top = new ArrayList<>();
        for (ChunkCostTracker.ChunkCost c : costTracker.getTopChunks(topCount)) {
            if (c.costScore > 0) top.add(c);
        }
        try {
            Dynmap.draw(map, plugin.getName(), top);
        } catch (Throwable e) {
            plugin.getLogger().warning("Map overlay refresh failed: " + e.getMessage());
        }
    }

    /** Removes the markers and the marker set. */
    public void shutdown() {
        clear(true);
    }

    private synchronized void clear(boolean deleteSet) {
        Plugin map = dynmap();
        if (map == null) return;
        try {
            Dynmap.clear(map, deleteSet);
        } catch (Throwable ignored) {
        }
    }

    private static Plugin dynmap() {
        return Bukkit.getPluginManager().getPlugin("dynmap");
    }

    /** The only code naming Dynmap types. */
    private static final class Dynmap {

        static void draw(Plugin map, String label, List<ChunkCostTracker.ChunkCost> top) {
            if (!(map instanceof org.dynmap.DynmapAPI api)) return;
            org.dynmap.markers.MarkerAPI markers = api.getMarkerAPI();
            // Null while Dynmap is still starting; the next refresh draws.
            if (markers == null) return;
            org.dynmap.markers.MarkerSet set = markers.getMarkerSet(SET_ID);
            if (set == null) set = markers.createMarkerSet(SET_ID, label, null, false);
            if (set == null) return;
            clearMarkers(set);
            DecimalFormat df = new DecimalFormat("#.##");
            for (ChunkCostTracker.ChunkCost c : top) {
                double[] x = {c.x << 4, (c.x << 4) + 16};
                double[] z = {c.z << 4, (c.z << 4) + 16};
                String text = c.worldName + " " + c.x + "," + c.z + ": cost " + df.format(c.costScore)
                        + ", " + c.entityCount + " entities, " + c.tileEntityCount + " tiles";
                org.dynmap.markers.AreaMarker marker = set.createAreaMarker(
                        "cm_" + c.worldName + "_" + c.x + "_" + c.z, text, false, c.worldName, x, z, false);
                if (marker == null) continue;
                marker.setLineStyle(2, 0.9, COLOR);
                marker.setFillStyle(0.35, COLOR);
            }
        }

        static void clear(Plugin map, boolean deleteSet) {
            if (!(map instanceof org.dynmap.DynmapAPI api) || api.getMarkerAPI() == null) return;
            org.dynmap.markers.MarkerSet set = api.getMarkerAPI().getMarkerSet(SET_ID);
            if (set == null) return;
            clearMarkers(set);
            if (deleteSet) set.deleteMarkerSet();
        }

        private static void clearMarkers(org.dynmap.markers.MarkerSet set) {
            // Copied first: deleting a marker removes it from the set being iterated.
            for (org.dynmap.markers.AreaMarker marker : new ArrayList<>(set.getAreaMarkers())) {
                marker.deleteMarker();
            }
        }
    }
}
