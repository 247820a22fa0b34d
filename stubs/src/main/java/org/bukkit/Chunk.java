// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit;

import org.bukkit.block.*;
import org.bukkit.entity.Entity;

/** A 16x16 column of a world. */
public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    boolean isLoaded();
    boolean unload(boolean save);
    Entity[] getEntities();
    BlockState[] getTileEntities();
    /** Paper: the live tile entities when useSnapshot is false. */
    BlockState[] getTileEntities(boolean useSnapshot);
    Block getBlock(int x, int y, int z);
}
