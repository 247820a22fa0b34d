// Stand-in for the WorldGuard plugin, written for this project.
package standin.optional;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;

import standin.SimplePlugin;

/** Holds this server's WorldGuard instance and its in-memory regions. */
public class WorldGuardStandIn extends SimplePlugin {

    public final WorldGuard worldGuard;
    private final RegionContainer container = new RegionContainer();

    public WorldGuardStandIn() {
        super("WorldGuard", "7.0.9");
        // This stub builds its own WorldGuard around this plugin's region container, while the
        // real WorldGuard is a single shared instance reached through WorldGuard.getInstance().
        this.worldGuard = new WorldGuard(() -> container);
    }

    /** wg define <id> <world> <x1> <z1> <x2> <z2> | wg list */
    void command(String[] args, Consumer<String> out) {
        if (args.length == 7 && args[0].equalsIgnoreCase("define")) {
            World world = Bukkit.getWorld(args[2]);
            if (world == null) {
                out.accept("Unknown world " + args[2]);
                return;
            }
            int[] c = new int[4];
            try {
                for (int i = 0; i < 4; i++) c[i] = Integer.parseInt(args[3 + i]);
            } catch (NumberFormatException e) {
                out.accept("Coordinates must be whole numbers");
                return;
            }
            // Full height: from the world's floor to its top block.
            ProtectedRegion region = new ProtectedCuboidRegion(args[1],
                    BlockVector3.at(c[0], world.getMinHeight(), c[1]), BlockVector3.at(c[2], world.getMaxHeight() - 1, c[3]));
            container.get(BukkitAdapter.adapt(world)).addRegion(region);
            out.accept("Region " + region.getId() + " defined in " + world.getName() + ": "
                    + region.getMinimumPoint() + " - " + region.getMaximumPoint());
        } else if (args.length == 1 && args[0].equalsIgnoreCase("list")) {
            int count = 0;
            for (World world : Bukkit.getWorlds()) {
                RegionManager manager = container.get(BukkitAdapter.adapt(world));
                if (manager == null) continue;
                for (ProtectedRegion region : manager.getRegions().values()) {
                    out.accept(world.getName() + " " + region.getId() + " " + region.getMinimumPoint() + " - "
                            + region.getMaximumPoint());
                    count++;
                }
            }
            out.accept(count + " regions");
        } else {
            out.accept("Usage: wg define <id> <world> <x1> <z1> <x2> <z2> | wg list");
        }
    }
}
