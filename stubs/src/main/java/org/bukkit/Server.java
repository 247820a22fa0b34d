// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit;

import java.util.*;
import java.util.logging.Logger;
import io.papermc.paper.threadedregions.scheduler.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server: worlds, players, plugins, scheduler. */
public interface Server {
    String getName();
    String getVersion();
    String getBukkitVersion();
    boolean getOnlineMode();
    Logger getLogger();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    List<World> getWorlds();
    World getWorld(String name);
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    ConsoleCommandSender getConsoleSender();
    int broadcastMessage(String message);
    boolean isPrimaryThread();
    org.bukkit.command.PluginCommand getPluginCommand(String name);
    Inventory createInventory(InventoryHolder owner, int size, String title);
    /** Paper: average TPS over the last 1, 5 and 15 minutes. */
    double[] getTPS();
    /** Paper: average tick duration in milliseconds. */
    double getAverageTickTime();

    GlobalRegionScheduler getGlobalRegionScheduler();
    AsyncScheduler getAsyncScheduler();
    RegionScheduler getRegionScheduler();
    boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ);
    boolean isOwnedByCurrentRegion(Entity entity);
}
