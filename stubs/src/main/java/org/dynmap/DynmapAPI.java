// Stand-in for Dynmap's public API (DynmapAPI), written for this project.
package org.dynmap;

import org.dynmap.markers.MarkerAPI;

/** Implemented by the "dynmap" plugin. */
public interface DynmapAPI {

    /** @return the marker API, or null while Dynmap isn't ready */
    MarkerAPI getMarkerAPI();
}
