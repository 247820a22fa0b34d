// Stand-in for Dynmap's public API (MarkerSet), written for this project.
package org.dynmap.markers;

import java.util.Set;

public interface MarkerSet {

    Set<AreaMarker> getAreaMarkers();

    /** Corners x[i], z[i]; two corners make a rectangle. @return the marker, or null when the id is taken */
    AreaMarker createAreaMarker(String id, String label, boolean markup, String world, double[] x, double[] z,
                                boolean persistent);

    void deleteMarkerSet();
}
