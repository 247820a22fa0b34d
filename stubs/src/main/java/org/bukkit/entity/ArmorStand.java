// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.entity;

/** Armour stands. */
public interface ArmorStand extends LivingEntity {
}
