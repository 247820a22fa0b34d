// Stand-in for Dynmap's public API (MarkerIcon), written for this project.
package org.dynmap.markers;

/** A marker icon; the stand-in has none, the type only appears in createMarkerSet's icon limit. */
public interface MarkerIcon {
}
