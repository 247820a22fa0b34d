// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.event.world;

import org.bukkit.Chunk;

/** A chunk is being unloaded. */
public class ChunkUnloadEvent extends ChunkEvent {
    public ChunkUnloadEvent(Chunk chunk) { super(chunk); }
}
