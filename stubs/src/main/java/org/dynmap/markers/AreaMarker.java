// Stand-in for Dynmap's public API (AreaMarker), written for this project.
package org.dynmap.markers;

public interface AreaMarker {

    void setLineStyle(int weight, double opacity, int color);

    void setFillStyle(double opacity, int color);

    void deleteMarker();
}
