// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit;

import java.util.Collection;
import org.bukkit.block.*;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** A 16x16 column of a world. */
public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    boolean isLoaded();
    boolean load();
    boolean unload();
    boolean unload(boolean save);
    Entity[] getEntities();
    BlockState[] getTileEntities();
    /** Paper: the live tile entities when useSnapshot is false. */
    BlockState[] getTileEntities(boolean useSnapshot);
    Block getBlock(int x, int y, int z);
    boolean isForceLoaded();
    void setForceLoaded(boolean forced);
    boolean addPluginChunkTicket(Plugin plugin);
    boolean removePluginChunkTicket(Plugin plugin);
    Collection<Plugin> getPluginChunkTickets();
}
