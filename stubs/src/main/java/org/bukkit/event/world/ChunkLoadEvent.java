// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.event.world;

import org.bukkit.Chunk;

/** A chunk was loaded; new when it was generated for this load. */
public class ChunkLoadEvent extends ChunkEvent {
    private final boolean newChunk;

    public ChunkLoadEvent(Chunk chunk, boolean newChunk) { super(chunk); this.newChunk = newChunk; }

    public boolean isNewChunk() { return newChunk; }
}
