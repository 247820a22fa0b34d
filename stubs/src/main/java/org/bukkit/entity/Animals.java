// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.entity;

/** Farm animals. */
public interface Animals extends LivingEntity {
}
