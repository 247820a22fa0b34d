// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.entity;

/** Entity kinds (1.20.5+ names). */
public enum EntityType {
    ZOMBIE, SKELETON, CREEPER, SPIDER, COW, PIG, SHEEP, CHICKEN, WOLF, CAT, BAT, VILLAGER, WANDERING_TRADER,
    IRON_GOLEM, ARMOR_STAND, PLAYER, ITEM, MINECART
}
