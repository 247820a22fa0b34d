// Stand-in for WorldEdit 7's public API (BukkitAdapter), written for this project.
package com.sk89q.worldedit.bukkit;

public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    /** The WorldEdit view of a Bukkit world. */
    public static com.sk89q.worldedit.world.World adapt(org.bukkit.World world) {
        String name = world.getName();
        return () -> name;
    }
}
