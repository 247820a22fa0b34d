// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.entity;

/** Villagers and wandering traders. */
public interface AbstractVillager extends LivingEntity {
}
