// Stand-in for Dynmap's public API (MarkerAPI), written for this project.
package org.dynmap.markers;

import java.util.Set;

public interface MarkerAPI {

    MarkerSet getMarkerSet(String id);

    /** @return the new set, or null when the id is taken */
    MarkerSet createMarkerSet(String id, String label, Set<MarkerIcon> iconLimit, boolean persistent);
}
