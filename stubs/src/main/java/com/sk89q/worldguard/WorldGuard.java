// Stand-in for WorldGuard 7's public API (WorldGuard), written for this project.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import standin.optional.WorldGuardStandIn;

public final class WorldGuard {

    private final WorldGuardPlatform platform;

    public WorldGuard(WorldGuardPlatform platform) {
        this.platform = platform;
    }

    /** The instance of the running server's WorldGuard stand-in. */
    public static WorldGuard getInstance() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("WorldGuard");
        if (!(plugin instanceof WorldGuardStandIn wg)) throw new IllegalStateException("WorldGuard is not loaded");
        return wg.worldGuard;
    }

    public WorldGuardPlatform getPlatform() {
        return platform;
    }
}
