// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.entity;

/** Animals a player can tame. */
public interface Tameable extends Animals {
    boolean isTamed();
    void setTamed(boolean tamed);
}
