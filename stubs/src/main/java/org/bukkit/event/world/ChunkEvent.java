// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.event.world;

import org.bukkit.*;
import org.bukkit.event.Event;

/** An event about a chunk. */
public abstract class ChunkEvent extends Event {
    protected Chunk chunk;

    protected ChunkEvent(Chunk chunk) { this.chunk = chunk; }

    public Chunk getChunk() { return chunk; }
}
