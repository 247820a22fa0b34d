// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.entity;

/** Ambient mobs (bats). */
public interface Ambient extends LivingEntity {
}
