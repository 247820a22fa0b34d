// Stand-in server for the Bukkit/Paper API, written for this project.
package standin;

import java.util.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.entity.Entity;

/** A chunk handle; equal to any other handle of the same world and coordinates. */
public class ChunkImpl implements Chunk {
    private final WorldImpl world;
    private final int x, z;

    ChunkImpl(WorldImpl world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }
    @Override public boolean isLoaded() { return world.isChunkLoaded(x, z); }
    @Override public boolean unload(boolean save) { return world.unloadChunk(x, z, save); }

    /** Like Bukkit, reading the entities of an unloaded chunk loads it. */
    @Override
    public Entity[] getEntities() {
        if (!isLoaded()) world.getChunkAt(x, z);
        List<Entity> out = new ArrayList<>();
        for (EntityImpl e : world.entitiesIn(x, z)) if (!e.isDead()) out.add(e);
        return out.toArray(new Entity[0]);
    }

    @Override public BlockState[] getTileEntities() { return world.tiles(x, z).toArray(new BlockState[0]); }
    @Override public BlockState[] getTileEntities(boolean useSnapshot) { return getTileEntities(); }

    @Override
    public Block getBlock(int bx, int by, int bz) {
        return new BlockImpl(world, (x << 4) + (bx & 15), by, (z << 4) + (bz & 15));
    }

    @Override
    public boolean equals(Object o) { return o instanceof ChunkImpl c && c.world == world && c.x == x && c.z == z; }

    @Override
    public int hashCode() { return Objects.hash(world.getName(), x, z); }

    @Override
    public String toString() { return "StandInChunk{world=" + world.getName() + ",x=" + x + ",z=" + z + "}"; }
}
