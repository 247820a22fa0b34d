// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.block;

import org.bukkit.*;

/** The state of a block; tile entities are reported as block states. */
public interface BlockState {
    Material getType();
}
