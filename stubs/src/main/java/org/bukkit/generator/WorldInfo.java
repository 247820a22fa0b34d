// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.generator;

import org.bukkit.World;

/** Basic facts about a world. */
public interface WorldInfo {
    String getName();
    World.Environment getEnvironment();
    int getMinHeight();
    int getMaxHeight();
}
