// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

/** Mobs, armour stands and players. */
public interface LivingEntity extends Entity {
    boolean isLeashed();
    boolean getRemoveWhenFarAway();
    EntityEquipment getEquipment();
}
