// Stand-in for Dynmap's public API (AreaMarker), written for this project.
package org.dynmap.markers;

public interface AreaMarker {

    String getMarkerID();

    String getLabel();

    String getWorld();

    int getCornerCount();

    double getCornerX(int n);

    double getCornerZ(int n);

    void setLineStyle(int weight, double opacity, int color);

    void setFillStyle(double opacity, int color);

    void deleteMarker();
}
