// Stand-in server for the Bukkit/Paper API, written for this project.
package standin;

import java.util.Objects;
import org.bukkit.*;
import org.bukkit.block.*;

/** A block position; it is also its own (live) block state, as tile entities are reported. */
public class BlockImpl implements Block, BlockState {
    private final WorldImpl world;
    private final int x, y, z;

    BlockImpl(WorldImpl world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public Material getType() { return world.typeAt(x, y, z); }

    @Override
    public boolean equals(Object o) { return o instanceof BlockImpl b && b.world == world && b.x == x && b.y == y && b.z == z; }

    @Override
    public int hashCode() { return Objects.hash(world.getName(), x, y, z); }

    @Override
    public String toString() { return "StandInBlock{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "}"; }
}
