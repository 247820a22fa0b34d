// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.block;

import org.bukkit.*;

/** One block position of a world. */
public interface Block {
    Material getType();
}
