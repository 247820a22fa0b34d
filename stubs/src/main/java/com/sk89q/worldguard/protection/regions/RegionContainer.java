// Stand-in for WorldGuard 7's public API (RegionContainer), written for this project.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

/** One region manager per loaded world, kept in memory. */
public class RegionContainer {

    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();

    /** @return the world's region manager, or null when no such world is loaded */
    public RegionManager get(World world) {
        if (world == null || Bukkit.getWorld(world.getName()) == null) return null;
        return managers.computeIfAbsent(world.getName(), n -> new RegionManager());
    }
}
