// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit;

import java.util.*;
import java.util.concurrent.CompletableFuture;
import org.bukkit.entity.*;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.Plugin;

/** A world of chunks. */
public interface World extends WorldInfo {
    List<Player> getPlayers();
    Chunk[] getLoadedChunks();
    boolean isChunkLoaded(int x, int z);
    Chunk getChunkAt(int x, int z);
    /** Paper: loads (generating if needed) and completes on the main thread. */
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);
    boolean isChunkGenerated(int x, int z);
    boolean isChunkForceLoaded(int x, int z);
    boolean addPluginChunkTicket(int x, int z, Plugin plugin);
    boolean removePluginChunkTicket(int x, int z, Plugin plugin);
    Collection<Plugin> getPluginChunkTickets(int x, int z);
    Location getSpawnLocation();
    int getViewDistance();
    int getHighestBlockYAt(int x, int z);
    List<Entity> getEntities();
    /** Paper */
    int getEntityCount();
    /** Paper */
    int getTileEntityCount();
    /** Paper */
    int getChunkCount();
    <T> boolean setGameRule(GameRule<T> rule, T value);

    enum Environment { NORMAL, NETHER, THE_END }
}
