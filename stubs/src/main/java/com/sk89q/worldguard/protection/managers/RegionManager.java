// Stand-in for WorldGuard 7's public API (RegionManager), written for this project.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/** The regions of one world, keyed by lowercased id (WorldGuard ids are case-insensitive). */
public class RegionManager {

    private final Map<String, ProtectedRegion> regions = new ConcurrentSkipListMap<>();

    public Map<String, ProtectedRegion> getRegions() {
        return Collections.unmodifiableMap(regions);
    }

    /** Adds the region, replacing one with the same id. */
    public void addRegion(ProtectedRegion region) {
        regions.put(region.getId().toLowerCase(Locale.ROOT), region);
    }
}
