// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.entity;

/** Hostile mobs. */
public interface Monster extends LivingEntity {
}
