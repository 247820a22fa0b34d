package cm.chunkManager.hooks;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;

/**
 * Bridge to WorldGuard 7: which chunks the whitelisted regions of a world cover.
 *
 * Every WorldGuard type lives in {@link Impl}, which is only touched after {@link #isAvailable()}
 * confirms WorldGuard is present, so no WorldGuard class is loaded on servers without it.
 * A region covers the chunks its bounding box overlaps (exact for cuboid regions, a superset for
 * polygons). The global region has no area and is skipped. An empty whitelist means every region;
 * otherwise only regions whose id is listed (case-insensitive, as WorldGuard ids are).
 */
public final class WgBridge {

    private static final String GLOBAL_REGION = "__global__";

    private WgBridge() {
    }

    public static boolean isAvailable() {
        return Bukkit.getPluginManager().getPlugin("WorldGuard") != null;
    }

    /** Packed keys (X in the high 32 bits, Z in the low 32) of every chunk the regions cover. */
    public static Set<Long> getRegionChunks(World world, List<String> whitelist) {
        Set<Long> chunks = new HashSet<>();
        if (!isAvailable()) return chunks;
        try {
            for (int[] box : Impl.regionBoxes(world, whitelist)) {
                // Block bounds to chunk bounds; >> 4 is floor division, so -1 lands in chunk -1.
                for (int cx = box[0] >> 4; cx <= box[2] >> 4; cx++) {
                    for (int cz = box[1] >> 4; cz <= box[3] >> 4; cz++) {
                        chunks.add(((long) cx << 32) | (cz & 0xFFFFFFFFL));
                    }
                }
            }
        } catch (Throwable ignored) {
            // WorldGuard failed or changed its API; nothing is kept loaded for it.
        }
        return chunks;
    }

    /** Whether a whitelisted region of the chunk's world overlaps the chunk. */
    public static boolean isChunkProtected(Chunk chunk, List<String> whitelist) {
        if (!isAvailable()) return false;
        int minX = chunk.getX() << 4, minZ = chunk.getZ() << 4;
        try {
            for (int[] box : Impl.regionBoxes(chunk.getWorld(), whitelist)) {
                if (box[0] <= minX + 15 && box[2] >= minX && box[1] <= minZ + 15 && box[3] >= minZ) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static boolean listed(String id, List<String> whitelist) {
        if (id.equalsIgnoreCase(GLOBAL_REGION)) return false;
        if (whitelist.isEmpty()) return true;
        for (String name : whitelist) {
            if (name.equalsIgnoreCase(id)) return true;
        }
        return false;
    }

    /** The only code naming WorldGuard / WorldEdit types. */
    private static final class Impl {

        /** Block bounding boxes {minX, minZ, maxX, maxZ} of the listed regions of the world. */
        static List<int[]> regionBoxes(World world, List<String> whitelist) {
            List<int[]> boxes = new java.util.ArrayList<>();
            com.sk89q.worldguard.protection.managers.RegionManager manager = com.sk89q.worldguard.WorldGuard
                    .getInstance().getPlatform().getRegionContainer()
                    .get(com.sk89q.worldedit.bukkit.BukkitAdapter.adapt(world));
            // No manager means WorldGuard doesn't handle this world (disabled or not loaded yet).
            if (manager == null) return boxes;
            for (com.sk89q.worldguard.protection.regions.ProtectedRegion region : manager.getRegions().values()) {
                if (!listed(region.getId(), whitelist)) continue;
                com.sk89q.worldedit.math.BlockVector3 min = region.getMinimumPoint();
                com.sk89q.worldedit.math.BlockVector3 max = region.getMaximumPoint();
                boxes.add(new int[]{min.getBlockX(), min.getBlockZ(), max.getBlockX(), max.getBlockZ()});
            }
            return boxes;
        }
    }
}
