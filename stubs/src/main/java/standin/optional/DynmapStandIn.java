// Stand-in for the Dynmap plugin and its marker API, written for this project.
package standin.optional;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Consumer;

import org.dynmap.DynmapAPI;
import org.dynmap.markers.AreaMarker;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerIcon;
import org.dynmap.markers.MarkerSet;

import standin.SimplePlugin;

/** Marker sets and area markers kept in memory; nothing is rendered. */
public class DynmapStandIn extends SimplePlugin implements DynmapAPI {

    private final Map<String, SetImpl> sets = new ConcurrentSkipListMap<>();
    private final MarkerAPI markerApi = new MarkerAPI() {
        @Override
        public MarkerSet getMarkerSet(String id) {
            return sets.get(id);
        }

        @Override
        public MarkerSet createMarkerSet(String id, String label, Set<MarkerIcon> iconLimit, boolean persistent) {
            // The icon limit and the persistent flag are ignored and the set lives only in memory,
            // while Dynmap saves persistent sets across restarts.
            SetImpl set = new SetImpl(id, label);
            return sets.putIfAbsent(id, set) == null ? set : null;
        }
    };

    public DynmapStandIn() {
        super("dynmap", "3.7");
    }

    @Override
    public MarkerAPI getMarkerAPI() {
        return markerApi;
    }

    /** The markers verb: every set, then each of its area markers with label, world and corners. */
    void list(Consumer<String> out) {
        if (sets.isEmpty()) out.accept("No marker sets");
        for (SetImpl set : sets.values()) {
            out.accept("Marker set " + set.id + " (" + set.label + "): " + set.areas.size() + " area markers");
            for (Area a : set.areas.values()) {
                StringBuilder corners = new StringBuilder();
                for (int i = 0; i < a.x.length; i++) {
                    corners.append(i == 0 ? "" : " ").append(fmt(a.x[i])).append(',').append(fmt(a.z[i]));
                }
                out.accept("  " + set.id + " " + a.id + " \"" + a.label + "\" world=" + a.world + " corners="
                        + corners + String.format(" line=#%06x fill=#%06x@%.2f", a.lineColor, a.fillColor, a.fillOpacity));
            }
        }
    }

    private static String fmt(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    private final class SetImpl implements MarkerSet {
        private final String id;
        private final String label;
        private final Map<String, Area> areas = new ConcurrentSkipListMap<>();

        SetImpl(String id, String label) {
            this.id = id;
            this.label = label;
        }

        @Override
        public Set<AreaMarker> getAreaMarkers() {
            return Set.copyOf(areas.values());
        }

        @Override
        public AreaMarker createAreaMarker(String markerId, String markerLabel, boolean markup, String world,
                                           double[] x, double[] z, boolean persistent) {
            if (x.length != z.length) return null;
            Area area = new Area(this, markerId, markerLabel, world, x.clone(), z.clone());
            return areas.putIfAbsent(markerId, area) == null ? area : null;
        }

        @Override
        public void deleteMarkerSet() {
            sets.remove(id, this);
        }
    }

    private static final class Area implements AreaMarker {
        private final SetImpl set;
        private final String id, label, world;
        private final double[] x, z;
        /** The line colour and fill opacity/colour last set, shown by the markers verb. */
        int lineColor, fillColor;
        double fillOpacity;

        Area(SetImpl set, String id, String label, String world, double[] x, double[] z) {
            this.set = set;
            this.id = id;
            this.label = label;
            this.world = world;
            this.x = x;
            this.z = z;
        }

        @Override
        public void setLineStyle(int weight, double opacity, int color) {
            // Weight and opacity are dropped and only the colour is kept, while Dynmap keeps all
            // three and draws the outline with them.
            lineColor = color;
        }

        @Override
        public void setFillStyle(double opacity, int color) {
            fillOpacity = opacity;
            fillColor = color;
        }

        @Override
        public void deleteMarker() {
            set.areas.remove(id, this);
        }
    }
}
