// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.entity;

import java.util.UUID;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.*;

/** Anything that lives in a chunk: mobs, items, players. */
public interface Entity {
    EntityType getType();
    UUID getUniqueId();
    String getName();
    Location getLocation();
    World getWorld();
    boolean isDead();
    void remove();
    String getCustomName();
    boolean isPersistent();
    /** Paper/Folia: tasks that follow this entity. */
    EntityScheduler getScheduler();
}
