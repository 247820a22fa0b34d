package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Player activity per region of 32x32 chunks, keyed "world;rx;rz". Every chunk crossing adds 1 to
 * the score of the region entered; once a minute scores are halved and those under 0.1 dropped,
 * so one crossing is forgotten after four minutes and a player walking steadily (about 15
 * crossings a minute) holds a region near 30.
 */
public class RegionOptimizer {

    private static final double DECAY = 0.5;
    private static final double DROP_BELOW = 0.1;
    /** Active: at least one crossing in about the last minute. */
    private static final double ACTIVE = 1.0;
    /** High: roughly one player moving around in the region all the time. */
    private static final double HIGH = 25.0;

    private final Map<String, Double> scores = new ConcurrentHashMap<>();

    public RegionOptimizer(ChunkManager plugin) {
    }

    private static String key(String world, int chunkX, int chunkZ) {
        return world + ";" + (chunkX >> 5) + ";" + (chunkZ >> 5);
    }

    public void onPlayerMove(Player player, Location from, Location to) {
        scores.merge(key(to.getWorld().getName(), to.getBlockX() >> 4, to.getBlockZ() >> 4), 1.0, Double::sum);
    }

    /** Scores are per region, not per player: a player's past activity simply decays. */
    public void onPlayerQuit(Player player) {
    }

    public void decayActivityScores() {
        scores.replaceAll((k, v) -> v * DECAY);
        scores.values().removeIf(v -> v < DROP_BELOW);
    }

    /**
     * totalRegions: regions of the world with a score; activeRegions: score ≥ 1;
     * highActivityRegions: score ≥ 25; optimizedRegions: regions whose activity has died down
     * (score under 1) and that hold no player now — left to the unloader.
     */
    public Map<String, Object> getRegionStatistics(World world) {
        String prefix = world.getName() + ";";
        Set<String> occupied = new HashSet<>();
        for (Player p : world.getPlayers()) {
            Location l = p.getLocation();
            occupied.add(key(world.getName(), l.getBlockX() >> 4, l.getBlockZ() >> 4));
        }
        int total = 0, active = 0, high = 0, optimized = 0;
        for (Map.Entry<String, Double> e : scores.entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            double s = e.getValue();
            total++;
            if (s >= ACTIVE) active++;
            if (s >= HIGH) high++;
            if (s < ACTIVE && !occupied.contains(e.getKey())) optimized++;
        }
        Map<String, Object> stats = new HashMap<>();
        stats.put("totalRegions", total);
        stats.put("activeRegions", active);
        stats.put("optimizedRegions", optimized);
        stats.put("highActivityRegions", high);
        return stats;
    }

    public void cleanup() {
        scores.clear();
    }
}
